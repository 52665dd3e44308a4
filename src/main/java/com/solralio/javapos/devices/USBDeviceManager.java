/*
 * Shares one USB device connection among the device services that call Connect, counting them in
 * m_portAttachments. The first successful Connect opens a socket to a device proxy if none exists
 * yet. It then opens a VUSBPort from the entry's vendor and product IDs and builds a Visa2Protocol
 * over the port's output stream, with this object as its observer. Later calls only raise the
 * count, and Disconnect lowers it, closing the port and shutting the protocol down when it reaches
 * zero.
 */
package com.solralio.javapos.devices;

import com.solralio.eventlog.VFLog;
import com.solralio.events.EventThread;
import com.solralio.javapos.protocol.Visa2Protocol;
import com.solralio.javapos.usb.VUSBPort;

import java.io.IOException;
import java.net.Socket;
import java.util.Observer;

import jpos.config.JposEntry;

public class USBDeviceManager extends DeviceManagerCommonImpl implements Observer
{
    /**
     * Tag passed as the first argument of every VFLog call in this class.
     */
    private String m_method = "USBDM";
    /**
     * Null while no port is open; Connect tests it to choose between opening the port and adding
     * an attachment.
     */
    private VUSBPort m_usbPort = null;
    
    /**
     * Events 100 and 103 are created on m_protocolEC before the EventThread is built over it, and
     * startup runs last, after that setup.
     */
    public USBDeviceManager() {
    	super(1);
    	m_protocolEC.CreateEvent(100,true);
    	m_protocolEC.CreateEvent(103,true);
    	m_protocolEventThread = new EventThread(m_protocolEC);
    	startup();
    }
    
    /**
     * The observer is removed before the protocol is shut down, then the event thread and port are
     * closed, and shutdown stops the worker thread last; each step is skipped when its reference
     * is already null.
     */
    protected void finalize() throws Throwable {
		VFLog.log(m_method,1,"Inside finalize()");
		if (null != m_protocol) {
			m_protocol.deleteObserver(this);
			m_protocol.shutdown();
			m_protocol = null;
		}
		if (null != m_protocolEventThread) {
			m_protocolEventThread.shutdown();
			m_protocolEventThread = null;
		}
		if (null != m_usbPort) {
			m_usbPort.Close();
			m_usbPort = null;
			VFLog.log(m_method,4,
					new StringBuffer().
					append("Closing USB port, remaining attachments: ").
					append(m_portAttachments).toString());
		}
		shutdown();
   }

    /**
     * Registers the passthrough protocol configured in the entry, if any,
     * and attaches to the USB port, opening it on first use.
     */
    public boolean Connect(JposEntry entry)
	{
        boolean bInit = true;
		String sPrint = "";
		Integer port = null;
		VFLog.log(m_method,1, "Inside Connect()");
		
		// PASSTENABLE must be a String equal to "true" in any letter case; a value of another type
		// throws ClassCastException, which Connect does not catch.
		if(entry.hasPropertyWithName("PASSTENABLE")) {
			if (0==((String)entry.getPropertyValue("PASSTENABLE")).compareToIgnoreCase("TRUE")) {
				if(entry.hasPropertyWithName("PASSTPORT")) {
					port = (Integer) entry.getPropertyValue("PASSTPORT");
				}
				if(entry.hasPropertyWithName("PASSTPROTCLASSNAME")) {
					String passthroughclass = (String) entry.getPropertyValue("PASSTPROTCLASSNAME");
					// port stays null when PASSTPORT is absent, and no class is registered then. The
					// first class registered for a port wins and later ones are ignored.
					if (null != port && false == m_passthroughListenerQ.containsKey(port.toString())) {
						m_passthroughListenerQ.put(port.toString(),passthroughclass);
					}
				} else {
					VFLog.log(m_method,5,"The JposEntry does not contain the 'passthrough protocol class' property");
				}
			}
		}

		// A null port means nothing is attached yet or the last open failed, so the full open path
		// runs. Example: one successful open followed by two more Connect calls leaves
		// m_portAttachments at 3.
		if (null == m_usbPort) {
			bInit = connectToDevice(entry);
		}
		else {
			m_portAttachments +=1;
			VFLog.log(m_method,4,
					new StringBuffer().
					append("Successfully attached to port, total attachments: ").
					append(m_portAttachments).toString());
		}
		return bInit;
	}
	
