package com.solralio.javapos.devices;

import EDU.oswego.cs.dl.util.concurrent.Latch;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.events.EventContainer;
import com.solralio.events.EventThread;
import com.solralio.javapos.protocol.Protocol;
import com.solralio.javapos.protocol.Visa2Protocol;
import com.solralio.javapos.serial.VSerialPort;
import com.solralio.router.MessageComposer;
import com.solralio.router.RouterMessage;
import com.solralio.router.RouterMessageComposer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import jpos.config.JposEntry;

/**
 *  Class used to control CR600 devices.
 */
public class CR600DeviceManager extends Thread implements Runnable, Observer, DeviceManager {
    /* Define private members */
    private String m_method = "CR600DM";                // Class name for logging
    private Protocol m_protocol = null;                 // The protocol being used
    private Socket m_deviceProxySocket = null;          // Socket object used to commuincate with device server
    private EventContainer m_passThroughEC = new EventContainer();  // Event container obejct used for ACK/NAK/T0 events
    private DeviceState m_deviceState = DeviceState.getInstance();  // DeviceState singleton object...

    private VSerialPort m_vSerialPort = null; 
    private EventThread m_passThroughEventThread = null;
    private EventThread m_protocolEventThread = null;
    private EventContainer m_protocolEC = new EventContainer();     // Event Container object used for device events
    private LinkedQueue m_eventQueue = null;
    
    private byte[] m_cachedData = null; // member variable for caching raw data read by a pass thru command
    private boolean m_bHandlingRAWCommand = false; // Track whether or not RAW command is being handled    
    private boolean m_bPassThroughEnabled = false; // Defaults to false (JavaPOS Serial)

    private int m_nSendTimeout = 1000; // Protocol send timeout
    private int m_portAttachments = 0; // Tracks the number of open ports
    private int m_nPassThroughPort = 2; // An arbitrary port numer greater than zero
    private int m_nDataBits = 8;
    private int m_nParity = 0;
    private int m_nStopBits = 1;
    private int m_nBaudRate = 19200;
    private String m_strPortName = "COM1";

    static final String RAW_COMMAND = "RAW"; // To run the RAW command
    static final String OK_COMMAND = "OK\r"; // OK
    static final String YUK_COMMAND = "YUK\r"; // YUK 
    
    //---------- passThroughWriteThread CLASS ------------
    // Process write via pass through
    private static class passthroughWriteThread extends Thread
    {
        private String               m_method;	
        public LinkedQueue           m_passthroughCommandQ;
        private Latch                m_StartupLatch;
        private Latch                m_ShutdownLatch;
        private final CR600DeviceManager deviceManager;
        private boolean              m_bKeepRunning;		
        
        //---------------------------------------------------------------
        // Constructor
        //---------------------------------------------------------------        
        public passthroughWriteThread(CR600DeviceManager devMgr)
        {            
						deviceManager = devMgr;
            m_method = "CR600PTWT";
            m_passthroughCommandQ = new LinkedQueue();
            m_StartupLatch = new Latch();
            m_ShutdownLatch = new Latch();
            m_bKeepRunning = false;
        } 
        
    //-------------------------------------------------------------------------
    // Startup the service and wait for it to get ready.
    //-------------------------------------------------------------------------
    public boolean startup()
    {
    	boolean bStatus = true;     
    	
		// Calling startup a second time returns at once, so the thread is never started twice.
		if (true == m_bKeepRunning)
			return bStatus;

        try
        {
    		// The flag is set before start so run's loop condition is already true when the thread
    		// begins.
    		m_bKeepRunning = true;
            this.start();      
            // Blocks until run has released the latch, so the constructor returns only once the
            // thread is running.
            m_StartupLatch.acquire(); //syncronize with the service's thread startup  
    	} 
    	catch (InterruptedException ie) 
    	{
    		bStatus = false;
		    VFLog.log( m_method, 6,  "InterruptedException during start up.", ie );
    	} 

    	return bStatus;
    } // startup()
    
    
    //------------------------------------------------------------------------
    // Gracefully handle shutdown of the service
    //-------------------------------------------------------------------------
    public boolean shutdown()
    {
        boolean bStatus = true;
    	
        // Calling shutdown when not running returns at once; the latch below is only released by
        // run.
        if (false == m_bKeepRunning)
        	return bStatus;
            
        try
        {
        	m_bKeepRunning = false;			
			// Waits until run leaves its loop, which can take up to one 5 second poll interval.
			m_ShutdownLatch.acquire();			
        }
        catch (Exception ie) 
    	{
    		bStatus = false;
		    VFLog.log( m_method, 6,  "Exception occurred during shut down.", ie );
    	}
    	
        return bStatus;
    } // shutdown()
    
