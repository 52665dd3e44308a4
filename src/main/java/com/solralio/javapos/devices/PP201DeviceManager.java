package com.solralio.javapos.devices;

import com.solralio.eventlog.VFLog;
import com.solralio.events.EventThread;
import com.solralio.javapos.protocol.Visa2Protocol;
import com.solralio.javapos.serial.VSerialPort;

import java.io.IOException;
import java.net.Socket;
import java.util.Observer;

import jpos.config.JposEntry;

// This class does handle passthrough transmission.
public class PP201DeviceManager extends DeviceManagerCommonImpl implements Observer {

    private String m_method = "PP201DM";
    protected VSerialPort m_vSerialPort = null;
    
    //SerialPort parameters
    private int m_nSendTimeOut = 1000;		// milliseconds
    private int m_nDataBits = 8;			// 8 data bits 
    private int m_nParity = 0;				// No parity
    private int m_nStopBits = 1;			// 1 stopbits
    private int m_nBaudRate = 19200;		// 19200 baud
    private String m_strPortName = "COM1";	// Default port name
    private int t_blockSize = 1024;

     /**
     * Constructor for PP201DEviceManager. It creates a serial port and call startUp()
     */
    public PP201DeviceManager() {
        // Passes 0 to the shared base; the TCP/IP manager passes 2, so this value is how the base
        // tells the managers apart.
        super(0);
        m_vSerialPort = new VSerialPort(m_deviceEventQueue);

        // Events 100 and 103 are created sticky, before the event thread that watches them is
        // built.
        m_protocolEC.CreateEvent(100, true/*sticky*/);
        m_protocolEC.CreateEvent(103, true/*sticky*/);
        // The protocol event thread is built here, before startup(), because connectToDevice()
        // later hands it to Visa2Protocol.
        m_protocolEventThread = new EventThread(m_protocolEC);
        // Runs from the constructor, so a new manager already has its handler thread running
        // before Connect() is called.
        startup();
    }

     /**
     * Clean up PP201DeviceManager
     */
    protected void finalize() throws Throwable {
        String fName = "finalize()";
        int nTemp = 0;

        VFLog.log(m_method, 1, "Inside " + fName);

        // Lets disconnect observer from dispatcher and destruct the classes.
        if ( null != m_protocol ) {
            // Detaches the observer before the protocol shuts down, so no update reaches this
            // object while it is being torn down.
            m_protocol.deleteObserver(this);
            m_protocol.shutdown();
            m_protocol = null;
        }
        if ( null != m_protocolEventThread)  {
            m_protocolEventThread.shutdown();
            m_protocolEventThread = null;
        }
        // Runs last, after the protocol and its event thread have been released.
        shutdown();     // logical shutdown
    }

    /**
     * Method Connect()
     *
     * If the connection is already established, the number of listeners
     * is incremented and the "connection" should succeed. Otherwise, 
     * connectToDevice() will be called.
     *
     * @param entry A JposEntry object from the PP201Device object.
     * @return A boolean value that indicates a successful connection.
     **/
    public boolean Connect(JposEntry entry) {
        String fName = "Connect()";
        boolean retVal = true;
        String strClassName = "";
        Integer nPortNumber = null;

        VFLog.log(m_method, 1, "Inside " + fName);

        // Let's first add the listener Queue for Passthrough requests, if any
        if (entry.hasPropertyWithName("PASSTENABLE") && 
                0 == ((String) entry.getPropertyValue("PASSTENABLE")).compareToIgnoreCase("TRUE")) {
            if (entry.hasPropertyWithName("PASSTPORT")) {
                // If PASSTENABLE is TRUE but PASSTPORT is absent, nPortNumber stays null and no
                // passthrough listener is registered below.
                nPortNumber = (Integer) entry.getPropertyValue("PASSTPORT");
            }
            if (entry.hasPropertyWithName("PASSTPROTCLASSNAME")) {
                // Now I have the name of the class for the Protocol.
                strClassName = (String) entry.getPropertyValue("PASSTPROTCLASSNAME");

                // do we have a listener on this port yet?
                if (null != nPortNumber && !m_passthroughListenerQ.containsKey(nPortNumber.toString())) {
                        // The first class name registered for a port is kept; a later Connect
                        // naming a different class for the same port is ignored.
                        m_passthroughListenerQ.put(nPortNumber.toString(), strClassName);
                }
            } else {
                // There was no passthroughprotclassname properties in the config.
                VFLog.log(m_method, 5, "The JposEntry does not contain the 'passthrough protocol class' property");
            }        
        }
        // Has connection been established?
        if (!m_vSerialPort.isPortOpened()) {
            // Only the first Connect opens the port; later ones only add to m_portAttachments, and
            // their serial settings are not applied.
            VFLog.log(m_method, 0, "Port is not opened so calling Connect " +
                                              " to device" );
            // connect to device
            try {
                retVal = connectToDevice(entry);
            } catch (NumberFormatException e) { // a non-numeric dataBits, stopBits or baudRate
                VFLog.log(m_method, 6, "Non-numeric serial setting in the JposEntry.", e);
                retVal = false;
            }
        } else if (true == retVal) {
            // retVal is always true on this branch, so every extra Connect against an open port
            // counts as one more attachment.
            m_portAttachments++;
            VFLog.log(m_method, 4, "Attached listener to port, total attachments: " +
                      m_portAttachments);
        }
        return retVal;
    }

