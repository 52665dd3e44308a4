package com.solralio.javapos.services.mx8xx;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.Version;
import com.solralio.javapos.admin.PropertiesAdmin;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;
import com.solralio.util.Ascii;
import com.solralio.util.KeyMapTable;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.POSKeyboardService113;

/**
 * Implementation for the POSKeyboardService for the Mx8xx terminal.
 */
public class POSKeyboardService extends DeviceService implements POSKeyboardService113, DeviceEventHandler {

    /**
     * The current logical key data.
     */
    private int m_nLogicalKey = 0;
    
    private int m_nKeyRegion = 2;
    private int m_nInputLine = 1;
    private int m_nTimeout = 999;
    private int m_nMaxChars = 16;
    private int m_nInputType = 1;
    private int m_nInputJustification = 1;
    private KeyMapTable m_keymapTable = new KeyMapTable();

    private String m_strKBForm ;
    private String m_strKBFormLock ;
    private boolean m_bDeviceMxSeries;
    
    
    private static final int BUTTON_EVENT = 0x02;
	/**
	 * Keypad callback identifier
	 */
	private static final int KEYPAD_EVENT = 0x00;
	
	private static final int ON_KEYPRESS = 0x01;
	private static final int ON_ENTER = 0x02;
	private static final int ON_CANCEL = 0x03;
	

    /**
     * default constructor
     */
    public POSKeyboardService() {
        m_method = "POSKB_SO";
        m_nListenerID = 2;
        m_deviceServiceDescription = "com.solralio.javapos.services.mx8xx.POSKeyboardService";
        m_physicalDeviceDescription = "SolraLio OMNI7xxx multipayment device.";
        m_physicalDeviceName = "Mx8xx";
        m_deviceServiceVersion = 1013000;

        m_eventHandler=this;
		VFLog.log(m_method, 4, "JavaPOS driver version: " + Version.getVersionString()
				+ " - Opening service object - " + m_deviceServiceDescription);
    }

    /**
     * Open the POSKeyboard device
     * @param deviceName the name of the device
     * @param callbacks the callback interface used by the Control
     * @exception JposException thrown for all exceptional situations
     */
    public void open(String deviceName, EventCallbacks callbacks)
        throws JposException {

        // The serviceType property is overwritten whenever it is missing or non-empty, so the
        // keyboard service type is always set before the base open reads the entry.
        if ((!m_jposEntry.hasPropertyWithName("serviceType")) ||
            (((String) m_jposEntry.getPropertyValue("serviceType")).length() >= 1))
            m_jposEntry.addProperty("serviceType", PropertiesAdmin.KEYBOARDSERVICE);
        super.open(deviceName, callbacks);
       
        if (m_jposEntry.hasPropertyWithName("TERMTYPE")) {
			if(((String) m_jposEntry.getPropertyValue("TERMTYPE")).equalsIgnoreCase("Mx8xx")) {
				m_bDeviceMxSeries=true;
			}else{
				m_bDeviceMxSeries=false;
			}
        }else{
			// Without TERMTYPE, m_bDeviceMxSeries stays false and only the form name is reset.
			m_strKBForm= "";
        }
    }

    /**
     * Retrieves capabilities of the POSKeyboard
     * @return true if keyboard supports knowing and queuing the keys that were released
     * @exception JposException
     */
    public boolean getCapKeyUp() throws JposException {
        // key release is not reported by the device
        return false;
    }

    /**
     * gets the type of events enabled on POSKeyboard
     * @return an OR of the constants for the supported Events
     * @exception JposException thrown for all exceptional situations
     */
    public int getEventTypes() throws JposException {
    	return 1;
    }

    /**
     * Sets the type of events enabled for POSKeyboard; not supported
     * @param eventTypes an or of events that can be sent to the application
     * @exception JposException always thrown
     */
    public void setEventTypes(int eventTypes) throws JposException {
        throw new JposException(106,
                                "setEventTypes is not supported by " +
                                m_deviceServiceDescription);
    }

    /**
     * The event type of the event that was just enabled
     * @exception JposException
     */
    public int getPOSKeyEventType() throws JposException {
        return 1;
    }