    //------------------------------------------------------------------------   
    // Main entry point for the serive's thread
    //------------------------------------------------------------------------
    public void run()
    {   
    	Thread.currentThread().setName("PassThruWriter");
    	
    	// Synchronize with startup()
    	m_StartupLatch.release();
    	byte[] binaryData = null;
    	RouterMessage msg = null;
        
        //Loop until we're done...
        while (true == m_bKeepRunning)
        {
            try
            {
            	//wake up every five seconds to see if it's time to shutdown
            	msg = (RouterMessage) m_passthroughCommandQ.poll(5000);           	
           	
            	//Verify object is valid plus do minimum error checking...
        		if (null != msg)
        		{
        			Integer listenerId = null;        		
                	binaryData = (byte[]) msg.getValue("BINARYDATA");
                	listenerId = (Integer) msg.getValue("LISTENERID");
   
        			// Messages without binary data are dropped. A message with no LISTENERID gives
        			// a null Integer, which fails when it is unboxed for passThroughSend.
        			if (null != binaryData) // passthrough send a byte array. 
        				passThroughSend(binaryData, listenerId);      			
        		}
        		else
        			continue;
            } 
        	catch (InterruptedException ie) 
        	{
		        VFLog.log( m_method, 6,  "InterruptedException", ie );
        	}
        } 
        
        // Synchronize with shutdown() to let it know we've exited the run() method.
        m_ShutdownLatch.release();       
        
    } //run    
    
    
    /**
     *  Method used when we are in pass through mode and need to send a command
     *  to the device through the device server.
     *
     *  @param  m_Buffer    data to send.
     *  @param  listenerId  ID of the port requesting to send the data.
     */
    private void passThroughSend( byte m_Buffer[], int listenerId )
    {   
        // bDataAcked stays false on NAK or timeout exhaustion and on close, so every exit other
        // than an ACK fires the failure notice below.
        boolean bTerminate = false; 
        boolean bDataAcked = false;
        RouterMessage msg = null;
        int retries = 0;

        msg = new RouterMessage();
        msg.setValue("MSGTYPE", new Integer (118));
        msg.setValue("PROTOCOL", deviceManager.m_strProtocolClassName);
        msg.setValue("PORTNUMBER", new Integer (deviceManager.m_nPassThroughPort));
        msg.setValue("LISTENERID", new Integer (listenerId));
        msg.setValue("BINARYDATA", m_Buffer);
        
        // The first send happens here; the loop below only resends, when event 103 is raised after
        // a NAK or a timeout.
        deviceManager.sendToClient(deviceManager.m_deviceProxySocket, msg);
        
        // Wait for the outcome, resending on NAK or timeout.
        while (!bTerminate ){

            // The wait uses the protocol's send timeout, so m_protocol must be set before pass
            // through data is sent.
            switch( deviceManager.m_passThroughEventThread.WaitForMultipleObjects(deviceManager.m_protocol.m_nSendTimeout ) )
            {
                case 105: // ACK
                    VFLog.log( m_method, 4, "OK event." );
                    
                    // We were successful so everything is cool.
                    bTerminate = true;
                    bDataAcked = true;
                    
                    break;

                case 106: // NAK
                    VFLog.log( m_method, 4, "YUK event." );
                  
                    //See if we've exceeded the 3 retry limit
                    if (retries++ < 3 )
                    {
                        // Bounced back so let's try resending the data.
                        deviceManager.m_passThroughEventThread.setEvent( 103 );
                    }
                    else
                    {
                        // We hit our 3 retry limit so let's just drop the packet
                        // and move on with our lives...
                        VFLog.log( m_method, 4, "Unable to send CR600 pass through data after 3 retries." );
                        bTerminate = true;                        
                    }
                    break;

                // 998 is what the wait returns when no event arrives within the timeout; it shares
                // the retry counter with the NAK case.
                case 998: // wait timed out
                    if (retries++ < 3 )
                    {
                        // Bounced back so let's try resending the data.
                        deviceManager.m_passThroughEventThread.setEvent( 103 );                    
                    }
                    else
                    {                
                        VFLog.log( m_method, 1, "Timed out after 3 reties while sending CR600 data via pass through" );

                        //Let everything know that this has failed...    
                        bTerminate = true;                 
                    }
                    break;

                case 103: // ready to send
                    VFLog.log( m_method, 4, "Sending passthrough command." );
                        
                    // Send data to the passthrough recepient...so we attempt it again...                    
                    deviceManager.sendToClient(deviceManager.m_deviceProxySocket, msg);
                    
                    // Now we wait...                 
                    break;     

                // A close ends the wait without an ACK, so the failure event below is still fired.
                case 104: // closed
                    bTerminate = true;
                    break;

                default:
                    break;
            } // end switch ...
        } // end while ..

    	// The failure is broadcast to every active listener (mask 9) with reason -2, the same
    	// notice the serial path sends after three NAKs.
    	if (!bDataAcked) // failed to ack...so let's fire an event 
    	{		
    		RouterMessage ntfyRouterMsg = new RouterMessage();
    		ntfyRouterMsg.setValue("MSGTYPE", new Integer(110));
    		ntfyRouterMsg.setValue("NOTIFYREASON", new Integer(-2));
    	
    		deviceManager.FireEvent(ntfyRouterMsg, 9 );    	
    	}
	    	
    } // passThroughSend()    
  
    
  } //........ END passThroughWriteThread CLASS
    
    private LinkedQueue m_deviceEventQueue = new LinkedQueue();

    private Latch               m_StartupLatch = new Latch();
    private Latch               m_ShutdownLatch = new Latch();

    private boolean                      m_bKeepRunning = false;
    private MessageComposer              m_messageComposer = new RouterMessageComposer();
    private byte m_dataReceived[] = null; // used for combinng unused data received from packet received.
    private String m_strProtocolClassName = ""; // used for passing message to the comm centralizer.
    /**
     * Field initializers run before the constructor body, so this writer object exists before
     * m_ptwt.startup() is called.
     */
    private passthroughWriteThread m_ptwt = new passthroughWriteThread(this); // writer thread for pass through mode
    
    /*--------------------------------------------------------------------
    * Constructor.
    *--------------------------------------------------------------------*/
    public CR600DeviceManager()
    {
        // Create the various event containers and event containers.
        m_passThroughEC.CreateEvent( 103, true ); // ready to send
        m_passThroughEC.CreateEvent( 104, true ); // closed
        m_passThroughEC.CreateEvent( 105, true ); // ACK
        m_passThroughEC.CreateEvent( 106, true ); // NAK
        m_passThroughEventThread = new EventThread( m_passThroughEC );
    
        // Event 100 is raised on both OK and YUK in serial mode; the protocol then reads its ack
        // and nak flags to tell them apart.
        m_protocolEC.CreateEvent(100, true);
        m_protocolEC.CreateEvent(103, true);
        m_protocolEventThread = new EventThread(m_protocolEC);
    
        // The manager thread starts inside the constructor, so run may execute before the object
        // is fully constructed.
        startup();
            
        //create, start, and connect to the passthrough write thread
        m_ptwt.startup();
    } //...CR600DeviceManager()
    
    /*--------------------------------------------------------------------
    * Destructor. Shuts down the worker threads and closes the log.
    *--------------------------------------------------------------------*/
    protected void finalize() throws Throwable {
    // Both worker threads are stopped, and each shutdown can block for up to one poll interval,
    // before the log is closed.
    VFLog.log(m_method, 1, "Inside releaseDevice()");
       shutdown();
       m_ptwt.shutdown();
       VFLog.closeLog(); // flush the buffer and close the log file.
   } // finalize()
    
    /*--------------------------------------------------------------------
    * Method used to release the device being controlled by the calling port.
    *--------------------------------------------------------------------*/
    public void releaseDevice(int listenerId,Socket deviceProxySocket)
    {
        VFLog.log(m_method, 1, "Inside releaseDevice()");
        // Only listener IDs 5 and 6 are tracked by DeviceState; any other ID is ignored.
        switch (listenerId)
        {
            case 5:
            case 6:
            {
                m_deviceState.releaseDevice(listenerId);
            }
            break;
            default: 
            {
            }
        } //... switch
    } //.. releaseDevice()
    
