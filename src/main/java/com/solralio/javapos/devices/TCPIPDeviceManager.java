/*
 * Keeps one TCP connection to a device shared by several callers, counting attachments so the
 * socket opens on the first Connect and closes on the last Disconnect. Connect first records an
 * optional passthrough listener keyed by port number, then connectToDevice opens a proxy socket
 * and a device socket, wraps the device socket's output stream in a Visa2Protocol and starts a
 * SocketReader that feeds incoming data into the shared device event queue. The send methods and
 * passthroughSend all write through that protocol, so they need a successful connectToDevice
 * first. The constructor starts the inherited worker thread and waits on the startup latch;
 * finalize stops the protocol, its event thread and then that worker.
 */
package com.solralio.javapos.devices;

import com.solralio.eventlog.VFLog;
import com.solralio.events.EventThread;
import com.solralio.javapos.protocol.Visa2Protocol;
import com.solralio.router.Omni7KMessageProtocol;
import com.solralio.router.RouterMessage;
import com.solralio.router.RouterMessageComposer;
import com.solralio.router.SocketReader;

import java.io.IOException;
import java.net.Socket;
import java.util.Observer;

import jpos.config.JposEntry;

//This class does handle passthrough transmission.
public class TCPIPDeviceManager extends DeviceManagerCommonImpl implements Observer {

    private String m_method = "TCPIPDM";
    /**
     * A non-null socket means a device connection exists; Connect uses this to choose between
     * opening a new connection and only counting one more attachment, and Disconnect sets it back
     * to null.
     */
    private Socket m_deviceSocket = null;

    public TCPIPDeviceManager() {
        super(2);

        m_protocolEC.CreateEvent(300, true/*sticky*/);
        m_protocolEC.CreateEvent(100, true/*sticky*/);
        m_protocolEC.CreateEvent(103, true/*sticky*/);

        // The three sticky events are created on m_protocolEC before the EventThread is built over
        // it.
        m_protocolEventThread = new EventThread(m_protocolEC);

        startup();  
    }

    protected void finalize() throws Throwable {
        String fName = "finalize()";

        VFLog.log(m_method, 1, "Inside " + fName);
        // If no connection was ever made, m_protocol is null and the first call throws; the catch
        // logs it, the later steps in this block are skipped, and shutdown() below still runs.
        try {
          m_protocol.shutdown();
          m_protocolEventThread.shutdown();
          m_protocolEventThread = null;
          m_protocol.deleteObserver(this);
          m_protocol = null;
        } catch (Exception e) {
            VFLog.log(m_method, 6, "Exception occurred while attempting to shutdown.", e);
        }
        shutdown();    // logical shutdown
    }

    public boolean Connect(JposEntry entry) {
        boolean retVal = true;
        String strClassName = "";
        Integer nPortNumber = null;

        // Let's first add the listener Queue for Passthrough requests, if any
        if (entry.hasPropertyWithName("PASSTENABLE") && 
                0 == ((String) entry.getPropertyValue("PASSTENABLE")).compareToIgnoreCase("TRUE")) {
            // If PASSTENABLE is TRUE but PASSTPORT is absent, nPortNumber stays null and no
            // passthrough listener is registered.
            if (entry.hasPropertyWithName("PASSTPORT")) {
                nPortNumber = (Integer) entry.getPropertyValue("PASSTPORT");
            }
            if (entry.hasPropertyWithName("PASSTPROTCLASSNAME")) {
                // Now I have the name of the class for the Protocol.
                strClassName = (String) entry.getPropertyValue("PASSTPROTCLASSNAME");

                // do we have a listener on this port yet?
                if (null != nPortNumber && !m_passthroughListenerQ.containsKey(nPortNumber.toString())) {
                        // The first class name registered for a port is kept; a later Connect
                        // naming the same port with another class leaves the mapping unchanged.
                        m_passthroughListenerQ.put(nPortNumber.toString(), strClassName);
                }
            } else {
                // There was no passthroughprotclassname properties in the config.
                VFLog.log(m_method, 5, "The JposEntry does not contain the 'passthrough protocol class' property");
            }        
        }
        // Have we already established a connection?
        if (null == m_deviceSocket) {
            // no, then connect to device
            retVal = connectToDevice(entry);
        } else if (true == retVal) {
            // retVal is still true here, so every Connect after the first only raises the count;
            // for example, three Connect calls leave m_portAttachments at 3.
            m_portAttachments++;
            VFLog.log(m_method, 4, "Successfully attached to port, total attachments: " +
                    m_portAttachments);
        }
        return retVal;
    }

