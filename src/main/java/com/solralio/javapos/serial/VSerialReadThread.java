package com.solralio.javapos.serial;

import EDU.oswego.cs.dl.util.concurrent.Latch;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.router.RouterMessage;
import com.solralio.util.Ascii;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.TooManyListenersException;

import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * Collects incoming bytes into one message per DATA_AVAILABLE event and queues it with MSGTYPE
 * 103. Off unix/linux, it can also poll carrier detect on its own thread.
 */
public class VSerialReadThread extends Thread 
	implements SerialPortEventListener
{
    private final String m_method = "VSerialRead";

    private LinkedQueue m_threadEventQueue = new LinkedQueue();
    private LinkedQueue m_deviceEventQueue = null;

    private Latch m_StartupLatch = new Latch();
    private Latch m_ShutdownLatch = new Latch();

    private VSerialPort m_vSerialPort;

    /**
     * This is static, so it is shared by all read threads.
     */
    private static volatile boolean threadEnded = false;
    private int m_nTimeoutInterval = 0;
    /**
     * Flips sign on every CD event; it only records the parity of the number of changes.
     */
    private int cdi = 1;
    private boolean m_bKeepRunning = false;
	
    private ByteArrayOutputStream baos = new ByteArrayOutputStream();

    //----------------------------------------------------------------------
    public VSerialReadThread( VSerialPort vSerialPort, LinkedQueue deviceEventQueue )
    {
        m_vSerialPort = vSerialPort;
        m_deviceEventQueue = deviceEventQueue;
        // Pause between reads: baud rate / 1000 ms, at least 1 ms
        m_nTimeoutInterval = m_vSerialPort.getSeralPort().getBaudRate() / 1000;
        m_nTimeoutInterval = 1 <= m_nTimeoutInterval ? m_nTimeoutInterval : 1;
    }


    //----------------------------------------------------------------------
    public void serialEvent(SerialPortEvent evt)
    {
        switch(evt.getEventType()) 
        {
            case SerialPortEvent.CD:
                cdi = cdi * -1;
                break;
            case SerialPortEvent.DATA_AVAILABLE:
            {
				// if it's a 4690,
				// redirect to that formation
				if( m_vSerialPort.isTailgate() )
				{
				    VFLog.log(m_method, 0, "Reading from Tailgate");
				    os4690Read();
				    break;
				}

				int nBytesRead = 0;
				int nAvailable = 0;
				
				try
				{
				// The loop keeps reading until available() is 0 after a pause, so a message
				// arriving in bursts becomes one buffer.
				while (0 < (nAvailable = m_vSerialPort.m_inputStream.available()))
                {
					byte buff[] = new byte[nAvailable];
	
					// read from the port
					int nRead = m_vSerialPort.m_inputStream.read(buff, 0, nAvailable);
					nBytesRead += nRead;
	
					baos.write(buff, 0, nRead);
						
					// and pause and keep reading more
					try
                    {
						Thread.sleep(m_nTimeoutInterval);
					}
					catch (InterruptedException e)
                    {
						VFLog.log(m_method, 6, "InterruptedException occurred while attempting to sleep.", e);
					}
				}
				
                // The buffer is reset after each event, so each queued message holds only that
                // event's bytes.
                byte[] buffer = baos.toByteArray();
                int nTotalLen = buffer.length;
                baos.reset();
		
                if (VFLog.logNeeded("VSerialRead", 0))
                {
                    String szBuff = "*** buffer: " + new String(Ascii.byteArrayToHexString(buffer, true));
                }
        
                // Put it into the queue
                try
                {
                    RouterMessage rm = new RouterMessage();
                    rm.setValue("MSGTYPE", new Integer(103));
                    rm.setValue("BINARYDATA", buffer);
                    VFLog.log(m_method, 4, "Read from Port <" +m_vSerialPort.getPortName()+">");
                    VFLog.log(m_method, 4, Ascii.FormatBinaryData(buffer));

                    // Even an empty buffer is queued when nothing was available.
                    m_deviceEventQueue.put(rm);
				}
                catch (InterruptedException e)
                {
					VFLog.log(m_method, 6, "Exception occurred while putting device message into queue.", e);
				}
				}
				catch (IOException io)
				{
					VFLog.log(m_method, 6, "IOException occurred while reading from serial port.", io);
				}
            }
                    break;
         }
    }

    //----------------------------------------------------------------------
    public void os4690Read() 
    {
	// Reads up to 1024 bytes once per event in tailgate mode, with no gathering loop.
	byte[] buff1 = new byte[1024]; // allocated per call, not shared between calls
        int nTotalLen = 0;
        int n = 0;
        int nTries = 0;

	    try {
	    n = m_vSerialPort.m_inputStream.read(buff1);

		if (n > 0) 
        {
		    VFLog.log(m_method, 2, "VSerialReadThread.serialEvent - # bytes read: " + n);
		    baos.write(buff1,0,n);
		    byte buffer[] = baos.toByteArray();
	   
		    try 
            {
			    // Put it into the queue
			    RouterMessage rm = new RouterMessage();
			    rm.setValue("MSGTYPE", new Integer(103));
			    rm.setValue("BINARYDATA", buffer);
			    m_deviceEventQueue.put(rm);
		    } 
            catch (InterruptedException ie) 
		    {
			    VFLog.log(m_method, 6, "Exception occurred while putting device message into queue.", ie);
		    }
	    } 
        else 
        {
		    VFLog.log(m_method, 2, "VSerialReadThread.serialEvent - # bytes read 0");
        }
	    
	    try {
			    // The receive timeout is set to 120 ms after every read, including reads that
			    // return 0 bytes.
			    m_vSerialPort.getSeralPort().enableReceiveTimeout(120);
	    } catch(UnsupportedCommOperationException jsee) {
			    VFLog.log(m_method, 6, "Could not enableReceiveTimeout", jsee);
	    }
	    baos.reset();
	}catch (IOException ie){
		VFLog.log(m_method, 6, "os4690 caught exception", ie);
	}
    }


	//----------------------------------------------------------------------
    public boolean startup()
    {
        VFLog.log(m_method, 0, "Inside startup()");
        boolean bRet = true;

        // Calling this a second time does nothing, so the thread is never started twice.
        if (m_bKeepRunning) {
            return bRet;
        }

        try
        {
            m_bKeepRunning = true;
            String osname = System.getProperty("os.name").toLowerCase();
            // the carrier detect poll thread is only started off unix/linux,
            // and only if carrier detect is enabled
            if ( (( osname.indexOf("uni") < 0 ) && ( osname.indexOf("lin") < 0)) && ( m_vSerialPort.isCarrierThreadCreate()))
			{
				start();
				// Blocks until run has registered its listener, so no data event is missed before
				// startup returns.
				m_StartupLatch.acquire();
			}
            else
			{
				// start our communication channel, with the middleman, by waiting
				VFLog.log(m_method, 4, "not starting poll thread");
				try
                {
					// Without the poll thread, this object still receives data events directly; a
					// second listener is silently ignored.
					m_vSerialPort.getSeralPort().addEventListener(this);
				}
				catch (TooManyListenersException ex)
				{
				}
				m_vSerialPort.getSeralPort().notifyOnDataAvailable(true);			
			}
		}
        catch (InterruptedException ie)
        {
            bRet = false;
            VFLog.log(m_method, 6, "Exception occurred during start up: ", ie);
        }

        return bRet;
    }

    //----------------------------------------------------------------------
    public boolean shutdown()
    {
        VFLog.log(m_method, 0, "Inside shutdown()");
        // stop thread
        boolean bRet = true;
		if ( m_bKeepRunning == false )
			return bRet;

        try
        {
            m_bKeepRunning = false;

            String osname = System.getProperty("os.name").toLowerCase();
            // only wait for the poll thread if it was started, i.e. off
            // unix/linux and with carrier detect enabled.
            if ( (( osname.indexOf("uni") < 0 ) && ( osname.indexOf("lin") < 0)) && ( m_vSerialPort.isCarrierThreadCreate()))
            {
                // Waits for run to leave its loop and remove the listener before the port is
                // closed.
                m_ShutdownLatch.acquire();
            }
		}
        catch (Exception e)
        {
            bRet = false;
            VFLog.log(m_method, 6, "Exception occurred during shut down: ", e);
        }

        return bRet;
    }

    //----------------------------------------------------------------------
	// Polls the carrier detect signal and queues a single byte 0x7C when
	// the carrier drops and 0x7D when it has been held for about 550 ms.
    public void run()
    {
        boolean	disconnected = false;
        boolean firstPass = true;
		
        // Set thread name for debugging purposes
        Thread.currentThread().setName("VSerialReadThread");

        VFLog.log(m_method, 1, "Starting serial-mode read thread.");
		String osname = System.getProperty("os.name").toLowerCase();
        int islinux = 0;
        if ( (( osname.indexOf("uni") >= 0 ) || ( osname.indexOf("lin") >= 0)))
		{
			islinux = 1;
		}

        // startup (m_bKeepRunning will be true)       
        m_StartupLatch.release();

        // start our communication channel, with the middleman, by waiting
        try
        {
            m_vSerialPort.getSeralPort().addEventListener(this);
        }
        catch (TooManyListenersException ex)
        {
        }
        m_vSerialPort.getSeralPort().notifyOnDataAvailable(true);

        // our exit condition is determined by m_bKeepRunning boolean
        while (m_bKeepRunning)
        {
			// The first pass with carrier up still runs the 550 ms check, so an initial 0x7D is
			// sent.
			if (m_vSerialPort.getSeralPort().isCD() == false)
			{
				// The carrier detect looks like it's been dropped.
				// Send out the raw character; whether to keep it is
				// decided further up.  We simulate a break character,
				// aka, 124 in a single byte
				
				if ( disconnected == false )
				{
					disconnected = true;

					// put it in the queue (simulate a break)
					try
					{
						RouterMessage rm = new RouterMessage();
						byte[] print = new byte[1];
						print[0] = 0x7C;
						rm.setValue("MSGTYPE", new Integer(103));
						rm.setValue("BINARYDATA", print);
						System.out.println( " Disconnected");
                        VFLog.log(m_method, 6, "Disconnected Sending Response");
						// on unix/linux the message is not queued
						if ( islinux == 0 )
							m_deviceEventQueue.put(rm);
					}
					catch (InterruptedException e)
					{
						VFLog.log(m_method, 6, "Exception occurred while putting device message into queue.", e);
					}
				}
				else
				{
					// and pause
					try
					{
						Thread.sleep(10);
					}	
					catch (InterruptedException e)
					{
					}
				}
			}
			else if ( disconnected || firstPass )
			{
				firstPass = false;

				// the carrier must stay up for about half a second
				// before we report a connect
				boolean carrierHeld = false;
				long now = System.currentTimeMillis();
				long start = now;
				
				// carrierHeld ends true only if CD stays up for the whole 550 ms; one drop ends
				// the wait early and no connect is sent.
				while ( ((now-start) < 550) && (carrierHeld = m_vSerialPort.getSeralPort().isCD()) )
				{
					now = System.currentTimeMillis();
					try 
					{
						Thread.sleep(10);
					}
					catch (InterruptedException iex)
					{
					}
				}
				
				if ( carrierHeld == true )
				{
					System.out.println( " \n Sending Connect ");

					// put it in the queue (connect indication)
					RouterMessage rm = new RouterMessage();
					byte[] print = new byte[1];
					print[0] = 0x7D;
					rm.setValue("MSGTYPE", new Integer(103));
					rm.setValue("BINARYDATA", print);
					disconnected = false;
					// on unix/linux the message is not queued
					try {
					if ( islinux == 0 )
						m_deviceEventQueue.put(rm);
					}catch (InterruptedException ex)
					{
					    ex.printStackTrace();
					}
				}
			}
			else
			{
				// still connected, nothing to report
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
				}
			}
        }

        // The listener is removed here on the poll thread, after the loop ends, before shutdown is
        // signalled.
        m_vSerialPort.getSeralPort().notifyOnDataAvailable(false);
        m_vSerialPort.getSeralPort().removeEventListener();

        // shutdown
        VFLog.log(m_method, 1, "Ending main thread---.");
        threadEnded = true;
        m_ShutdownLatch.release();
    }
    
}   // class VSerialReadThread