    /*--------------------------------------------------------------------
    * Method used to claim the device being controlled by this port.
    *--------------------------------------------------------------------*/
    public boolean claimDevice(int listenerId,Socket deviceProxySocket)
    {
        boolean bStatus = false;
        
        VFLog.log(m_method, 1, "Inside claimDevice()");
        // Only listener IDs 5 and 6 can claim; any other ID returns false.
        switch (listenerId)
        {
            case 5:
            case 6:
            {
                bStatus = m_deviceState.claimDevice(listenerId, deviceProxySocket);
            }
            break;
            default: 
            {
            }
        } //... switch
        
        return bStatus;            
    } //.. claimDevice()
    
    /*--------------------------------------------------------------------
    * Method used to connect to the CR600 device
    * jposEntry - configuration of the device
    * Returns FALSE if connect attempt fails.
    *--------------------------------------------------------------------*/
    public boolean Connect(JposEntry jposEntry)
    {
        boolean bStatus = true;        
        
        VFLog.log(m_method, 1, "Inside Connect()");
        
        Integer portNumber;
        String deviceIP = "";
        String propoertyData = null;
        Integer valueData = null;
        
        // now connect to the device
        if (null == m_deviceProxySocket) // Device Proxy socket not conneted yet so create the connection, else just reuse.
        {
            if (jposEntry.hasPropertyWithName("PROXYIPADDRESS"))
            {
                propoertyData = (String)jposEntry.getPropertyValue("PROXYIPADDRESS");   //Read the IP address
                deviceIP = propoertyData;
            }
            else
            {
                deviceIP = "localhost"; // we'll connect to someplace locally.
            }
            
            //Validate data...
            if (jposEntry.hasPropertyWithName("PROXYPORTNUMBER"))
            {
                // PROXYPORTNUMBER must be stored as an Integer; a String value throws
                // ClassCastException.
                valueData = (Integer) jposEntry.getPropertyValue("PROXYPORTNUMBER");        
                portNumber = new Integer( valueData.intValue() ); //Read the port number
            }
            else
            {
               portNumber = new Integer(9800); // default proxy port
            }
            
               try
               {
                   m_deviceProxySocket = new Socket(deviceIP, portNumber.intValue());               
               }
               catch (IOException ie)
               {
                m_deviceProxySocket = null;
                VFLog.log(m_method, 5, "Exception occurred while attempyting to connect to device proxy.", ie);
               } // ... try
        } // ... if
          
        if (jposEntry.hasPropertyWithName("PASSTENABLE")) // Determine whether or not pass through class is specified.
        {
            propoertyData = (String) jposEntry.getPropertyValue("PASSTENABLE");
            // Any value other than "TRUE" (in any letter case) turns pass through off; without the
            // property the previous setting is kept.
            if (0 == propoertyData.compareToIgnoreCase("TRUE")) // We need to enable pass through.
            {
                m_bPassThroughEnabled = true;
                // pass through goes out through the device proxy only
                bStatus = (null != m_deviceProxySocket);
                // In pass through mode the protocol has no output stream; it supplies the send
                // timeout and state but does not write to a port itself.
                m_protocol = new Protocol(m_deviceEventQueue, m_protocolEventThread, null);

                if (jposEntry.hasPropertyWithName("PASSTPORT")) // read assigned port number if any.
                {
                    m_nPassThroughPort = ((Integer) jposEntry.getPropertyValue("PASSTPORT")).intValue();
                }  
                
                if (jposEntry.hasPropertyWithName("PASSTPROTCLASSNAME")) // read protocol class name
                {
                    m_strProtocolClassName = (String) jposEntry.getPropertyValue("PASSTPROTCLASSNAME");
                }   
                else
                {
                  VFLog.log(m_method, 5, "The JposEntry does not contain the 'passthrough protocol class' property");
                }           
                
                // Send the passthough protocol to the comm central for binding
                RouterMessage msg = new RouterMessage();
                msg.setValue("MSGTYPE", new Integer (115));
                msg.setValue("PROTOCOL", m_strProtocolClassName);
                msg.setValue("JPOSENTRY", jposEntry);
                // Binding is requested even when no class name was configured, in which case the
                // empty default is sent.
                sendToClient(m_deviceProxySocket, msg);
            }      
            else 
                m_bPassThroughEnabled = false;
        } //... if .. we required to enable passthrough

        if (false == m_bPassThroughEnabled)
        {        
            // Serial port specific data
          if ( null == m_vSerialPort ) try {  
            m_vSerialPort = new VSerialPort( m_deviceEventQueue );
 
            if (jposEntry.hasPropertyWithName("dataBits"))
            {
                propoertyData = (String) jposEntry.getPropertyValue("dataBits");         
                // dataBits, stopBits and baudRate are stored as strings and parsed; a non-numeric
                // value fails the Connect.
                m_nDataBits = Integer.parseInt(propoertyData);
            }         
          
            m_vSerialPort.SetDataBits(m_nDataBits);
   		
     	    if (jposEntry.hasPropertyWithName("parity"))
       	    {          
	          propoertyData = (String) jposEntry.getPropertyValue("parity");
	          // Parity names are compared case sensitively; any other value, including wrong case,
	          // gives 0. Mapping: Odd 1, Even 2, Mark 3, Space 4.
	          if (0 == propoertyData.compareTo("Odd") )
	    	  {
     			  m_nParity = 1;
    		  }
	          else
     		  if (0 == propoertyData.compareTo("Even") )
   			  {
     				  m_nParity = 2;
	    		  }
	    		  else
     			  if (0 == propoertyData.compareTo("Mark") )
     			  {
     				  m_nParity = 3;
	    		  }
		    	  else
     				if (0 == propoertyData.compareTo("Space") )
			    	{
	     				m_nParity = 4;
     			    }
	    			  else
     				  m_nParity = 0;
         	}
   		
         	m_vSerialPort.SetParity(m_nParity);

            if (jposEntry.hasPropertyWithName("stopBits"))
            {
                propoertyData = (String) jposEntry.getPropertyValue("stopBits");		   	
                m_nStopBits = Integer.parseInt(propoertyData);
            }
          
    	    m_vSerialPort.SetStopBits(m_nStopBits);

            if (jposEntry.hasPropertyWithName("baudRate"))
            {
                propoertyData = (String) jposEntry.getPropertyValue("baudRate"); 
                m_nBaudRate = Integer.parseInt(propoertyData);
            }		
          
    	    m_vSerialPort.SetBaudRate(m_nBaudRate);            
  
            if (jposEntry.hasPropertyWithName("portName"))
            {
       	 	    m_strPortName = (String) jposEntry.getPropertyValue("portName");            
            }

    	    m_vSerialPort.SetPortName(m_strPortName);

		      if (false == m_vSerialPort.Open())
            {
               bStatus = false;
               m_vSerialPort = null;   // the next Connect tries again
            }
            else
            {
            	m_protocol = new Visa2Protocol(m_deviceEventQueue, m_protocolEventThread, m_vSerialPort.getOutputStream() );
    	        // The manager observes the protocol, and received data reaches it through update
    	        // with type 103.
    	        m_protocol.addObserver(this);
       	        if (jposEntry.hasPropertyWithName("CommTimeout"))
          	    {
	                valueData = (Integer) jposEntry.getPropertyValue("CommTimeout");
    	        	m_protocol.m_nSendTimeout = valueData.intValue();
      	        }
            	else
            	{
			    	// Without CommTimeout the serial send timeout is 2000 ms, not the 1000 ms
			    	// field default.
			    	m_protocol.m_nSendTimeout = 2000;
    			}	        
		    }	// m_vSerialPort.Open()
          } catch (NumberFormatException nfe) { // a non-numeric dataBits, stopBits or baudRate
              VFLog.log(m_method, 6, "Non-numeric serial setting in the JposEntry.", nfe);
              m_vSerialPort = null;
              bStatus = false;
          }
        } 
              
        // Only successful connects are counted, so Disconnect must be called once per successful
        // Connect.
        if (bStatus) // we were able to successfully connect to device.
            m_portAttachments++;

        return bStatus;           
    } //.. Connect()
    