    /**
     *
     * This is where the real connection is made.
     *
     * @param entry A JposEntry object.
     * @return A boolean value that indicates a successful connection.
     **/
    protected boolean connectToDevice(JposEntry entry) {
        // Returns false without touching the attachment count when DEVIPADDRESS or DEVPORTNUMBER
        // is missing or any exception is thrown; only a full success counts an attachment.
        String strClassName = "";
        String strDeviceIP = "";
        Integer nDevPort = null;
        int nDevPortNumber = 0;
        int retries = 0;
        
        try {
            // Setup the device proxy
            if (entry.hasPropertyWithName("PROXYIPADDRESS")) {
                strDeviceIP = (String) entry.getPropertyValue("PROXYIPADDRESS");
            } else {
                strDeviceIP = "localhost";
            }
            if (entry.hasPropertyWithName("PROXYPORTNUMBER")) {
                nDevPort = (Integer) entry.getPropertyValue("PROXYPORTNUMBER");
            } else {
                nDevPort = new Integer(9800);
            }
            // Let's first setup a socket to the proxy.
            try {
                // An existing proxy socket is reused, and a failed proxy connect is only logged,
                // so the device connection below is still attempted.
                if (null == m_deviceProxySocket) {
                    m_deviceProxySocket = new Socket(strDeviceIP, nDevPort.intValue());
                }
            } catch (IOException e) {
                m_deviceProxySocket = null;
                VFLog.log(m_method, 5, "Exception occurred while attempting to connect to device proxy.", e);
            }
            // Now connect to the device itself.
            if (!entry.hasPropertyWithName("DEVIPADDRESS")) {
                // There was no property DEVIPADDRESS properties in the config.
                VFLog.log(m_method, 6, "Missing JposEntry 'DEVIPADDRESS'");
                return false;
            }
            // Both PROXYIPADDRESS and DEVIPADDRESS pass through strDeviceIP; the proxy socket is
            // already created, so overwriting it here is harmless.
            strDeviceIP = (String) entry.getPropertyValue("DEVIPADDRESS");
            if (!entry.hasPropertyWithName("DEVPORTNUMBER")) {
                // There was no property DEVPORTNUMBER properties in the config.
                VFLog.log(m_method, 6, "Missing JposEntry 'DEVPORTNUMBER'");
                return false;
            }
            nDevPortNumber = ((Integer) entry.getPropertyValue("DEVPORTNUMBER")).intValue();

            m_deviceSocket = new Socket(strDeviceIP, nDevPortNumber);
            if (null == m_deviceSocket) {
                return false;
            }

            m_protocol = new Visa2Protocol(m_deviceEventQueue,
                                            m_protocolEventThread,
                                            m_deviceSocket.getOutputStream());
            m_protocol.addObserver(this);

            // Starts a socket reader thread for this protocol
            SocketReader reader = new SocketReader(m_deviceSocket, m_deviceEventQueue, new RouterMessageComposer(), new Omni7KMessageProtocol());
            reader.setConnectedToDevice(true);
            reader.start();

            if (entry.hasPropertyWithName("CommTimeout")) {
                Integer nTimeOut = (Integer) entry.getPropertyValue("CommTimeout");
                m_protocol.m_nSendTimeout = nTimeOut.intValue();
            } else {
                // Without a CommTimeout property the protocol's send timeout is 3000.
                m_protocol.m_nSendTimeout = 3000;
            }

        } catch (Exception e) {
            VFLog.log(m_method, 6, "Exception occurred while opening socket.", e);
            return false;
        }

        m_portAttachments++;
        VFLog.log(m_method, 4, "Successfully attached to port, total attachments: " +
                  m_portAttachments);
        return true;
    }

    /**
     * releaseDevice runs even when no attachments are left. With two attachments, the first call
     * drops the count to 1 and returns true; the second drops it to 0, closes the socket and shuts
     * down the protocol.
     */
    public boolean Disconnect(int handle, Socket devSocket) {
        String fName = "Disconnect()";
        boolean retVal = true;

        VFLog.log(m_method, 1, "Inside " + fName);

        /* let maintain port resource counter */
        releaseDevice(handle, devSocket);

        // A Disconnect with no matching Connect returns false instead of letting the count go
        // negative.
        if (0 >= m_portAttachments) {
            VFLog.log(m_method, 4, "There are no port attachments.");
            return false;
        }

        if (0 != --m_portAttachments) {
            VFLog.log(m_method, 4, "Removed port listener, remaining attachments: " +
                      m_portAttachments);
            return retVal;
        }

        try {
            VFLog.log(m_method, 4, "Closing socket, remaining attachments: " +
                      m_portAttachments);
            m_deviceSocket.close();
        } catch (IOException e) {
            VFLog.log(m_method, 6, "Exception occurred while closing socket.", e);
        } finally {
            // The socket is cleared even if close fails, so the next Connect opens a fresh
            // connection.
            m_deviceSocket = null;
        }
        if (m_protocol != null) {
            m_protocol.shutdown();
            m_protocol = null;
        }
        return retVal;
    }
    
