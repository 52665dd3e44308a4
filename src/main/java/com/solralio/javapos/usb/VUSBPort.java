package com.solralio.javapos.usb;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * @hidden
 * 
 * This class represents an available USB connection to the PC.
 */
 public class VUSBPort
{
	/**
     * @param deviceEventQueue	- the queue to send events to another process
     * @param vendorID			- the vendor ID of the USB port
     * @param productID			- the product ID of the USB port
     */
    public VUSBPort(LinkedQueue deviceEventQueue, short vendorID, short productID)
    {
        m_vendorID = vendorID;
        m_productID = productID;
        m_deviceEventQueue = deviceEventQueue;
    }
    
    /**
     * Returns the output stream of this device
     * 
     * @return output stream of this device
     */
    public OutputStream getOutputStream() { return m_outputStream; }
    
    /**
     * Returns the buffer size of this device
     * 
     * @return the buffer size of this device
     */
    public int getInputBufferSize() { return m_InputBufferSize; }
    
    /**
     * Opens the USB device.
     * 
     * @return True if open is successful, false otherwise.
     */
    public boolean Open()
    {
    	VFLog.log(CLASS_NAME, 4, "Opening USB port...");
    	boolean fSuccess = true;
    	
    	try
    	{
    		VUSBJNIWrapper.loadLibrary();
    		m_usbDevice = new VUSBJNIWrapper();
    		
	    	m_usbDevice.initialize();
	    	m_usbDevice.open(m_vendorID, m_productID);
    	}
    	catch(Exception e)
    	{
    		VFLog.log(CLASS_NAME, 5,"Exception caught while attempting to initialize USB port.", e);
    		m_bPortOpened = false;
    		return false;
    	}

        m_outputStream = new VUSBOutput( m_usbDevice );
        m_inputStream = new VUSBInput( m_usbDevice );

        m_receiveThread = new VUSBReadThread(this, m_deviceEventQueue);
        
    	// A just-constructed object is never null, so success depends only on startup().
    	if (null == m_receiveThread)
        {
            fSuccess = false;
        }
        else if ( false == (m_receiveThread.startup()))
        {
            // On thread start failure the device reference is dropped without closing the native
            // handle.
            VFLog.log(CLASS_NAME, 0, "Error starting USB port receive thread.");
            m_receiveThread = null;
            m_usbDevice = null;
    		m_bPortOpened = false;
            fSuccess = false;
        } 
        else 
        {
    		m_bPortOpened = true;
        }
        
        return fSuccess;
    }
    
    /**
     * Closes the USB device.
     * 
     * @return True if close is successful, false otherwise.
     */
    public boolean Close()
    {
    	VFLog.log(CLASS_NAME, 4, "Closing USB port...");
    	boolean fSuccess = true;
        
       	// Close our USB port receive thread
        VFLog.log(CLASS_NAME, 0, "Shutting down receive thread...");
		// Stop the reader before closing the device so it is not reading from a closed handle.
		if (false == m_receiveThread.shutdown())
        {
            VFLog.log(CLASS_NAME, 0, "Error shutting down USB port receive thread.");
            fSuccess = false;
        }
        m_receiveThread = null;
        VFLog.log(CLASS_NAME, 0, "Receive thread shut down");
 
        // Close our USB port output stream
        try
        {
        	VFLog.log(CLASS_NAME, 0, "Closing output stream...");
        	m_outputStream.close();
        }
        catch (IOException ioe)
        {
            VFLog.log(CLASS_NAME, 5, "Exception caught:", ioe);
            fSuccess = false;
        }
        VFLog.log(CLASS_NAME, 0, "Closed output stream");
        
        // Close our USB port input stream
        try
        {
        	VFLog.log(CLASS_NAME, 0, "Closing input stream...");
        	m_inputStream.close();
        }
        catch (IOException ioe)
        {
            VFLog.log(CLASS_NAME, 5, "Exception caught:", ioe);
            fSuccess = false;
        }
        VFLog.log(CLASS_NAME, 0, "Closed input stream");
        
        VFLog.log(CLASS_NAME, 0, "Calling m_usbDevice.close()...");
        // Native close and deinitialize run even if stream closing failed; their return codes are
        // not checked.
        m_usbDevice.close();
        VFLog.log(CLASS_NAME, 0, "Calling m_usbDevice.deinitialize()...");
        m_usbDevice.deinitialize();
        m_usbDevice = null;
		m_bPortOpened = false;

    	VFLog.log(CLASS_NAME, 4, "Done closing USB port.");
        return fSuccess;
    }

    /**
     *
     * @return Returns true if the port is open, false if it is closed.
     */
    public boolean isPortOpened(){return m_bPortOpened;}
    
    /**
     * Input purge loops while available() is positive, so it ends only when the device reports no
     * pending data.
     */
    private void PurgeBuffers(boolean purgeInputBuffer, boolean purgeOutputBuffer)
    {
        // Purge the input stream
	    if (purgeInputBuffer)
	    {
	        try
	        {
	        	int availbytes = 0;
	            while (0 < (availbytes = m_inputStream.available()))
	            {
	            	m_inputStream.skip(availbytes);
	            }
	        }
	        catch (IOException e)
	        {
	        }
	        
	    }
	    
	    // Flush the output stream
	    if(purgeOutputBuffer)
	    {
	    	try
	    	{
	    		m_outputStream.flush();
	    	}
	    	catch(IOException e)
	    	{}
	    }
    }
    
    /**
     * Method to write data to USB device.
     * 
     * @param data
     * @throws IOException
     */
    public void Write(byte data) throws IOException
    {
        byte[] dataArray = new byte[1];
        dataArray[0] = data;
        m_outputStream.write( dataArray );
    }
    
    /**
     * Method to write data to USB device.
     * 
     * @param data
     * @throws IOException
     */
    public void Write(byte[] data) throws IOException {
        m_outputStream.write( data );
    }
    
    /**
     * USB Input stream buffer size.
     */
    private static int m_InputBufferSize = 1024;
    
    /**
     * Default vendor and product IDs of the device.
     */
    private short m_vendorID = 0x11ca;
    private short m_productID = 0x0101;
    
    /**
     * The thread which handles asynchronous receives.
     */
    private VUSBReadThread m_receiveThread = null;
    
    /**
     * Static, so every port instance shares one device handle; opening a second port replaces it.
     */
    public static VUSBJNIWrapper m_usbDevice = null;
    private OutputStream m_outputStream = null;

    /**
     * Public so the read thread can read from it directly.
     */
    public InputStream m_inputStream = null;
     
    private LinkedQueue m_deviceEventQueue = null;

    private final String m_method = "VUSBPort";
    private static final String CLASS_NAME = "VUSBPort";
    
    private boolean m_bPortOpened = false;

}
