package com.solralio.javapos.protocol;

import EDU.oswego.cs.dl.util.concurrent.Latch;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.events.EventThread;
import com.solralio.router.RouterMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Observable;

/**
 * This class pertains to a basic protocol
 * CASE 3 - <STX> payload <ETX> LRC
 * SolraLio Base Class Structure & Operation
 *
 */

public class Protocol extends Observable implements Runnable
{
    String m_method = "Protocol";
    public int m_naksReceived = 0;
    public int m_naksSent = 0;
    public int m_nSendTimeout = 2000;
    public boolean m_AckReceived = false;
    public boolean m_NakReceived = false;
    protected int m_nRetryLimit = 3;
    public boolean m_bDirectIO = false;
    /** Device Input Event Queue */
    private LinkedQueue m_deviceEventQueue = null;
    protected EventThread m_protocolEventThread = null;
    /** Device Thread */
    private Thread m_thread = new Thread(this);
    /** Threading Variables */
    private Latch m_StartupLatch = new Latch();
    private Latch m_ShutdownLatch = new Latch();
    private boolean m_bKeepRunning = false;
	/** Socket Output Stream */
	protected DataOutputStream m_dos = null;
    protected Object writeMutex = new Object();

    /**
     * Constructor
     * @param deviceEventQueue queue of device events
     * @param protocolEventThread protocol thread event object
     * @param os socket output stream
     */
    public Protocol(LinkedQueue deviceEventQueue,
                    EventThread protocolEventThread,
                    OutputStream os)
    {
        // Hand off devices events to main engine
        m_deviceEventQueue = deviceEventQueue;
        // Self - protocol thread event object
        m_protocolEventThread = protocolEventThread;
        // Save socket output stream while budding data to socket
        m_dos = new DataOutputStream(os);
        // Ready the threading environment
        startup();
    }

	/**
	 * Data Output Method
	 * @param outputData Data buffer to be sent to device
	 * @param controlType protocol 'type'
	 * @param bDirectIO DirectIO request flag
	 * @return false
	 */
    public boolean Write(byte[] outputData, int controlType, boolean bDirectIO) throws IOException
    {
		boolean bResult = false;

        try
        {
            // This write does not take writeMutex, unlike SendACK, SendNAK and the subclass Write,
            // so it can interleave with them on the same stream.
            m_dos.write(outputData);
			String str = new String(outputData);
			// indexOf > 0 misses a match at offset 0, so only a marker after the first byte (e.g.
			// after STX) turns the payload log into the short "PIN request sent" line.
			if (str.indexOf("Z60") > 0 || str.indexOf("Z62") > 0 || str.indexOf("Z68") > 0)
			{
					VFLog.log(m_method, 4, "PIN request sent");
			} else
			{
			    VFLog.log(m_method, 4, "Written: ", outputData);
            }
        }
        catch (IOException ex)
        {
            VFLog.log(m_method, 6, "IOException occurred while writing to socket.", ex);
            throw ex;
        }
        // This base version always returns false; no ACK wait happens here.
        return (bResult);
    }

    /**
     * Failures are logged and swallowed, so a caller never learns the NAK was not sent; the count
     * is raised before the write and so includes failed sends.
     */
    public void SendNAK(int controlType)
    {
        // NAK
        byte[] bb = { 21 };
        try
        {
            // TCP/IP framing gets a length prefix
            if (200 == controlType)
            {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream tempDos = new DataOutputStream(byteArrayOutputStream);
                // LENGTH
                tempDos.writeShort(bb.length);
                // ACTUAL DATA
                tempDos.write(bb);
                // For type 200 the single byte becomes three: a big-endian length of 0x0001
                // followed by the byte.
                bb = byteArrayOutputStream.toByteArray();
            }
            // Tally the NAK for stats
            m_naksSent++;
            synchronized(writeMutex){
					m_dos.write(bb);
            }
            VFLog.log(m_method, 4, "Written: ", bb);
        }
        catch (Exception ex)
        {
            VFLog.log(m_method, 6, "Exception occurred while writing to serial port.", ex);
        }
    }
    public void SendACK(int controlType)
    {
        // ACK
        byte[] bb = { 6 };
        try{
            // TCP/IP framing gets a length prefix
            if (200 == controlType)
            {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream tempDos = new DataOutputStream(byteArrayOutputStream);
                // LENGTH
                tempDos.writeShort(bb.length);
                // ACTUAL DATA
                tempDos.write(bb);
                // Same length-prefixed framing as SendNAK: 0x00 0x01 0x06 for type 200.
                bb = byteArrayOutputStream.toByteArray();
            }
            VFLog.log(m_method, 4, "Before Writing");
            synchronized(writeMutex){
					m_dos.write(bb);
            }
            VFLog.log(m_method, 4, "Written: ", bb);
        }
        catch (Exception ex)
        {
            VFLog.log(m_method, 6, "Exception occurred while writing to serial port.", ex);
        }
    }