    /*--------------------------------------------------------------------
    * Method used to release the devices this port is using
    *--------------------------------------------------------------------*/
    public boolean Disconnect(int listenerId,Socket deviceProxySocket)
    {
        boolean bStatus = true;        
        
        VFLog.log(m_method, 1, "Inside Disconnect()");
        
        //Release device in use
        releaseDevice(listenerId, deviceProxySocket);
        
        // The count is decremented before it is tested; the shared resources are released only
        // when the last attachment goes. A Disconnect with no matching Connect drives the count
        // negative, and nothing is ever released.
        if (0 != --m_portAttachments)
        {   //Still others attached, just return
            VFLog.log(m_method, 4, "Removed port listener, remaining attachments: "+m_portAttachments);
            return bStatus;
        }   
        
        // Check to see if we're still attached to the passthrough protocol handler
        if (m_bPassThroughEnabled)
        {
	        RouterMessage msg = new RouterMessage();
	        msg.setValue("MSGTYPE", new Integer (116));
	        msg.setValue("PROTOCOL", m_strProtocolClassName);
	        msg.setValue("PORTNUMBER", new Integer (m_nPassThroughPort));        
	        
	        sendToClient(m_deviceProxySocket, msg); 
        }
        else
        {
        	// The observer is removed before shutdown, so no update arrives during teardown.
        	m_protocol.deleteObserver(this);
        	m_protocol.shutdown();
        	m_protocol = null;
        	m_protocolEventThread.shutdown();

        	 VFLog.log(m_method, 4, "Closed port, remaining attachments: "+m_portAttachments);
             
        	 // All attachments removed.
             m_vSerialPort.Close();  // Close the port(s)
             m_vSerialPort = null;   // the next Connect opens it again
        }
        return bStatus;           
    } //.. Disconnect()

    /*--------------------------------------------------------------------
    * Queue a service request message for the device manager thread.
    * msg is the message to process
    *--------------------------------------------------------------------*/
	public void putSOMessage(RouterMessage msg)
	{
	    VFLog.log(m_method, 0, "Inside putSOMessage()");
        try 
        {
            m_SOMsgQueue.put(msg);
        } 
      	catch (InterruptedException ie) 
      	{
            VFLog.log(m_method, 6, "Exception occurred while putting service message into queue.", ie );
      	}
	} //.. putSOMessage()    

    /**
     *  Requests a passthrough send.
     *
     *  @param portNumber     Source port number. Ignored by CR600
     *  @param data           data to send to the CR600, through passthrough
     *  @param  listenerId    ID of the port requesting to send the data.
     *  @return         True if the data was queued for the passthrough writer, False otherwise.
     */
    public boolean passthroughSend(int portNumber, byte[] data, int listenerId)
    {   
        boolean bStatus = false;
        String dataString = new String ( data );
          
        VFLog.log(m_method, 0, "Inside passthroughSend(), data: ", data);
        
        //Determine if we're being asked to send a RAW command (which requires special handling)
        m_bHandlingRAWCommand = dataString.regionMatches( 2, RAW_COMMAND, 0, RAW_COMMAND.length() );

        try 
        {
            RouterMessage msg = new RouterMessage();
            msg.setValue("BINARYDATA", data);
            msg.setValue("LISTENERID", new Integer(listenerId));

            // The flag is set before queueing, and queueing does not mean the data was sent;
            // delivery failures are reported by the writer through its failure event.
            m_ptwt.m_passthroughCommandQ.put(msg);
            bStatus = true;
        } 
        catch (InterruptedException ie) 
        {
            VFLog.log( m_method, 6, "Exception occurred while putting passthrough command into queue.", ie );
        }

        if (!bStatus && m_bHandlingRAWCommand) //failed to send command
        {
            //Nothing was successfully written so reset flag.
            m_bHandlingRAWCommand = false;
        }
        
        return bStatus;
    } // passthroughSend()
  
   /**
    * Adds a passthrough listener
    * @param entry the jpos configuration entry for the passthrough listener
    */
   public void addPassThroughListener(JposEntry entry)
   {   
   } //.. addPassThroughListener()
   
   /**
    * Removes a passthrough listener
    * @param portNumber the port number of the passthrough listener
    */
   public void removePassThroughListener(int portNumber)
   {   
   } //.. removePassThroughListener()
   