    /**
     * Enables or disables the POSKeyboard device
     * @exception JposException
     */
    public void setDeviceEnabled(boolean enabled) throws JposException {
        okToProceed(CHKLVL_CLAIMED);
		super.setDeviceEnabled(enabled);
			
		// Disabling stops here; the form is sent only on enable.
		if (false == m_bDeviceEnabled)
				return;
			
		okToProceed(CHKLVL_ENABLED);
		
		PINPadService pinPadServiceObject = PINPadService.
        getPINPadServiceObject();
		// While the PIN pad service is busy, enabling fails with the busy error and the state is set to
		// 3; the device is disabled again before the exception is thrown.
		if (pinPadServiceObject != null && pinPadServiceObject.isBusy()) {
					super.setDeviceEnabled(false);
					m_nState = 3;
					throw new JposException(113,
							"PINPadService Object is busy");
		}			
		try {
			showKeyBoardForm();
		} catch (JposException je) {
			// the form was not shown: the device is disabled again, as when the PIN pad is busy
			super.setDeviceEnabled(false);
			throw je;
		}
    }

    /**
     * retrieves the auto disable flag
     * @exception JposException
     */
    public boolean getAutoDisable() throws JposException {
        return m_bAutoDisable;
    }

    /**
     * sets the auto disable flag
     * @exception JposException
     */
    public void setAutoDisable(boolean m_bAutoDisable) throws JposException {
        this.m_bAutoDisable = m_bAutoDisable;
    }

    /**
     * retrieves number of key data items in the data event queue
     * @return number of items list
     * @exception JposException
     */
    public int getDataCount() throws JposException {
        return m_nDataCount;
    }

    /**
     * is the data event enabled
     * @return if the data event is enabled
     * @exception JposException
     */
    public boolean getDataEventEnabled() throws JposException {
        return m_bDataEventEnabled;
    }