    /**
     * Method connectToDevice()
     *
     * This is where the real connection is made. The serial parameters are
     * interpretted here.
     *
     * @param entry A JposEntry object from the PP201Device object.
     * @return A boolean value that indicates a successful connection.
     **/
    protected boolean connectToDevice(JposEntry entry) {
        String fName = "connectToDevice()";
        boolean retVal = false;
        String strClassName = "";
        String strDeviceIP = "";
        Socket attemptedDevSocket = null;
        Integer nDevPort = null;
        String strSmartCardOption = "";
        String strDeviceInterface = "";

        VFLog.log(m_method, 1, "Inside " + fName);

        // The proxy socket is shared and opened once; if it fails here, it stays null and the
        // serial connection still goes ahead.
        if (null == m_deviceProxySocket) {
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
            try {
                m_deviceProxySocket = new Socket(strDeviceIP, nDevPort.intValue());
            } catch (IOException e) {
                m_deviceProxySocket = null;
                VFLog.log(m_method, 5, "Exception occurred while attempting to connect to device proxy.", e);
            }
        }
        // Let's first get the terminal type
        if (entry.hasPropertyWithName("TERMTYPE")) {
            m_strTerminalType = (String) entry.getPropertyValue("TERMTYPE");
        }

        if (entry.hasPropertyWithName("dataBits")) {
            // Serial values are read as strings and parsed; a value that is not a number throws
            // NumberFormatException out of this method.
            m_nDataBits = Integer.parseInt((String) entry.getPropertyValue("dataBits"));
        }
        m_vSerialPort.SetDataBits(m_nDataBits);

        if (entry.hasPropertyWithName("parity")) {
            String strParity = (String) entry.getPropertyValue("parity");
             // The match is case-sensitive, and any value other than Odd, Even, Mark or Space
             // falls back to 0 (no parity).
             if (0 == strParity.compareTo("Odd")) {
                m_nParity = 1;
            } else if (0 == strParity.compareTo("Even")) {
                m_nParity = 2;
            } else if (0 == strParity.compareTo("Mark")) {
                m_nParity = 3;
            } else if (0 == strParity.compareTo("Space")) {
                m_nParity = 4;
            } else {
                m_nParity = 0;
            }
        }
        m_vSerialPort.SetParity(m_nParity);
        
        if (entry.hasPropertyWithName("stopBits")) {
            m_nStopBits = Integer.parseInt((String) entry.getPropertyValue("stopBits"));
        }
        m_vSerialPort.SetStopBits(m_nStopBits);

        if (entry.hasPropertyWithName("baudRate")) {
            m_nBaudRate = Integer.parseInt((String) entry.getPropertyValue("baudRate"));
        }
        m_vSerialPort.SetBaudRate(m_nBaudRate);

        if (entry.hasPropertyWithName("portName")) {
            m_strPortName = (String) entry.getPropertyValue("portName");
            VFLog.log(m_method, 4, "com port: " + m_strPortName);
        }

        if (!entry.hasPropertyWithName("USESMRTCRDDRV")) {
            m_vSerialPort.SetPortName(m_strPortName);
        } else {
            strSmartCardOption = (String) entry.getPropertyValue("USESMRTCRDDRV");
            // The driver path replaces the port name only when TERMTYPE starts with OMNI (any
            // case) and USESMRTCRDDRV is exactly "TRUE"; otherwise portName is used. If
            // USESMRTCRDDRV is set but TERMTYPE never was, m_strTerminalType decides alone.
            if (m_strTerminalType.regionMatches(true, 0, "OMNI", 0, 4)) {
                if (0 == strSmartCardOption.compareTo("TRUE")) {
                    m_vSerialPort.SetPortName("\\\\.\\PP201PassThrough0");
                } else {
                    m_vSerialPort.SetPortName(m_strPortName);
                }
            } else {
                m_vSerialPort.SetPortName(m_strPortName);
            }
        }

        if (entry.hasPropertyWithName("serviceClass")) {
            String serviceClass = (String) entry.getPropertyValue("serviceClass");
            // Carrier thread rule: only service classes under mx8xx get the carrier detect thread,
            // on by default unless CarrierDetect is false. A null or other service class turns it
            // off, and with no serviceClass property the port's own default applies.
            if (serviceClass == null) {
                // no service class in config don't create carrier thread
                m_vSerialPort.setCarrierThreadCreate(false);
            } else if (serviceClass.startsWith("com.solralio.javapos.services.mx8xx")) {
                if (entry.hasPropertyWithName("CarrierDetect")) {
                    Boolean carrierDetect = (Boolean) entry.getPropertyValue("CarrierDetect");

                    if (carrierDetect == null) {
                        // CarrierDetect is not set then default to true
                        // turn the carrier detect thread on
                        m_vSerialPort.setCarrierThreadCreate(true);
                    } else if (carrierDetect) {
                        // turn the carrier detect thread on
                        m_vSerialPort.setCarrierThreadCreate(true);
                    } else {
                        // don't create carrier thread
                        // turn off the carrier detect thread
                        m_vSerialPort.setCarrierThreadCreate(false);
                    }
                } else {
                    // by default turn the thread on
                    m_vSerialPort.setCarrierThreadCreate(true);
                }
            } else {
                // don't create carrier thread
                m_vSerialPort.setCarrierThreadCreate(false);
            }
        }

        if (entry.hasPropertyWithName("deviceinterface")) {
            strDeviceInterface = (String) entry.getPropertyValue("deviceinterface");
            if (strDeviceInterface != null && !strDeviceInterface.equals("")) {
                if (strDeviceInterface.equalsIgnoreCase("TAILGATE")) {
                    VFLog.log(m_method, 0, "Setting Tailgate to true");
                    m_vSerialPort.setTailgate(true);
                }
            } else {
                VFLog.log(m_method, 0, "Device Interface is NULL");
            }
        }

        if (entry.hasPropertyWithName("RefreshPortList")) {
            Boolean RefreshPortList = (Boolean) entry.getPropertyValue("RefreshPortList");

            if (RefreshPortList != null && !RefreshPortList.equals("")) {
                // Only an explicit false changes the port; true or a missing value leaves its
                // default in place.
                if (RefreshPortList == false) {
                    VFLog.log(m_method, 0, "Setting refreshport list to false");
                    m_vSerialPort.setRefreshPortList(false);
                }
            }
        }

        // Everything above only configures the port; the settings take effect on this Open call.
        if (true == m_vSerialPort.Open()) {
            retVal = true;
            // Lets generate events from protocol to here.
           m_protocol = new Visa2Protocol(m_deviceEventQueue, m_protocolEventThread,
                    m_vSerialPort.getOutputStream());
       
            // let's set the transmit block size
            if (entry.hasPropertyWithName("TransmitBlockSize")) {
                String size = (String) entry.getPropertyValue("TransmitBlockSize");

                if (size == null) {
                    // A missing, null or unparsable TransmitBlockSize gives 1024, but the field
                    // keeps a size that was set earlier if the property is absent on a reconnect.
                    t_blockSize = 1024;
                } else {
                    try {
                        t_blockSize = Integer.parseInt(size);
                    } catch (Exception exc) {
                        VFLog.log(m_method, 4, "block Size setting " +
                                  " caught ", exc);
                        t_blockSize = 1024;
                    }
                }
            }
            // Set before the observer is attached and before the test message below is sent.
            m_protocol.setTransmitPacketSize(t_blockSize);

            m_protocol.addObserver(this);

            if (entry.hasPropertyWithName("CommTimeout")) {
                Integer nTimeOut = (Integer) entry.getPropertyValue("CommTimeout");
                // CommTimeout is cast to Integer, unlike the serial values, which are parsed from
                // strings. Without it the send timeout is 3000 ms.
                m_protocol.m_nSendTimeout = nTimeOut.intValue();
            } else {
                m_protocol.m_nSendTimeout = 3000;
            }

            // Lets test the connection, except on Mx8 terminals.
            if (entry.hasPropertyWithName("TERMTYPE")) {
                String strTermType = (String) entry.getPropertyValue("TERMTYPE");
                // Terminal types starting with Mx8 or MX8 skip the "72" test message; all others,
                // including entries with no TERMTYPE, send it. Its result is not checked, so a
                // failed test still leaves the connection counted as good.
                if (strTermType.startsWith("Mx8") || strTermType.startsWith("MX8")) {
                    // Does nothing.
                } else {
                    this.send("72");
                }
            } else {
                this.send("72");
            }

        } else {
            VFLog.log(m_method, 6, "Failed to open serial port");
            retVal = false;
        }

        if (retVal == true) {
            // Counts the first attachment; Connect() does not increment again on this path.
            m_portAttachments++;
            VFLog.log(m_method, 4, "Attached listener to port, total attachments: " +
                    m_portAttachments);
        }
        return retVal;
    }