    /**
     * LRC Calculation Method
     * @param byteStr - Byte array
     * @param nStart - Start offset
     * @param nLength - Number of bytes
     * @return Calculated LRC
     */
    public static byte CalcLRC(byte[] byteStr, int nStart, int nLength)
    {
        // Create byte array
        byte[] saveArray = new byte[nLength];
        // Copy array data
        System.arraycopy(byteStr, nStart, saveArray, 0, nLength);
        // Return calculated LRC
        return(CalcLRC(saveArray, saveArray.length));
    }

    public static byte CalcLRC(byte[] byteStr, int nLength)
    {
        // The LRC is a running XOR of the bytes, so an empty range (nLength 0, or 1 with a leading
        // STX) yields 0x00.
        byte bVNLRC = 0x00;
        int i = 0;
        // Scanning stops before index nLength, so the caller passes the length without the
        // trailing LRC byte; a frame of STX, 'A', ETX gives 'A' XOR 0x03.
        int j = nLength;

        // CASE 3 - <STX> payload <ETX> LRC
        // LRC is everything after <STX>
        if (2 == byteStr[0])
            i++;

        while (i < j)
            bVNLRC ^= byteStr[i++];
        return (bVNLRC);
    }

    /**
     * DirectIO Processing Method
     * Protocol handlers are to override this default method.
     * @param data received data
     */
    public void processDirectIO(byte[] data)
    {
    }

	/**
	 * AddControlData Method
	 * @param byte[] byteStr bytestream with no protocol
	 * @param nStrLength length of byte array passed in
	 * @param controlType D_XXXX protocol 'type'
	 * @return byte[] byte array with protocol added
	*/
	public static byte[] addControlData(byte[] byteStr, int nStrLength, int controlType)
    {
        byte[] saFrame = null;
        
        switch(controlType)
                {
            case 200:
                // TCPIP ADAPTER
                saFrame = AddTCPIPControlData(byteStr, nStrLength);
                break;
                    case 201:
                        // <STX> payload <ETX> LRC
                        saFrame =  AddControlData(byteStr, nStrLength);
						break;
                    case 202:
                        // payload <CR>
                        saFrame = AddCR600ControlData(byteStr, nStrLength);
                        break;
                    default:
                        // Unknown control types send the payload unframed; nStrLength is ignored
                        // here, so the whole array goes out.
                        saFrame = byteStr;
                }

        return (saFrame);
    }

	/**
	 * AddControlData Method
	 * @param byte[] byteStr bytestream with no protocol
	 * @param nStrLength length of byte array passed in
	 * @return byte[] byte array with protocol added
	*/
	private static byte[] AddControlData(byte[] byteStr, int nStrLength){
        byte[] saFrame = null;
        int nFrameSize = 0;

        // Create new buffer + STX + ETX + LRC
        nFrameSize = nStrLength + (int) 2 + (int) 1;
        saFrame = new byte[nFrameSize];

        if (null != saFrame)
        {
            // Set STX
            saFrame[0] = 2;
            // Copy data into buffer
            System.arraycopy(byteStr, 0, saFrame, 1, nStrLength);
            // Set ETX
            saFrame[nFrameSize - 2] = 3;
            // Set LRC
            saFrame[nFrameSize - 1] = (byte) CalcLRC(saFrame, saFrame.length - 1);
        }
        return (saFrame);
    }

	/**
	 * AddTCPIPControlData Method
	 * @param byte[] byteStr bytestream with no protocol
	 * @param nStrLength length of byte array passed in
	 * @return byte[] byte array with protocol added
	 */
	private static byte[] AddTCPIPControlData(byte[] byteStr, int nStrLength){
        byte[] saFrame = null;

            // Get the CONTROL DATA in the correct format
            saFrame = AddControlData(byteStr, nStrLength);
            if (null == saFrame)
                return (saFrame);
            // Create stream
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream tempDos = new DataOutputStream(byteArrayOutputStream);
            // Add length and data
            try
            {
                    // LENGTH
                    tempDos.writeShort(saFrame.length);
                    // ACTUAL DATA
                    tempDos.write(saFrame);
            }
            catch (Exception ex)
            {
                System.err.println(new StringBuffer("Exception occurred while writing to DataOutputStream.").append(ex.toString()).toString());
                ex.printStackTrace();
            }
        // If the write fails the partial stream contents are still returned rather than null.
        return (byteArrayOutputStream.toByteArray());
    }

	/**
	 * AddCR600ControlData Method
	 * @param byte[] byteStr bytestream with no protocol
	 * @param nStrLength length of byte array passed in
	 * @return byte[] byte array with protocol added
	 */
	private static byte[] AddCR600ControlData(byte[] byteStr, int nStrLength){
        byte[] saFrame = null;
        int nFrameSize = 0;

        // Create new buffer + CR
        nFrameSize = nStrLength + 0x0001;
        saFrame = new byte[nFrameSize];

        if (null != saFrame)
        {
            // Copy data into buffer
            System.arraycopy(byteStr, 0, saFrame, 0, nStrLength);
            // Add a single CR
            saFrame[nFrameSize - 1] = 13;
        }
        return (saFrame);
    }

