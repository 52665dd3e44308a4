/*
 * Runs a JavaPOS MICR service for the CR600 check reader by sending short text commands to the
 * device and turning its routed replies into data or error events. Enabling the device sends a
 * sensor command and makes this service the active listener. A reading arrives as two routed
 * messages: the first holds the MICR bytes and prompts a RAW request, and the second holds the raw
 * bytes and queues one paired event. Firing that event parses both arrays into m_parser, which the
 * account, amount and other getters read. endInsertion closes a reading and disables the sensor,
 * and clearInput, close and release reset the shared count, parser and queue.
 */
package com.solralio.javapos.services.cr600;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;
import com.solralio.util.MICRParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.MICRService16;

public class MICRService extends DeviceService implements MICRService16,DeviceEventHandler
{
    /**
     * Filled only by parseData in FireDataEvent and emptied by beginInsertion and clearInput, so
     * every field getter below reports the last check that parsed successfully.
     */
    private MICRParser m_parser = new MICRParser();
    private String m_strCmdPacket = "";
    /**
     * Holds the MICR bytes from the first routed message until the raw-data message arrives to
     * pair with it, and is set back to null after the pair is queued and by clearInput.
     */
    private byte[] m_baData = null;

    /**
    * Constructor for the Service Object.
    * Initializes the device specific members:
    * m_method = tracing prefix
    * m_nListenerID = listener id
    * m_deviceServiceDescription = service name
    * m_physicalDeviceDescription = physical device description
    * m_physicalDeviceName = "CR600"
    * m_deviceServiceVersion = JavaPOS Version
    * m_eventHandler - implements the DeviceEventHandler
    */
    public MICRService()
    {
        super();
        m_method = "MICR_SO";
        // Listener id 6 is the value passed to m_deviceState's setActiveListener and
        // releaseActiveListener in enableCR600, handleEvent and clearInput.
        m_nListenerID = 6;
        m_deviceServiceDescription = "com.solralio.javapos.services.cr600.MICRService";
        m_physicalDeviceName = "CR600";
        m_physicalDeviceDescription = "SolraLio CR600 MICR device.";
        m_deviceServiceVersion = 1006000;
        // Points the base class's handler field at this object, so the handleEvent and Fire
        // methods of this class are the ones reachable through it.
        m_eventHandler = (DeviceEventHandler) this;

        
        VFLog.log( m_method, 4, new StringBuffer().append( "Opening service object - " )
            .append( m_deviceServiceDescription ).toString() );
    }

    


    // returns powerReporting value
    public int getCapPowerReporting()
        throws JposException
    {
        // No power reporting: capability and notify both report 0, and setPowerNotify rejects
        // every value.
        return (0);
    }

    public int getPowerNotify()
        throws JposException
    {
        return (0);
    }

    public int getPowerState()
        throws JposException
    {
        // 0x7d0 is 2000, the same number the line display service returns in decimal.
        return (0x7d0);
    }

    public void setPowerNotify( int powerNotify )
        throws JposException
    {
        // Throws for any argument, including 0, the value getPowerNotify reports.
        throw new JposException(106,new StringBuffer()
              .append("setPowerNotify is not supported by the ")
              .append(m_deviceServiceDescription).toString());
    }


    public boolean getCapValidationDevice() throws JposException
    {
       return false;
    }

    public void setDeviceEnabled(boolean deviceEnabled)
	   throws JposException {
        VFLog.log(m_method, 1, "Inside setDeviceEnabled()" );
		
		// Invoke the parent class
		super.setDeviceEnabled(deviceEnabled);
		
		if (deviceEnabled) {
				
			// Verify if CR600 device is claimed or not
			okToProceed(DeviceService.CHKLVL_CLAIMED );

			// Only when enabling: sets this service as the active listener and sends the enable
			// command.
			enableCR600();
		}

    }

    public void claim(int timeout)
	   throws JposException {
		 // Only delegates, so claiming sends no device command; the sensor changes state when the
		 // device is enabled.
		 super.claim(timeout);						
		}