  /**
    * Encapsulated requests from the (virtual) JCR to the protocol used
    * at this node.  Allows a type to be associated with the message being
    * processed at a lower level.
    * @param  data    request to be sent to the device
    * @return         TRUE if the data was written to the device, FALSE otherwise.
    */
    public boolean send( String data )
    {
        boolean bStatus = false;
  
        VFLog.log(m_method, 0, "Inside send(String packet)");
        
        // data.length() counts chars, so it only equals the byte count when every character
        // encodes as one byte.
        byte buffer[] = Protocol.addControlData(data.getBytes(), 
                                            data.length(), 
                                            202);
      
        try
        {
            //See if we're being asked to send a RAW command (which requires special handling)
            m_bHandlingRAWCommand = data.regionMatches(2, RAW_COMMAND, 0, RAW_COMMAND.length());
            
            bStatus = m_protocol.Write( buffer, 202, false);
            if (!bStatus && m_bHandlingRAWCommand) //failed to send command
            {
                //Nothing was successfully written so reset the flag.
                m_bHandlingRAWCommand = false;
            }
        }
        catch (IOException ie)
        {
            VFLog.log(m_method, 6, "Exception occurred while writing to serial port.", ie);
        } 
        
        return bStatus;
    } // send(String)    
    
    /**
    * Encapsulated requests from the (virtual) JCR to the protocol used
    * at this node.  Allows a type to be associated with the message being
    * processed at a lower level.
    * @param  data    request to be sent to the device
    * @return         TRUE if the data was written to the device, FALSE otherwise.
    */
    public boolean send( byte[] data )
    {
        boolean bStatus = false;
        String dataString = new String ( data );
  
        VFLog.log(m_method, 0, "Inside send(byte[] packet)");

        byte buffer[] = Protocol.addControlData(data, 
                                            data.length, 
                                            202);
      
        try
        {
            //See if we're being asked to send a RAW command (which requires special handling)
            m_bHandlingRAWCommand = dataString.regionMatches(2, RAW_COMMAND, 0, RAW_COMMAND.length());
            bStatus = m_protocol.Write( buffer, 202, false);
            if (!bStatus && m_bHandlingRAWCommand) //failed to send command
            {
                //Nothing was successfully written so reset the flag.
                m_bHandlingRAWCommand = false;
            }
        }
        catch (IOException ie)
        {
            VFLog.log(m_method, 6, "Exception occurred while writing to serial port.", ie);
        }
                  
        return bStatus;
    } // send(byte[])
  
    
    /**
     *  Sends DirectIO data, either through the passthrough writer or
     *  directly to the protocol.
     *
     *  @param  data              Data to send
     *  @param  listenerId        ID of the requesting port
     *  @return TRUE if the data was written to the device, FALSE otherwise
     *          (always FALSE in pass through mode).
     */
    public boolean DirectIOSend( byte[] data, int listenerId) 
    {
        boolean bStatus = false;
  
        VFLog.log(m_method, 0, "Inside DirectIOSend()");
  
        try
        {
            if (m_bPassThroughEnabled) 
            {        	   
 		        try 
		        {
		            RouterMessage msg = new RouterMessage();
		            msg.setValue("BINARYDATA", data);
		            msg.setValue("LISTENERID", new Integer(listenerId));
		            m_ptwt.m_passthroughCommandQ.put(msg);
		        } 
		      	catch (InterruptedException ie) 
		      	{
		            VFLog.log( m_method, 6, "Exception occurred while putting passthrough command into queue.", ie );
		      	}    
               
            }
            else
            {
            	// In pass through mode bStatus stays false even when queueing works; only this
            	// direct write can return true.
            	bStatus = m_protocol.Write(data, 202, true);
            }
        }
    	catch (IOException ie)
    	{
        	VFLog.log(m_method, 6, "Exception occurred while writing to serial port.", ie);
    	}
  
        return bStatus;
    } // DirectIOSend()
  
    /**
     *  Processes data received from the device and fires events to the
     *  registered applications.  It also takes an command responses from
     *  the sent command that were cached.  This takes care of the cached
     *  RAW read data.
     */
    public void ProcessDataReceived()
    {
        // Takes all buffered bytes at once, so the buffer is empty until processPacket puts back
        // any incomplete tail.
        byte newPacket[] = null;
        
        //Protocol assembled a packet so process it...
        newPacket = getDataReceived();
          
        VFLog.log(m_method, 1, "Inside ProcessDataReceived(), data: ", newPacket);
        if ( null == newPacket )
        {
            VFLog.log( m_method, 5, "getDataReceived returned null byte array." );
            return;
        }

        // When the protocol is in DirectIO mode the whole packet goes to the listener in slot 5 as
        // raw bytes, with no OK/YUK parsing.
        if (m_protocol.m_bDirectIO) 
        {
            // The protocol has processed the directIO related bytes so pass the bytes on
            m_protocol.processDirectIO(newPacket);                
          
            RouterMessage msg = new RouterMessage();
            Socket deviceProxySocket = m_deviceState.getListenerConnection(5);
            msg.setValue("MSGTYPE", new Integer(103));
            msg.setValue("BINARYDATA", newPacket);     
            sendToClient(deviceProxySocket, msg);        
            newPacket = null;            
        } 
        else 
        {
            processPacket(newPacket);
        } // if (m_protocol.m_bDirectIO) ... else ...
    } // ProcessDataReceived()