    // Queues a message for the service side.
    public void putSOMessage(RouterMessage roMsg) {
        try {
            VFLog.log(m_method, 1, "Inside putSOMessage()");
            // If the thread is interrupted while putting, the interruption is logged and this
            // message is not queued.
            m_SOMsgQueue.put(roMsg);
        } catch (InterruptedException e) {
            VFLog.log(m_method, 6, "Exception occurred while putting service message into queue.", e);
        }
    }

    public boolean send(byte[] Data) {
        boolean retVal = true;
        int retries = 0;

        try {
            // Needs a prior successful connectToDevice; only an IOException is turned into a false
            // result.
            retVal = m_protocol.Write(Data, 200, false);
        } catch (IOException e) {
            VFLog.log(m_method, 6, "Exception occurred while writing to socket.", e);
            retVal = false;
        }
        return retVal;
    }

    public boolean send(String strSendData) {
        boolean retVal = true;
        int retries = 0;

        try {
            // getBytes() encodes with the platform's default charset.
            retVal = m_protocol.Write(strSendData.getBytes(), 200, false);
        } catch (IOException e) {
            VFLog.log(m_method, 6, "Exception occurred while writing to socket.", e);
            retVal = false;
        }
        return retVal;
    }

    // sending passthrough data.
    public boolean passthroughSend(int nPortNumber, byte[] szData, int retries) {
        boolean retVal = true;
        int nDataLength = szData.length;
        // The buffer is a 4-byte header plus the data: 'Z', '9', '0' and the port digit. For port
        // 3 and 5 data bytes it is 9 bytes long, starting with "Z903".
        byte[] szPTBuffer = new byte[nDataLength + 4]; // will contain port stamp

        // Initialize array to show passthrough mode
        szPTBuffer[0] = 'Z';
        szPTBuffer[1] = '9';
        szPTBuffer[2] = '0';
        // The port is written as '0' + nPortNumber, so ports 0 to 9 give the digits '0' to '9' and
        // larger numbers give other characters.
        szPTBuffer[3] = (byte)('0' + nPortNumber);
        // Setup the data buffer
        System.arraycopy(szData, 0, szPTBuffer, 4, nDataLength);
        try {
            retVal = m_protocol.Write(szPTBuffer, 200, false);
        } catch (IOException e) {
            VFLog.log(m_method, 6, "passthroughSend() caused an Exception.", e);
            retVal = false;
        }
        return retVal;
    }

    /**
     * Method startup()
     *
     * This method starts the deviceHandlerThread, which is an independent 
     * thread that handles transmission and reception of messages. 
     *
     * @return a boolean value.
     **/
    private boolean startup() {
        boolean retVal = true;

        // m_bKeepRunning makes a second startup() call return true without starting the thread
        // again.
        if (true == m_bKeepRunning) {
            return retVal;
        }
        try {
            m_bKeepRunning = true;
            m_thread.start();
            // Blocks until the startup latch can be acquired; an interrupt makes startup() return
            // false.
            m_StartupLatch.acquire();
        } catch (InterruptedException e) {
            retVal = false;
            VFLog.log(m_method, 6, "InterruptedException during start up.", e);
        }
        return retVal;
    }

    /**
     * Method shutdown()
     *
     * This method terminates what startup() started.
     *
     * @return a boolean value.
     **/
    private boolean shutdown() {
        boolean retVal = true;

        if (false == m_bKeepRunning) {
            return retVal;
        }
        try {
            // The flag is cleared before waiting on the shutdown latch; a call when the flag is
            // already false returns true at once.
            m_bKeepRunning = false;
            m_ShutdownLatch.acquire();
        } catch (Exception e) {
            retVal = false;
            VFLog.log(m_method, 6, "Exception occurred during shut down.", e);
        }
        return retVal;
    }
}