    public boolean getAutoDisable()
        throws JposException
    {
        return m_bAutoDisable;
    }

    public void setAutoDisable( boolean bAutoDisable )
        throws JposException
    {
        VFLog.log(m_method, 1, "Inside setAutoDisable()" );
        
         m_bAutoDisable   = bAutoDisable;    
        
    }

    public boolean getDataEventEnabled()
        throws JposException
    {
       return false;
    }

    // int getDataCount
    public int getDataCount()
        throws JposException
    {
        // Raised in handleEvent for each queued event, lowered in FireDataEvent as each is
        // delivered, and set to 0 by clearInput.
        return m_nDataCount;
    }
    
    /**
    * Returns the fields parsed from the check document read by the MICR
    * device.
    */
    // String getAccountNumber
    public String getAccountNumber()
        throws JposException
    {
        return m_parser.getAccountNumber();
    }

    // String getAmount
    public String getAmount()
        throws JposException
    {
        return m_parser.getAmount();
    }

    // String getBankNumber
    public String getBankNumber()
        throws JposException
    {
        return m_parser.getBankNumber();
    }


    // int getCheckType
    public int getCheckType()
        throws JposException
    {
        return m_parser.getCheckType();
    }

    // int getCountryCode
    public int getCountryCode()
        throws JposException
    {
        return m_parser.getCountryCode();
    }

    // String getEPC
    public String getEPC()
        throws JposException
    {
        return m_parser.getEPC();
    }

    // String getRawData
    public String getRawData()
        throws JposException
    {
        return m_parser.getRawData();
    }

    // String getSerialNumber
    public String getSerialNumber()
        throws JposException
    {
        return m_parser.getSerialNumber();
    }

    // String getTransitNumber
    public String getTransitNumber()
        throws JposException
    {
        return m_parser.getTransitNumber();
    }



    /**
    * Performs the hardware-specific command indicated by iCmdId.
    * Command 101 downloads the CR600 configuration file.
    */
    public void directIO( int iCmdId, int[] iCount, Object objData)
        throws JposException
    {
        VFLog.log(m_method, 1, "Inside directIO()" );
        
        // device must be claimed
        okToProceed(DeviceService.CHKLVL_CLAIMED );
        // Saves the enabled flag and forces it true while the command runs, then restores it;
        // downloadConfig catches its own exceptions, so the restore step is reached.
        boolean oldStatus = m_bDeviceEnabled;
        m_bDeviceEnabled = true;

        // Only command 101 does anything; any other id returns with no error, and the success flag
        // from downloadConfig is dropped.
        switch( iCmdId)
        {
             case 101:
                downloadConfig();
                break;
        }
        m_bDeviceEnabled = oldStatus;
    }


    // void beginInsertion
    public void beginInsertion(int iTimeOut)
        throws JposException
    {
        // Only the parsed fields are cleared here; no command goes to the device.
        VFLog.log(m_method, 1, "Inside beginInsertion()" );
		
		// clear member elements
		m_parser.clearProperties();
    }

    // void endInsertion
    public void endInsertion()
        throws JposException
    {
		byte[] bData = new byte[2];
		bData[0] = 0x10;
		bData[1] = 0x10;
		
		String strPrefix = new String( bData );
		
		VFLog.log(m_method, 1, "Inside endInsertion()" );
		
		// Trace: the prefix bytes 0x10 0x10 plus "CLD", and sendMICRCommand adds 0x0D, so six
		// bytes are written.
		String strCommand = new StringBuffer().append( strPrefix ).append( "CLD" ).toString();
		try{
			// A failure in either the send or the idle-state call becomes a failure JposException,
			// and disableCR600 is then skipped.
			sendMICRCommand( strCommand );

			// Set the device state to IDLE				
			m_deviceState.acquireDeviceIdleState();
		}catch( Exception e){
			throw new JposException( JposConst.JPOS_E_FAILURE,"Could not Write to Device." );
		}
		
		// Reached only after the close command and the idle state both succeeded.
		disableCR600();
    }