    /** 
     * Processes a packet from the serial port.
     */
    private void processPacket(byte newPacket[])
    {
        int nEOS = 0;
        int nLength = newPacket.length;
        int nStartPos = 0;
        
        byte mStrippedPacket[];
        String strPacket;
        // A carriage return (0x0D) separates responses; it is the only delimiter the tokenizer
        // splits on.
        byte[] bCRData = new byte[1]; // Carriage return
        bCRData[0] = 0x0D;
        String strDelims = new String(bCRData);

        VFLog.log(m_method, 0, "Inside processPacket()");

        //Indicate that a response was received from the devices
        m_deviceState.setdeviceEventState(3);

        // One packet may hold several CR-terminated messages; nStartPos advances past each one
        // until the whole packet is consumed. nLength is recomputed as the bytes left from
        // nStartPos, so it shrinks as messages are consumed.
        while (nStartPos < newPacket.length) 
        {
            // this loop combines if a packet
            // contains any number of messages
            nLength = newPacket.length - nStartPos;
	             
            //Create and load a byte array using the data packet.
            mStrippedPacket = new byte[nLength];
            System.arraycopy(newPacket, nStartPos, mStrippedPacket, 0, nLength); //use modified packet from here on in
            VFLog.log(m_method, 1, "Inside ProcessDataReceived(), data: ", mStrippedPacket);

            strPacket = new String(newPacket, nStartPos, nLength);
            // 13 is the carriage return; -1 means the remaining bytes hold no complete message
            // yet.
            nEOS = strPacket.indexOf(13);

            if (-1 == nEOS)
            {
                // The leftover bytes are put back at the front of m_dataReceived so the next
                // arrival is appended after them and the message can complete. In pass through
                // mode nothing is kept and the partial data is dropped.
                if (!m_bPassThroughEnabled) //addDataReceived - do not call if we're in pass through mode
                 addDataReceived(true, newPacket, nStartPos, nLength);      //add remaining data to the FIFO

                VFLog.log(m_method, 3, "Incomplete data packet.", newPacket);

                // Break out of loop because we didn't find the end of packet...
                nStartPos += nLength;
            }
             // If the start of the packet matches the string..
            else if (true == strPacket.regionMatches(0, OK_COMMAND, 0, OK_COMMAND.length())) 
            {    //....OK
                m_protocol.m_AckReceived = true;

                nStartPos += OK_COMMAND.length();

                // The ACK goes to whichever waiter is active: the pass through writer waits on
                // event 105, the serial protocol on event 100.
                if (m_bPassThroughEnabled) 
                    m_passThroughEventThread.setEvent(105);
                else 
                    m_protocolEventThread.setEvent(100);
                  
                //A RAW command's response was cached until its ACK, fire it now.
                if (m_bHandlingRAWCommand) 
                {
                    if (null == m_cachedData)
                        VFLog.log(m_method, 5, "Raw data cache is null.");
                    else
                    synchronized (m_cachedData)
                    {
                        RouterMessage msg = new RouterMessage();
                        msg.setValue("MSGTYPE", new Integer(103));
                        msg.setValue("MICRRAWDATA", m_cachedData);
                        msg.setValue("BINARYDATA", m_cachedData);
                        
                        //Empty the data cache as it has been processed
                        m_cachedData = null;
                        
                        FireEvent(msg, 6);
                    }
                    // The flag is cleared even when the cache was empty, so a later ordinary
                    // response is not cached by mistake.
                    m_bHandlingRAWCommand = false;
                } // if (m_bHandlingRAWCommand)
            } // if (strpacket) ..OK
            else if (true == strPacket.regionMatches(0, YUK_COMMAND, 0, YUK_COMMAND.length()))  
                 {
                // Yup, it's a YUK..followed by carriage return.                      
                nStartPos += YUK_COMMAND.length();

                // In pass through mode a YUK becomes event 106, which makes the writer resend up
                // to its retry limit. In serial mode the protocol's NAK counters are updated
                // instead.
                if (m_bPassThroughEnabled) 
                {
              	  // Passthroughenabled so set retry, i didn't ack.
              	  m_passThroughEventThread.setEvent(106);
                }
                else 
                {
                  m_protocol.m_naksReceived++;
                  m_protocol.m_NakReceived = true;
                  m_protocolEventThread.setEvent(100);

                  // Report this error to all listeners as the protocol didn't handle it 
                  if (3 == m_protocol.m_naksReceived) 
                  {
                    RouterMessage ntfyRouterMsg = new RouterMessage();
                    ntfyRouterMsg.setValue("MSGTYPE", new Integer(110));
                    ntfyRouterMsg.setValue("NOTIFYREASON", new Integer(-2));
              
                    FireEvent(ntfyRouterMsg, 9 );
                  } // if (3 == m_naksReceived) ...
                    
                } // if (m_bPassThroughEnabled) ...      
            }  //strPacket YUK
            else 
            {
                // If it's not in the ACK/NAK section above
                // then it should be a response to a command.  We currently
                // support only one command at a time. So it should always be valid.
                StringTokenizer token = new StringTokenizer(strPacket, strDelims, false);
    
                // See if there is a response token available.
                if ( token.hasMoreElements() ) 
                {
                    // Get the response
                    String responseToken = token.nextToken();
    
                    // Strip off the command and the delimiter.
                    byte[] tokenByteArray = responseToken.getBytes();
    
                    // While a RAW command is outstanding the response is only cached; it is fired
                    // from the OK branch above. A second response before the OK overwrites the
                    // first.
                    if (m_bHandlingRAWCommand) 
                    {
                        //Cache the data for processing after the ACK/NAK.
                        m_cachedData = tokenByteArray;
                    } 
                    else 
                    {
                        // It's a true response so proces it.
                        RouterMessage msg = new RouterMessage();
                        msg.setValue("MSGTYPE", new Integer(103));                     	
                        msg.setValue("MICRDATA", tokenByteArray);                        
                        msg.setValue("BINARYDATA", tokenByteArray);
                        FireEvent(msg, 6);
                    } // if (m_bHandlingRAWCommand) ...
    
                    // Skip the response and its delimiter
                    nStartPos += responseToken.length()+1;
                    
                    // get remaining data in local array
                    String strPacketCheckMore = new String(newPacket, nStartPos, newPacket.length - nStartPos);
                }
                else
                {
                    // Nothing left but delimiters
                    nStartPos += nLength;
                }
            } //if //(true == strPacket.regionMatches ... 
        } // while
        
        // State 3 was set on entry and state 2 marks the end of processing; every path through the
        // loop reaches this line.
        m_deviceState.setdeviceEventState(2);
    } //.. processPacket()    
    
    public void FireEvent(RouterMessage msg, int fireEventMask)
    {
        VFLog.log(m_method, 1, "Inside FireEvent()"); 
	        
        //Acquire idle state for this device
        m_deviceState.acquireDeviceIdleState();
        
        switch (fireEventMask )  
        {
            case 5:
            case 6:
                sendToClient(m_deviceState.getListenerConnection(fireEventMask), msg);                    
            break;
            case 9: //Send event to all listeners
			{
            	// Listener slots are walked by index; empty slots are skipped.
            	int nActiveListenerSize =m_deviceState.getActiveListenerSize();
            	for (int i=0; i<nActiveListenerSize; i++)
            	{
            		if (null != m_deviceState.getActiveListener(i))
            		sendToClient(m_deviceState.getListenerConnection(i), msg);                    
            	}
			}
            break;
            default:
            break;
        }    
    } // FireEvent()