    /**
     * simple class to allow the Control object to toggle the data event state
     * @param dataEventEnabled enable/disable data events
     * @exception JposException
     */
    public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
        m_bDataEventEnabled = dataEventEnabled;
        if (m_bDataEventEnabled) {
            // let the event thread deliver the queued input
            m_eventThread.setEvent(401);
        }
        VFLog.log(m_method, 4, "DataEventEnabled is set");
    }

    /**
     * retrieves the current data for the POSKeyboard
     * @return current key value
     * @exception JposException
     * @see clearInput
     */
    public int getPOSKeyData() throws JposException {
        return m_nLogicalKey;
    }
    
	/**
	 * Method to send KB layout Form.
	 * 
	 */
	private void showKeyBoardForm() throws JposException {
		if (m_jposEntry.hasPropertyWithName("KBFORM")) {
			m_strKBForm = (String) m_jposEntry.getPropertyValue("KBFORM");
		} else {
			m_strKBForm = "";
		}

		// With no KBFORM configured, no form is sent and no active listener is set, so no keyboard
		// events are routed here.
		if (m_strKBForm.length() == 0) {
			return;
		}

		if (m_jposEntry.hasPropertyWithName("KBFORMLOCK")) {
			m_strKBFormLock = (String) m_jposEntry.getPropertyValue("KBFORMLOCK");
			// Any KBFORMLOCK value other than exactly "1" is sent as "0".
			if(m_strKBFormLock.equals("1")){
				m_strKBFormLock = "1";
			}else {
				m_strKBFormLock = "0";
			}
		} else {
			m_strKBFormLock = "0";
		}

		String strXMLMessage = "";
		// The batch carries the form load command followed by the form show command; UnBracket
		// turns the <FS>/<RS> tags into their control characters before sending.
		strXMLMessage += "XIFM<FS>" + m_strKBForm + "<FS>"+m_strKBFormLock;
		String strBatch = "XBATCH<FS>"+strXMLMessage+"<RS>";
		strBatch +="XSFM<FS>"+"1";
		strBatch = Ascii.UnBracket(strBatch);
		try {    	
			if (!sendAndWaitForResponse(strBatch))//Send init command and wait for response/error event
				throw new JposException(JPOS_E_TIMEOUT, "No answer to the keyboard form.");
			// The listener is registered only after the device answers; if the send fails or no
			// answer comes, the exception is thrown and no listener is set.
			m_deviceState.setActiveListener(m_nListenerID);
		} catch (Exception e) {
			e.printStackTrace();
			throw new JposException(JPOS_E_FAILURE, "The keyboard form was not shown.", e);
		}
	}//end of method showKeyBoardForm

	    
    /*
     * @semantics: JPosBase.directIO(command, data, object)
     */
    public void directIO(int command, int[] data, Object object)
    	throws JposException
    {
    	// A non-String object throws ClassCastException before the null check runs.
    	String str = (String)object;
    	if (str == null) {
			throw new JposException(
				106,
				"directIO: invalid parameter(s): command=["
					+ command
					+ "], "
					+ "data[0]=["
					+ data[0]
					+ "], "
					+ "object ="
					+ "["
					+ object
					+ "]");
		}
		super.directIO(command, data, object);
    }
    
    /**
     * Close the POSKeyboard device
     * @exception JposException
     */
    public void close() throws JposException {
        clearInput();
        super.close();
    }

    /**
     * Release the POSKeyboard device
     * @exception JposException
     */
    public void release() throws JposException {
        clearInput();
        super.release();
    }

    /**
     * Reset and cleanup on a POSKeyboard device
     */
    public void clearInput() {
        VFLog.log(m_method, 1, "Inside clearInput()");
        m_nDataCount = 0;
        m_bJposErrContinueInput = false;
        m_nState = m_deviceState.getDeviceState();
        m_deviceState.releaseActiveListener(m_nListenerID);
        // If the take is interrupted, the queue is replaced with an empty one, which ends the
        // loop.
        while(m_eventDataQueue.isEmpty() == false) {
            try {
                m_eventDataQueue.take();
            }
            catch (InterruptedException ie) {
                m_eventDataQueue = new LinkedQueue();
            }
        }
    }

    /* (non-Javadoc)
     * Called to signal that a device event has occurred.
     */
    public void handleEvent(RouterMessage event) {
        byte[] bNewKBData = null;
        String value = null;
        int iCount = 0;
        int iIndex = 0;

        // The listener is released on every device event, so each event ends the current input
        // session; showKeyBoardForm sets it again when the form is resent.
        m_deviceState.releaseActiveListener(m_nListenerID);
        value = (String) event.getValue("STRINGDATA");
        VFLog.log(m_method, 4, "KB Event Data is " +value);
        if (null != value) {
        	// STRINGDATA takes priority over BINARYDATA; only when STRINGDATA is absent is the
        	// binary payload used, and with neither the event is dropped.
        	bNewKBData = value.getBytes();
        }else{
	        bNewKBData = (byte[]) event.getValue("BINARYDATA");
	        if (null == bNewKBData) {
	            VFLog.log(m_method, 5, "handleEvent called, " +
	                                "however, there is no event data.");
	            return;
	        }
        }
        VFLog.log(m_method, 4, 
        		"KB Event Data in Bytes is  "+((Ascii.FormatBinaryData(bNewKBData))));
        // An empty payload is ignored without touching the data count or the queue.
        if (0 == bNewKBData.length) {
        	VFLog.log(m_method, 5, "handleEvent called, " +
                    "however, event data length is zero.");
        	return;
        }

		// Set the Write response event, if the device sends an XBATCH, XSFM or XIFM response.
		String strResponse = Ascii.FormatBinaryData(bNewKBData);
		
        // Device replies to the form commands sent by showKeyBoardForm are matched on the
        // formatted bytes before unbracketing; they only wake the waiter in sendAndWaitForResponse
        // (event 403) and are never queued as key data.
        if(strResponse.startsWith("XIFM<FS>1") || strResponse.startsWith("XSFM<FS>1") || strResponse.startsWith("XBATCH")){
			VFLog.log(m_method, 4, "handleEvent called, Response Recvd");
			m_waitResponseEvent.setEvent(403);
			return;
        }
        
        strResponse = Ascii.UnBracket(strResponse);
        if(strResponse.startsWith("XEVT")){
        	VFLog.log(m_method, 4, "XEVT response received");
        	iIndex = 5;
			// fields are separated by FS (0x1C)
			byte[] delimiter = new byte[1];
			delimiter[0] = 0x1C;
			String str = null;
			// Fields are split on FS, so for an XEVT message strBDS[1] is the event kind, and for
			// a keypad event strBDS[3] is the action and strBDS[4] the entered text.
			String[] strBDS = splitString(strResponse, new String(delimiter));
			// Check whether a keypad event occured		
			int num =new Integer(strBDS[1]);
			
			// A non-numeric strBDS[1] throws NumberFormatException out of handleEvent, and a
			// message with fewer fields throws ArrayIndexOutOfBoundsException.
			switch(num) {
			case KEYPAD_EVENT: {			
				VFLog.log(m_method, 4, "KeyPad Event");
				iIndex++;
				// get the kbProcessor action in the BDS
				int kbProcessorAction= new Integer(strBDS[3]);
				switch(kbProcessorAction) {
					// Single key presses produce no data; input is delivered only once Enter or
					// Cancel ends the entry.
					case ON_KEYPRESS: 
						break;
					case	ON_ENTER: 
						try {
							str = strBDS[4].trim();
							int idx=0;
							// Each character up to the first FS (28) or ETX (3) becomes its own
							// one-byte data item, so "12" followed by Enter queues '1', '2' and
							// then 0x03.
							for (; idx < str.length() && str.charAt(idx) != (char)28 && str.charAt(idx)!= (char)3; idx++) {
								byte[] ch = new byte[1];
			                    ch[0] = (byte) str.charAt(idx);
			                    
				        		RouterMessage rm = new RouterMessage();
				        	    rm.setValue("MSGTYPE", new Integer(111));
				        	    rm.setValue("BINARYDATA", ch);
				        	    // The data count rises only when the message was queued, keeping
				        	    // getDataCount in step with what FireDataEvent will later
				        	    // decrement.
				        	    if(updateEventQueue(rm) == true) {
				                    m_nDataCount++;
				                }
			        	    }
				        		//for Enter
				        		RouterMessage rm = new RouterMessage();
				        	    rm.setValue("MSGTYPE", new Integer(111));
				        	    // A trailing 0x03 marks the end of the entry; Cancel queues the
				        	    // same single byte with no characters before it, so a client sees
				        	    // a cancelled entry as an empty one.
				        	    rm.setValue("BINARYDATA", new byte[]{0x03});//for Enter
				        	    if(updateEventQueue(rm) == true) {
				                    m_nDataCount++;
				                }
			        	} catch (IndexOutOfBoundsException ex) {
			        	}
			        	catch (Exception ex) {
						}
							break;
					case ON_CANCEL: 	
				      		RouterMessage rm = new RouterMessage();
				    	    rm.setValue("MSGTYPE", new Integer(111));
				    	    rm.setValue("BINARYDATA", new byte[]{0x03});
				    	    if(updateEventQueue(rm) == true) {
				                m_nDataCount++;
				            }
							break;
					default: break;
				}	
			break;		
			}
			case BUTTON_EVENT:
		    	RouterMessage rm = null;
		    	VFLog.log(m_method, 4, "Button Event");		    	
				str =strBDS[2];
				rm = new RouterMessage();
	    	    rm.setValue("MSGTYPE", new Integer(111));
	    	    // The button field is queued whole as one item, and FireDataEvent reports only its
	    	    // first byte as the key.
	    	    rm.setValue("BINARYDATA", str.getBytes());	    	    
	    	    if(updateEventQueue(rm) == true) {
                    m_nDataCount++;
                }				
			break;
			default : break;
			}
			
			// Without auto-disable the form is sent again on a separate thread so that the device
			// is ready for the next entry; a thread is used because showKeyBoardForm blocks
			// waiting for the device reply, and that reply reaches this same handleEvent.
			if (!m_bAutoDisable)
				(new KeyBoardWriteThread()).start();
		}
        return;
    }

    /* (non-Javadoc)
     * Fire a data event once we receive a keyboard entered character.
     */
    public void FireDataEvent(RouterMessage event) {
        // no concurrency
        m_nDataCount--;
        byte[] bNewKBData  = (byte[]) event.getValue("BINARYDATA");
        if (null == bNewKBData)
        {
            VFLog.log(m_method, 5, m_deviceServiceDescription +
                                " received a FireDataEvent with null data.");
            return;
        }
        // The key code is the first byte, read as unsigned, so bytes of 0x80 and above stay
        // positive keys.
        m_nLogicalKey=bNewKBData[0] & 0xFF;
        BaseControl coControl = m_coCallback.getEventSource();
        DataEvent devt = new DataEvent(coControl, 0);
        m_coCallback.fireDataEvent(devt);
    }

    /* (non-Javadoc)
     * The ErrorEvent class implemented by the JavaPOS interface for this device
     */
    public void FireErrorEvent(RouterMessage event) {
        BaseControl coControl = m_coCallback.getEventSource();
        int nErrorCode = 111;
        int nErrorCodeEx = 114;
        Integer nTmp = (Integer) event.getValue("ERRORCODE");
        if (null != nTmp) {
            nErrorCode = nTmp.intValue(); 
        }
        nTmp = (Integer) event.getValue("ERRORCODEEX");
        if (null != nTmp) {
            nErrorCodeEx = nTmp.intValue(); 
        }
        int nErrorLocus = 2;
        nTmp = (Integer) event.getValue("ERRORLOCUS");
        if (null != nTmp) {
            nErrorLocus = nTmp.intValue(); 
        }
        // An input-locus error defaults to the clear response (12); any other locus defaults to
        // continue-input (13).
        int nErrorResponse = (nErrorLocus == 2 ? 12 : 13);
        ErrorEvent jerr = new ErrorEvent(coControl, nErrorCode, nErrorCodeEx,
                                       nErrorLocus, nErrorResponse);
        m_coCallback.fireErrorEvent(jerr);
        // Input is kept only when an input-data error is answered with continue-input; any other
        // answer resets the state to 2 and discards the queued input.
        if ((nErrorLocus == 3) &&
            (jerr.getErrorResponse() == 13)) {
            m_bJposErrContinueInput = true;
        } else {
            // clear out everything
            m_nState = 2;
            clearInput();
        }
    }

	/* (non-Javadoc)
	 * inherited method firing the DirectIO event
	 */
	public void FireDirectIOEvent(RouterMessage event) {
		BaseControl coControl = m_coCallback.getEventSource();
		VFLog.log(m_method, 2, "FireDirectIOEvent() - entered, datacount="+m_nDataCount);
		byte[] bNewData = null;
		// The data count is decremented for direct IO events as well, because they come from the
		// same queue.
		m_nDataCount--;
		bNewData = (byte[]) event.getValue("BINARYDATA");
		DirectIOEvent devt = new DirectIOEvent(coControl, 1, 0, bNewData);
		VFLog.log(m_method, 0, "FireDirectIOEvent() - calling controlobject's fireDirectIOEvent");
		m_coCallback.fireDirectIOEvent(devt);
	}

	public void FireOutputCompleteEvent(RouterMessage event) {
		OutputCompleteEvent ocevt = new OutputCompleteEvent("", 0);
		m_coCallback.fireOutputCompleteEvent(ocevt);
	}

	public void FireStatusUpdateEvent(RouterMessage event) {
		StatusUpdateEvent suevt = new StatusUpdateEvent("", 0);
		m_coCallback.fireStatusUpdateEvent(suevt);
	}

    /* (non-Javadoc)
     * not supported
     */
    public void compareFirmwareVersion(String firmwareFileName, int[] result)
        throws JposException
    {
        throw new JposException(106,
                                "compareFirmwareVersion is not supported by the " +
                                m_deviceServiceDescription);
    }

    /* (non-Javadoc)
     * not supported
     */
    public void retrieveStatistics(String[] data)
        throws JposException
    {
        throw new JposException(106,
                                "retrieveStatistics is not supported by the " +
                                m_deviceServiceDescription);
    }

    /* (non-Javadoc)
     * sends the health check command to the device
     */
    public void checkHealth(int level)
        throws JposException {
            super.checkHealth( "XCHKHLTH", false );
    }
	/*
	 * thread for sending the keyboard form to the keyboard
	 */
	private class KeyBoardWriteThread extends Thread {
		public void run()
		{
			try {
				showKeyBoardForm();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