    // void beginRemoval and void endRemoval
    public void beginRemoval(int iTimeOut) throws JposException{}
    public void endRemoval() throws JposException{}

	/** Disables the Photo Sensor on the MICR device */
	private void disableCR600() throws JposException {
		
		byte[] bData = new byte[2];
		bData[0] = 0x10;
		bData[1] = 0x10;
		
		String strPrefix = new String( bData );
		
		VFLog.log(m_method, 1, "Inside disableCR600()" );
		
		String strCommand = new StringBuffer().append( strPrefix ).append( "RQ ON" ).toString();
		try{
			// Send errors are swallowed, so this method never throws even though it declares
			// JposException.
			sendMICRCommand( strCommand );
		}catch(Exception e){}
	}
	
    /** Enables the Photo Sensor on the MICR device */
	private void enableCR600() throws JposException {
		
		byte[] bData = new byte[2];
		bData[0] = 0x10;
		bData[1] = 0x10;
		
		String strPrefix = new String( bData );
		
		VFLog.log(m_method, 1, "Inside enableCR600()" );
		
		String strCommand = new StringBuffer().append( strPrefix ).append( "RQ OFF" ).toString();
		// The listener is set before sending and released if the send throws, so a failed enable
		// leaves no active listener for id 6.
		m_deviceState.setActiveListener( m_nListenerID );
		try{
			sendMICRCommand( strCommand );
		}catch( Exception e){
			m_deviceState.releaseActiveListener( m_nListenerID );
		}
	}
	
	/** Helper Function to write a text command */
	private void sendMICRCommand( String strCommand ) throws Exception
    {
		// Append a carriage return to the command
		int nLength = strCommand.length();
		// One byte longer than the command so the carriage return fits. Example: the prefix plus
		// "RQ ON" is 7 chars, so an 8-byte array ends in 0x0D.
		byte[] bData = new byte[nLength + 1];
		System.arraycopy( strCommand.getBytes(), 0, bData, 0, nLength );
		bData[nLength] = 0x0D;
		
		// Write the output to the device
		sendDeviceCommand( new String( bData ) );
    }
	
	/**  Downloads the configuration defined in a CR600 Properties file. */
	boolean downloadConfig()
	{
		boolean bSuccess = true;
		String strCmd = "";
        VFLog.log(m_method, 1, "Inside downloadConfig()" );
		
		// The path of the properties file comes from the CR600PROPS entry property; without it the
		// method logs and returns false.
		if( m_jposEntry.hasPropertyWithName( "CR600PROPS" ) ){
			
			String strFile = (String) m_jposEntry.getPropertyValue( "CR600PROPS" );
			try{
					FileInputStream in = new FileInputStream( strFile );
					Properties props = new Properties();
					props.load( in );
					in.close();
					
					// Sends cmd1, cmd2 and so on, at most props.size() of them, stopping at the
					// first missing key. Example: a file with cmd1, cmd2 and cmd4 has size 3, so
					// cmd1 and cmd2 are sent and the loop stops at cmd3.
					int nCount = props.size();
					int nIdx = 0;
					for ( ; nIdx < nCount; ++nIdx)
					{
						strCmd = props.getProperty( new StringBuffer().append( "cmd" ).append( Integer.toString( nIdx + 1 ) ).toString() );
						
						if ( null == strCmd )
							break;
							
						// An IOException skips that one command and the loop goes on; any other
						// exception leaves the loop for the outer catch, which logs and returns
						// false.
						try{
							sendMICRCommand( strCmd ); 
							m_deviceState.acquireDeviceIdleState();
						}catch( IOException e ){}
					}
					
			}catch( Exception e ){
				VFLog.log(m_method, 5, "Unable to download terminal configuration file.", e );
				bSuccess = false;
			}

		}else{
			VFLog.log(m_method, 6,
					"The JposEntry does not contain the CR600 property file name (VFJposEntry.CR600_PROPS_FILE)." );
			bSuccess = false;
		}
		
		return bSuccess;
	}