    /**
     *  Returns data received if available.
     *
     *  @return byte array containing data read from the input stream.
     */
    public byte[] getDataReceived()
    {
        byte[] tempArray;
        
        // Returns null when nothing is buffered; otherwise it returns a copy and clears the
        // buffer, so every byte is handed out once.
        if (null==m_dataReceived) // no data so return null
          return m_dataReceived;
        else
        {
            tempArray = new byte[m_dataReceived.length];
            System.arraycopy(m_dataReceived, 0, tempArray, 0, m_dataReceived.length);            
        }
            // We've grabbed the unused data bytes so reset to null.            
            m_dataReceived = null;

        return tempArray;
    } // getDataReceived()

    /**
     * bAdd true puts inBuffer before the data already held; false appends after it. Returns false
     * and changes nothing when nLength is zero or less. Example: held "CD", adding "AB" with bAdd
     * true gives "ABCD", with bAdd false gives "CDAB".
     */
    public boolean addDataReceived(boolean bAdd, byte inBuffer[], int nStartIndex, int nLength)
    {
        boolean bStatus = true;

        if (nLength > 0)            
        {
            if ( null == m_dataReceived) 
            {
                m_dataReceived = new byte[nLength];   
                System.arraycopy(inBuffer, nStartIndex, m_dataReceived, 0, nLength); // add the number of bytes left to buffer for next processing
            }
            else
            {
                byte bytesReceived[] = new byte[m_dataReceived.length + nLength]; // bytesReceived = old data + new data
                
                if ( bAdd ) // add to the front of the buffer
                {
                    System.arraycopy(m_dataReceived, 0, bytesReceived, nLength, m_dataReceived.length); // add old data                
                    System.arraycopy(inBuffer, nStartIndex, bytesReceived, 0, nLength); // add new data to the front of the buffer
                }
                else
                {
                    // copy old data first, this is the first data received in the buffer, defaults to append to the end of the buffer
        	        System.arraycopy(m_dataReceived, 0, bytesReceived, 0, m_dataReceived.length);
                    System.arraycopy(inBuffer, nStartIndex, bytesReceived, m_dataReceived.length, nLength); // add the number of bytes left to buffer for next processing
                }        	
        	    m_dataReceived = bytesReceived;
                bytesReceived = null;
            }
        }
        else
            bStatus = false;
            
        return bStatus;
    } // addDataReceived()


    /**
     *  Callback used to notify of the arrival of data from the CR600 device
     *
     *  @param  o   Observable object calling back
     *  @param  arg Object containing notification
     */
    public void update(Observable o, Object arg) 
    { 
        // Only message type 103 with binary data is acted on; other types are ignored.
        RouterMessage msg = (RouterMessage) arg; 
        Integer msgType = null;    
        byte[] binaryData = null;        
        
        msgType = (Integer) msg.getValue("MSGTYPE");    
        if (null == msgType)
        {
            VFLog.log(m_method, 5, "Received NULL param 'MSG_MSGTYPE' from Observable object.");
            return;
        }
                
        switch (msgType.intValue()) 
        {
            case 103:
            {
                 binaryData = (byte[]) msg.getValue("BINARYDATA");
                 if (null == binaryData)
                 {
                    VFLog.log(m_method, 5, "Received NULL param 'MSG_BINARYDATA' from Observable object.");
                    return;
                 }
                 // New device bytes are appended after any partial message left over from earlier,
                 // keeping the byte order.
                 addDataReceived(false, binaryData, 0, binaryData.length);
                 ProcessDataReceived();             
            }
            break;
        } // switch (arg.MSG_MSGTYPE)
    } //...update()    
    
    //-------------------------------------------------------------------------
    // send an asychronous message to the specified client socket
    // Parameters: 
    //     		Socket deviceProxySocket The client socket
    //			RouterMessage msg The message data
    // Returns: Nothing
    //-------------------------------------------------------------------------
    private void sendToClient(Socket deviceProxySocket, RouterMessage msg)
    {
        // A null socket, for example when the proxy connect in Connect failed, is logged and the
        // message is dropped.
        if ( null == deviceProxySocket ) 
        {
            VFLog.log(m_method, 5, "sendToClient() with null socket.");
            return;
        }

        try 
        {
            // Every call wraps the same socket stream in a new DataOutputStream; nothing buffers,
            // so each message is written straight through.
            DataOutputStream output = new DataOutputStream(deviceProxySocket.getOutputStream());
            byte[] outgoingData = m_messageComposer.serialize(msg);
            output.write(outgoingData);
        } 
        catch (IOException ie) 
        {
            VFLog.log(m_method, 6, "Error sending message to Client");
        } // try .. catch ..
    } // sendToClient()    
    
    //-------------------------------------------------------------------------
    // Startup the device manager thread and wait for it to get ready.
    //-------------------------------------------------------------------------
    private boolean startup()
    {
    	boolean bStatus = true;     
    	
		if (true == m_bKeepRunning)
			return bStatus;

        try
        {
    		m_bKeepRunning = true;
            this.start();      
            m_StartupLatch.acquire(); //syncronize with the service's thread startup  
    	} 
    	catch (InterruptedException ie) 
    	{
    		bStatus = false;
    		VFLog.log( m_method, 6,  "InterruptedException during start up.", ie );
    	} 

    	return bStatus;
    } // startup()
    
    
    //------------------------------------------------------------------------
    // Gracefully handle shutdown of the device manager thread
    //-------------------------------------------------------------------------
    private boolean shutdown()
    {
	    boolean bStatus = true;
    	
        if (false == m_bKeepRunning)
        	return bStatus;
            
        try
        {
        	m_bKeepRunning = false;			
			m_ShutdownLatch.acquire();			
        }
        catch (Exception ie) 
    	{
    		bStatus = false;
		    VFLog.log( m_method, 6,  "Exception occurred during shut down.", ie );
    	}
    	
        return bStatus;
    } // shutdown()
    
    private LinkedQueue m_SOMsgQueue = new LinkedQueue(); //queue for service obj msg pump.
  