    /**
     * Method Disconnect()
     *
     * This method closes the connection by decrementing the listener count.
     *
     * @param handle the device handle to release
     * @param devSocket the device socket to release
     **/
    public boolean Disconnect(int handle, Socket devSocket) {
        String fName = "Disconnect()";
        boolean retVal = true;

        VFLog.log(m_method, 1, "Inside " + fName);

        /* let maintain port resource counter */
        releaseDevice(handle, devSocket);

        // releaseDevice has already run, even when the call returns false here because nothing was
        // attached.
        if (0 >= m_portAttachments) {
            VFLog.log(m_method, 4, "There are no port attachments.");
            return false;
        }

        // The port closes only when the last attachment is released; for example, with 3 Connects,
        // the third Disconnect closes it.
        if (0 != --m_portAttachments) {
            VFLog.log(m_method, 4, "Removed port listener, remaining attachments: " +
                      m_portAttachments);
            return retVal;
        }

        // The disconnect flag is set before Close so that work running during the close sees the
        // port as going away.
        m_bDisconnected = -1;
        retVal = m_vSerialPort.Close();

        VFLog.log(m_method, 4, "Closed port, remaining attachments: " + m_portAttachments);
        if (m_protocol != null) {
            m_protocol.shutdown();
            m_protocol = null;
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

        // Guard so the handler thread is started only once; a Thread cannot be started twice.
        if (true == m_bKeepRunning) {
            return retVal;        
        }

        try {
            m_bKeepRunning = true;
            m_thread.start();
            // Blocks until the handler thread signals, through the startup latch, that it is
            // running.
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

        if ( false == m_bKeepRunning) {
            return retVal;        
        }
        try {
            // Clearing the flag lets the handler thread leave its loop; the latch then waits for
            // it to confirm.
            m_bKeepRunning = false;
            m_ShutdownLatch.acquire();
        } catch (Exception e) {
            e.printStackTrace();
            retVal = false;
            VFLog.log(m_method, 6, "Exception occurred during shut down.", e);
        }
        return retVal;
    }

    /**
     * Method tempClose()
     *
     * This method temporarily closes the port.
     **/
    public boolean tempClose() {
        boolean retVal = true;

        // Unlike Disconnect, this keeps the attachment count and the protocol, so tempConnect()
        // can reopen the same port.
        m_bDisconnected = -1;
        m_vSerialPort.tempClose();
        VFLog.log(m_method, 4, "Port temporarily Closed ");


        return retVal;
    }

    /**
     * Method tempConnect()
     *
     * This method re-opens the port and
     * re-attatches the protocol to the port.
     **/
    public void tempConnect() throws Exception {
        String fName = "tempReconnect()";
        VFLog.log(m_method, 2, "Inside " + fName);

        // try to reconnect the port
        m_vSerialPort.Open();

        // attach the protocol's stream to the port
        m_protocol.updateStream(m_vSerialPort.getOutputStream());

    }

} // End class PP201DeviceManager

//End PP201DeviceManager