    public void close()
          throws JposException
    {
        // Input is cleared before the base class closes the service.
        clearInput();
        super.close();
    }

    public void clearInput()
        throws JposException
    {
        VFLog.log(m_method, 1, "Inside clearInput()" );
		
		// Clear the raw MICR data
		m_baData = null;
		
		// Clear member elements
		m_parser.clearProperties();

		// Reset the count
		m_nDataCount = 0;

		// no ErrorEvent JposInput
		m_bJposErrContinueInput = false;

		// change the device state
		m_nState = m_deviceState.getDeviceState();
		m_deviceState.releaseActiveListener( m_nListenerID );
		
		// remove items from the queue while not empty
		while (!m_eventDataQueue.isEmpty()) {
			try {
				m_eventDataQueue.take();
			} catch (InterruptedException e) {
		          m_eventDataQueue = new LinkedQueue();
			}
		}
    }

	public void release() throws JposException {
		// Queued input and the listener are dropped before the base class releases the claim.
		clearInput();		
		super.release();
	}

    // Handles a message routed to this device service. The first message carries
    // the MICR data and triggers a request for the raw data; the second one carries
    // the raw data and queues a data event.
    public void handleEvent(RouterMessage routermessage)
    {
        // Every routed message, of either stage, makes this service the active listener again.
        m_deviceState.setActiveListener( m_nListenerID );
        RouterMessage evt;
        evt = new RouterMessage();

		// Get the MICR data
        byte[] newData = (byte[]) routermessage.getValue( "MICRDATA" );
        // First stage: the MICR bytes are kept and the six-byte RAW request goes out. It already
        // ends in 0x0D, so it is passed to sendDeviceCommand directly and not through
        // sendMICRCommand.
        if( null != newData )
        {
            m_baData = newData;
			
			byte[] bData = new byte[6];
			bData[0] = 0x10;
			bData[1] = 0x10;
			bData[2] = 'R';
			bData[3] = 'A';
			bData[4] = 'W';
			bData[5] = (byte) 0x0D;
			
			String strMICRCmd = new String( bData );
			// Sent from a thread of its own: this method runs on the thread that hands sendDeviceCommand its reply.
			new Thread(() -> { try{
                sendDeviceCommand(strMICRCmd);
				// Send errors in this thread are swallowed, so a failed RAW request yields no
				// reply and no event.
				m_deviceState.setActiveListener( m_nListenerID );
			}catch( Exception e){} }).start();
			
			// No event is queued for the first stage.
			return;
    
        }
		
        // Any message without MICRDATA lands here; if it also lacks MICRRAWDATA, the event is
        // queued with a null raw array.
        byte[] newRawData = (byte[]) routermessage.getValue( "MICRRAWDATA" );
        evt.setValue(  "MSGTYPE", new Integer( 111 )  );
        evt.setValue( "MICRDATA", m_baData );
		evt.setValue( "MICRRAWDATA", newRawData );

        // The count grows only when updateEventQueue reports that the event was queued.
        if( true == updateEventQueue( evt ) )
            m_nDataCount++;

		// Clearing the held MICR bytes makes the next reading start a new pair.
		m_baData = null;
        newRawData = null;
    }