    //------------------------------------------------------------------------   
    // Main entry point for the service's thread
    //------------------------------------------------------------------------
    public void run()
    {   
    	Thread.currentThread().setName("DevMgr-CR600");
    	
    	// Synchronize with startup()
    	m_StartupLatch.release();
    	RouterMessage msg = null;
        
        //Loop until we're done...
        while (true == m_bKeepRunning)
        {
            try
            {
            	//wake up every five seconds to see if it's time to shutdown
            	msg = (RouterMessage) m_SOMsgQueue.poll(5000);           	
           	
            	//Verify object is valid plus do minimum error checking...
        		if (null != msg)
        		{
        			Integer msgType = null;
        			msgType = (Integer) msg.getValue("MSGTYPE");
                  
        			if (null == msgType)
        			{
        				VFLog.log(m_method, 5, "GetValue MSGTYPE returned NULL.");
        				continue;
        			}
                  
        			byte[] binaryData = null; // Object used to hold serialized object value passed.
        			Integer portNumber = null;
        			Integer listenerId = null;
        			String strData = null;
        			JposEntry jposEntry = null;               
        			Socket deviceProxySocket = null;
                            
                  switch (msgType.intValue())
                  {
                        case 100: // send data
                        {
              		        strData = (String) msg.getValue("STRINGDATA");
                    	    binaryData = (byte[]) msg.getValue("BINARYDATA");
                      	  	
                      	    boolean bSent = false;
                      	    if (null != strData)
                      	        bSent = this.send(strData);           
                        	else 
                          		if (null != binaryData) 
                          	  	    bSent = this.send(binaryData);                             
                      	    RouterMessage replyMsg = new RouterMessage();
                      	    replyMsg.setValue("MSGTYPE", new Integer(123));
                      	    replyMsg.setValue("ERRORCODE", new Integer(bSent ? 0 : 1));
                      	    sendToClient((Socket) msg.getValue("SOCKET"), replyMsg);
                        }
                        break;  
                        
                        case 105: // connect
                        {
                    	    jposEntry = (JposEntry) msg.getValue("JPOSENTRY");

                        	// Attempt to connect to thye device
                    	    if (null == jposEntry)
                    	    {
                    	        VFLog.log(m_method, 6, "The JposEntry does not exist.");
                    	        break;
                    	    }
                    	  
                    	    // A reply with CONNECT 1 or 0 is always sent, even when no SOCKET is
                    	    // given, in which case sendToClient only logs.
                    	    boolean bConnected = this.Connect(jposEntry);                        
                        	
                      		// jpos specific have a 1 if connected, 0 when disconnected.           
	                        deviceProxySocket = (Socket) msg.getValue("SOCKET");
    			        	listenerId = (Integer) msg.getValue("LISTENERID");
		                    
                    	    RouterMessage replyMsg = new RouterMessage();
	      	              	replyMsg.setValue("MSGTYPE", new Integer (102)); 
	      	        	    replyMsg.setValue("LISTENERID", listenerId); 
	      	        	    replyMsg.setValue("CONNECT", new Integer(false == bConnected ? 0 : 1)); 		                    
	      	        	    replyMsg.setValue("LINKDISCONNECT", new Integer(0));
                    	  	  
		                    sendToClient(deviceProxySocket, replyMsg);
                        }
                        break;   
                        
                        case 104: // disconnect
                        {
                    	    deviceProxySocket = (Socket) msg.getValue("SOCKET");
                    	    listenerId = (Integer) msg.getValue("LISTENERID");
                    	  
                    	    // The disconnect reply (121) is sent whether or not both parameters
                    	    // were present.
                    	    if (null != deviceProxySocket && null != listenerId)
                    	    {
    		                    this.Disconnect(listenerId, deviceProxySocket);
                    	    }   
                    	  
                           	RouterMessage replyMsg = new RouterMessage();
	                       	replyMsg.setValue("MSGTYPE", new Integer(121));  
                    	    sendToClient(deviceProxySocket, replyMsg);   
                        }
                        break;   
                        
                        case 106: // claim device
                        {
                    	    deviceProxySocket = (Socket) msg.getValue("SOCKET");
                    	    listenerId = (Integer) msg.getValue("LISTENERID");

                    	    // A claim with a missing socket or listener ID gets no reply at all.
                    	    if (null != deviceProxySocket && null != listenerId)                            
                    	    {
            	                boolean bClaimed = this.claimDevice(listenerId, deviceProxySocket);
    		                    RouterMessage replyMsg = new RouterMessage();
      	                	    replyMsg.setValue("MSGTYPE", new Integer (119)); 
	      	                	replyMsg.setValue("LISTENERID", new Integer(listenerId.intValue()));  
	      	                	replyMsg.setValue("CLAIM", new Integer(false == bClaimed ? 0 : 1)); 
                    		
                    	    	sendToClient(deviceProxySocket, replyMsg);
                    	    }
                        }
                        break;   

                        case 107: // release device
                        {
                    	    deviceProxySocket = (Socket) msg.getValue("SOCKET");
                    	    listenerId = (Integer) msg.getValue("LISTENERID");

                    	    if (null != deviceProxySocket && null != listenerId)                            
                            	this.releaseDevice(listenerId, deviceProxySocket);
                        }
                        break;  
                        
                        case 117: // direct IO data
	    	            { 
          	                binaryData = (byte[]) msg.getValue("BINARYDATA");
                            
                            // Direct IO bytes go through the same OK/YUK/response parser as serial
                            // data.
                            if (null != binaryData) // If it's null then there's nothing to process..
                            processPacket(binaryData);
			            }
                        break;      

                        case 118: // passthrough data
			            {
                            strData = (String) msg.getValue("STRINGDATA");
                      	    binaryData = (byte[]) msg.getValue("BINARYDATA");
                            portNumber = (Integer) msg.getValue("PORTNUMBER");
                            listenerId = (Integer) msg.getValue("LISTENERID");
                            
                            // The port number is only checked for presence; CR600 ignores its
                            // value. A missing LISTENERID fails when it is unboxed for
                            // passthroughSend.
                            if (null == portNumber)	// pass through data missing port number.
                            {
      								VFLog.log(m_method, 5, "Missing passthrough port param.");
      								break;
      							}
      								
                          	// String data takes precedence when both STRINGDATA and BINARYDATA are
                          	// present.
                          	if (null != strData)
                        	    this.passthroughSend(portNumber, strData.getBytes(), listenerId);
                        	else 
                          		if (null != binaryData) 
                          	    this.passthroughSend(portNumber, binaryData, listenerId);                                            
                        }
                        break;      

                        default:
                        	break;
                  }
        		} // null != msg
        	} 
            catch (InterruptedException ie) 
            {
                VFLog.log( m_method, 6,  "InterruptedException", ie );
        	}
        } 

        // Synchronize with shutdown() to let it know we've exited the run() method.
        m_ShutdownLatch.release(); 
    } //..run()
        
} // class CR600DeviceManager