    /**
     * validPacket Method
     * Overwrite for functionality other than a default true
     *
     */
    public static boolean validPacket(byte[] bb, int n1, int n2)
    {
    	// here we don't override but simply count on generic protocols to check in the protocol handler
    	return true;
    }
    /**
     * Notify Method
     * @param rMsg Event to deliver to Observers - if any
     */
    public synchronized void Notify(RouterMessage rMsg)
    {
        setChanged();
        notifyObservers(rMsg);
    }

	/**
	 * Threading - Start Up Method
	 * @return Boolean True if success
	 */
    private boolean startup()
    {
        boolean bResult = true;

        // The constructor calls this once, so the guard matters only if startup is reached again
        // while running.
        if (true == m_bKeepRunning)
            return (bResult);
        try
        {
            // State switch
            m_bKeepRunning = true;
            // Start the thread
            m_thread.start();
            // Confirmation of start up
            m_StartupLatch.acquire();
        }
        catch (InterruptedException ex)
        {
            bResult = false;
            VFLog.log(m_method, 6, "InterruptedException during start up.", ex);
        }
        return (bResult);
    }
	/**
	 * Threading - Shut Down Method
	 * @return Boolean True if success
	 */
    public boolean shutdown()
    {
        boolean bResult = false;
        if (false == m_bKeepRunning)
        {
            // We're not running, we are done
            bResult = true;
            return (bResult);
        }
        try
        {
            // State switch
            m_bKeepRunning = false;
            // Create a wake-up message for the device thread
            RouterMessage rMsg = new RouterMessage();
            // Type 120 is not handled in run(); the message only wakes the poll so the loop can
            // see m_bKeepRunning is false.
            rMsg.setValue("MSGTYPE", new Integer(120));
            // Queue the bogus message
            m_deviceEventQueue.put(rMsg);
            // Wait for confirmation of shut down
            m_ShutdownLatch.acquire();
            // Success
            bResult = true;
        }
        catch (Exception ex)
        {
            VFLog.log(m_method, 6, "Exception occurred during shut down.", ex);
        }
        return (bResult);
    }

	/**
	 * Threading - Thread's Run Method
	 */
    public void run()
    {
        // Set the thread's name
        Thread.currentThread().setName("Protocol");
        // Power Up Sync
        m_StartupLatch.release();
        // Run until startup switch == false
        while (true == m_bKeepRunning)
        {
            try
            {
                // Wait for a message (5 seconds)
                RouterMessage rMsg = (RouterMessage) m_deviceEventQueue.poll(5 * 1000);
                if (null == rMsg)
                    continue;
                // Switch on Message Type
                Integer msgType = (Integer) rMsg.getValue("MSGTYPE");
                if (null == msgType)
                {
                    VFLog.log(m_method, 5, "Received NULL param 'MSG_MSGTYPE' from device.");
                    continue;
                }
                switch (msgType.intValue())
                {
                    // Deliver to observers, or put back on the queue if there are none
                    case 103:
                        if (countObservers() > 0 )
                            Notify(rMsg);
                        else
                            m_deviceEventQueue.put(rMsg); // re-queue to given protocol handler
                        break;
                }
            }
            catch (InterruptedException ex)
            {
                VFLog.log(m_method, 6, "InterruptedException", ex);
            }
        }
        try
        {
            // Flush happens once the loop ends, before the shutdown latch is released, so
            // shutdown() returns only after pending output is pushed.
            m_dos.flush();
        } catch (Exception e)
        {
            VFLog.log(m_method, 0, "CAUGHT EXCEPTION", e);
        }
        // Power Down Sync
        m_ShutdownLatch.release();
    }

    public static byte[][] splitArray(byte[] arrayToSplit, int chunkSize){
		// Number of chunks, rounded up
		int chunks = arrayToSplit.length / chunkSize;
		if (arrayToSplit.length % chunkSize != 0)
			chunks++;
		byte[][] arrays = new byte[chunks][];
 
		int pos=0;
		for(int i = 0; i < chunks; i++) {
			int chunksize=0;
			if (i < chunks - 1){
				arrays[i]=new byte[chunkSize];
					System.arraycopy(arrayToSplit, pos, arrays[i], 0, chunkSize); 
			} 
			else{	
				// Last chunk takes the remainder
				chunksize=arrayToSplit.length-pos;
				arrays[i] = new byte[chunksize];
					System.arraycopy(arrayToSplit, pos, arrays[i], 0, chunksize); 
			}
			// Next offset is chunkSize*(i+1): with 2500 bytes and size 1024 the chunks start at 0,
			// 1024, 2048, the last holding 452 bytes.
			pos=chunkSize+chunkSize*i; 
		}
		return arrays;
	}
    
    public void updateStream(OutputStream os) {
    	// Later writes go to the new stream; the worker thread flushes whichever stream is current
    	// when it stops.
    	m_dos = new DataOutputStream(os);
    }
}