	protected boolean connectToDevice(JposEntry entry) {
		String sPrint = "";
		Integer port = null;
		
		try {
			// The proxy socket is opened once and kept across Connect calls; if the connect fails
			// it is only logged, and the USB open still goes ahead.
			if (null == m_deviceProxySocket) {
				String ipAddress;
				Integer portNumber;
				if (entry.hasPropertyWithName("PROXYIPADDRESS")) {
					ipAddress = (String)entry.getPropertyValue("PROXYIPADDRESS");
				} else {
					ipAddress = "localhost";
				}
				if (entry.hasPropertyWithName("PROXYPORTNUMBER")) {
					portNumber = (Integer)entry.getPropertyValue("PROXYPORTNUMBER");
				} else {
					portNumber = new Integer(9800);
				}
				try {
					m_deviceProxySocket = new Socket(ipAddress, portNumber.intValue());
				}
				catch (IOException e) {
					m_deviceProxySocket = null;
					VFLog.log(m_method,5,
							"Exception occurred while attempting to connect to device proxy.",
							e);
				}
			}
        
			Integer vendorID, productID;
			short verndorID, productId;
			int baudRate = 0;
			
			if (entry.hasPropertyWithName("USBVENDORID")) {
				vendorID = (Integer) entry.getPropertyValue("USBVENDORID");
			} else {
				VFLog.log(m_method,6,"Missing JposEntry 'USBVENDORID'");
				return false;
			}
			
			if (entry.hasPropertyWithName("USBPRODUCTID")) {
				productID = (Integer) entry.getPropertyValue("USBPRODUCTID");
			} else {
				VFLog.log(m_method,6,"Missing JposEntry 'USBPRODUCTID'");
				return false;
			}
			
			
			// The Integer IDs are narrowed to short, so values above 32767 become negative: 40000
			// becomes -25536, with the same low 16 bits.
			verndorID = vendorID.shortValue();
			productId = productID.shortValue();			
			
			m_usbPort = new VUSBPort(m_deviceEventQueue,verndorID,productId);
			// A failed Open returns false with m_usbPort cleared, so a later Connect retries the
			// open rather than taking the attach branch.
			if (false == m_usbPort.Open()) {
				m_usbPort = null;
				return false;
			}
			// The protocol writes through the open port's output stream, so it is built only after
			// Open succeeds.
			m_protocol = new Visa2Protocol(m_deviceEventQueue,
					m_protocolEventThread, m_usbPort.getOutputStream());

			m_protocol.addObserver(this);


			if (entry.hasPropertyWithName("CommTimeout")) {
				Integer Timeout = (Integer) entry.getPropertyValue("CommTimeout");
				m_protocol.m_nSendTimeout = Timeout.intValue();
			} else
				m_protocol.m_nSendTimeout = 10000;
		}
		catch (Exception e) {
			// The Integer and String casts above run inside this try, so a property of the wrong
			// type ends here with false.
			VFLog.log(m_method,6,
					"Exception occurred while opening USB port.",
					e);
			return false;
		}
		// The count rises only after every step above succeeds; each early return leaves it
		// unchanged.
		m_portAttachments += 1;
		VFLog.log(m_method,4,
				new StringBuffer().
				append("Successfully attached to port, total attachments: ").
				append(m_portAttachments).toString());
		return true;
	}


    /**
     * Free device after usage.
     */
    public boolean Disconnect(int nId, Socket socket)
	{
        boolean bRet = true;
        VFLog.log(m_method,1, "Inside Disconnect()");

		// releaseDevice runs before the count check, so it happens even when no attachment is
		// left.
		releaseDevice(nId,socket);
        if (0 >= m_portAttachments) {
			VFLog.log(m_method,4,"There are no port attachments.");
			return (false);
        }
        // With two attachments, the first Disconnect leaves one and returns true with the port
        // still open; the second reaches zero and closes the port and protocol.
        if (0 != --m_portAttachments) {
			VFLog.log(m_method,4,
					new StringBuffer().
					append("Removed port listener, remaining attachments: ").
					append(m_portAttachments).toString());
			return bRet;
        }
		if (null != m_usbPort) {
			m_usbPort.Close();
			m_usbPort = null;
			VFLog.log(m_method,4,
					new StringBuffer().
					append("Closing USB port, remaining attachments: ").
					append(m_portAttachments).toString());
		}
	   	if( m_protocol != null )
   		{
			m_protocol.shutdown();
		    m_protocol = null;
   		}
        return bRet;
    }
 
 	/**
 	 * m_bKeepRunning makes a second call return true without starting the thread again; if the
 	 * wait is interrupted, the flag stays true and false is returned.
 	 */
 	private boolean startup() {
		boolean status = true;
		
		if (true == m_bKeepRunning) {
			return status;
		}
		try {
			m_bKeepRunning = true;
			m_thread.start();
			m_StartupLatch.acquire();
		}
		catch (InterruptedException e) {
			status = false;
			VFLog.log(m_method,6,"InterruptedException during start up.",e);
		}
		return status;
	}
	
	/**
	 * Returns at once when not running; otherwise the flag is cleared before waiting on
	 * m_ShutdownLatch, so a call made during that wait returns immediately.
	 */
	private boolean shutdown() {
		boolean status = true;
		
		if (false == m_bKeepRunning) {
			return status;
		}
		try {
			m_bKeepRunning = false;
			m_ShutdownLatch.acquire();
		}
		catch (Exception e) {
			status = false;
			VFLog.log(m_method,6,"Exception occurred during shut down.",e);
		}
		return status;
	}
 }