    public void FireDataEvent( RouterMessage evt )
    {
        // The count drops before parsing, so a failed parse also uses up one queued event.
        m_nDataCount--;
        
        byte[] newData = (byte[]) evt.getValue(  "MICRDATA"  );
        byte[] newRawData = (byte[]) evt.getValue(  "MICRRAWDATA"  );

		// On a parse failure the service enters the error state and fires an error event with
		// extended code 114 and the input-data locus instead of a data event.
		if( !m_parser.parseData( newData, newRawData ) )
		{
			m_nState    = JposConst.JPOS_S_ERROR;
            RouterMessage evt2 = new RouterMessage();
            evt2.setValue( "ERRORCODE" , new Integer( JposConst.JPOS_E_FAILURE ));
            evt2.setValue( "ERRORCODEEX" , 
            		new Integer( 114 ));
            evt2.setValue( "ERRORLOCUS" , 
            		new Integer( JposConst.JPOS_EL_INPUT_DATA ));
			FireErrorEvent(evt2);
		}else{

			newData = null;
			newRawData = null;
			
			BaseControl control = (BaseControl)m_coCallback.getEventSource();
			// The data event carries status 0; the application reads the parsed fields through the
			// getters.
			DataEvent dataEvent = new DataEvent(control, 0);
			m_coCallback.fireDataEvent(dataEvent);
		}

    }

    public void FireErrorEvent( RouterMessage evt )
    {
        ErrorEvent errorevent = null;

        BaseControl baseevent = (BaseControl) m_coCallback.getEventSource();
    
        // Set all errors
        Integer intObj = (Integer) evt.getValue( "ERRORCODE" );
        // Missing keys fall back to a failure code, extended code 114 and the input locus.
        int nErrCode = (null != intObj ) ? intObj.intValue() : JposConst.JPOS_E_FAILURE;

        intObj = (Integer) evt.getValue( "ERRORCODEEX" );
        int nErrCodeEx = (null != intObj ) ? intObj.intValue() : 114;          

        intObj = (Integer) evt.getValue( "ERRORLOCUS" );
        int nErrLocus = (null != intObj ) ? intObj.intValue() : JposConst.JPOS_EL_INPUT;

        int nErrorResponse = 0;
        // The input locus proposes clear, and every other locus proposes continue-input, including
        // the input-data locus set by FireDataEvent.
        if( JposConst.JPOS_EL_INPUT == nErrLocus )
        {
            nErrorResponse = JposConst.JPOS_ER_CLEAR;
        }
        else
        {
            nErrorResponse = JposConst.JPOS_ER_CONTINUEINPUT;
        }


        errorevent = new ErrorEvent(baseevent, nErrCode, nErrCodeEx, nErrLocus, nErrorResponse);
		m_coCallback.fireErrorEvent(errorevent);

        // check whether the application wants to continue input after an input data error
        if ((JposConst.JPOS_EL_INPUT_DATA == nErrLocus) &&
                    (JposConst.JPOS_ER_CONTINUEINPUT == errorevent.getErrorResponse()))
        {
            m_bJposErrContinueInput = true;
        }
        else
        {
            m_nState = JposConst.JPOS_S_IDLE;
            try
            {
                clearInput();
				disableCR600();
            }
            catch ( JposException e )
            {
            }
        }
    }



    public void FireDirectIOEvent( RouterMessage evt )
    {
        // Direct IO, output-complete and status events ignore the routed message and fire with an
        // empty-string source and zero values.
        DirectIOEvent evt2 = new DirectIOEvent("", 0, 0, "");
        m_coCallback.fireDirectIOEvent( evt2 );
    }
   
    public void FireOutputCompleteEvent( RouterMessage evt )
    {
        OutputCompleteEvent evt2 = new OutputCompleteEvent("", 0);
        m_coCallback.fireOutputCompleteEvent( evt2 );
    }

    public void FireStatusUpdateEvent( RouterMessage evt )
    {
        StatusUpdateEvent evt2 = new StatusUpdateEvent("", 0);
        m_coCallback.fireStatusUpdateEvent( evt2 );
    }

    public void setDataEventEnabled( boolean bDataEventEnabled )
	      throws JposException
    {
        m_bDataEventEnabled = bDataEventEnabled;
		// Enabling signals the event thread with 401; disabling only stores the flag.
		if( m_bDataEventEnabled )
			m_eventThread.setEvent( 401 );
		
        VFLog.log( m_method, 4, "DataEventEnabled is set"  );
    }
}
