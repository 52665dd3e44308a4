package com.solralio.javapos.services.pp101a;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;
import com.solralio.util.KeyMapTable;

import java.text.DecimalFormat;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.POSKeyboardService16;

public class POSKeyboardService extends DeviceService implements POSKeyboardService16, DeviceEventHandler 
{
	// member variables	
	
	/**
	 * AutoDisable option; stored and reported, but not acted on by this service
	 */
	private boolean m_bAutoDisable = false;
	
	/**
	 * the key returned from DataEvent for OMNI7000 keyboard I/O
	 */
	private int m_nLogicalKey = 0;

	/**
	 * the number of stored data events
	 */
	private int m_nDataCount = 0;
	
    /** key region */
    private int m_nKeyRegion = 2;
    
    /** input line */
    private int m_nInputLine = 1;
    
    /** input timeout */
    private int m_nTimeout = 999;
    
    /** number of maximum characters to input */
    private int m_nMaxChars = 16;

    /** input type */
    private int m_nInputType = 1;
    
    /** input justification */
    private int m_nInputJustification = 1;
    
	/** 
	 * keyboard map table
	 */
	private KeyMapTable m_keymapTable = new KeyMapTable();
	
	/**
	 * Constructor
	 */
	public POSKeyboardService() 
	{
		// set private variables
		m_method = "POSKB_SO";
		// Listener number 2 is the slot this service claims and releases on the shared device
		// state.
		m_nListenerID = 2;
		m_deviceServiceDescription = "com.solralio.javapos.services.omni7k.POSKeyboardService";
		m_physicalDeviceDescription = "SolraLio OMNI7000 multipayment device.";
		m_physicalDeviceName = "OMNI7K";
		m_deviceServiceVersion = 1006000;
		m_eventHandler = this;
		
		VFLog.log(m_method, 4, "Opening service object - " + m_deviceServiceDescription);
   	}
	
	/**
     * Returns the power reporting capability of the Service (PWR_REPORT_NONE in this case)
     * @return 0, means PWR_REPORT_NONE
     */
    public int getCapPowerReporting() throws JposException 
    {
    	return JposConst.JPOS_PR_NONE;
    }
    
    /**
     * Returns the current power state (all OMNI7000 devices are PWR_UNKNOWN)
     * @return the current power state (PWR_UNKNOWN)
     */
    public int getPowerState() throws JposException 
    {
    	return JposConst.JPOS_PS_UNKNOWN;
    }
    
    /**
     * Gets the device power notification (not supported)
     * @return the device power notification
     */
    public int getPowerNotify() throws JposException
    {
    	return JposConst.JPOS_PN_DISABLED;
    }
    
    /**
	 * Sets the device power notification - not supported
	 * @param powerNotify - not supported
	 */ 
    public void setPowerNotify(int powerNotify) throws JposException
    {
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "setPowerNotify is not supported by the " + m_deviceServiceDescription);
    }
    
    /**
     * Returns the key up capability (not supported)
     * @return - the key up capability (FALSE)
     */
    public boolean getCapKeyUp() throws JposException
    {
    	return false;
    }
    
    /**
     * gets the event types that the device supports
     * @return the event types (key down only)
     */
    public int getEventTypes() throws JposException
    {
    	// Reports key-down events only, which agrees with getCapKeyUp returning false.
    	return 1;
    }
    
    /**
     * sets the enabled event types
     * @param eventTypes - event types
     * @throws JposException - not supported
     */
    public void setEventTypes(int eventTypes) throws JposException
    {
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "setEventTypes is not supported by " + m_deviceServiceDescription);
    }
    
    /**
     * gets the type of the last key event
     * @return the key event type (key down)
     */
    public int getPOSKeyEventType() throws JposException
    {
    	return 1;
    }
    
    /**
	 * Enables or disables the keyboard device
	 * @param bDeviceEnabled - device enabled or disabled
	 */
	public void setDeviceEnabled(boolean bDeviceEnabled) throws JposException
	{
		super.setDeviceEnabled(bDeviceEnabled);
		
		// if the device is disabled, return right away
		if (!m_bDeviceEnabled)
	    { 
    		// device disabled
    		return;
	    }
		
		// check state and initiate informed consent 
		this.okToProceed(CHKLVL_ENABLED);
		// The input request goes out only after the enabled-state check passes; a disabled device
		// returns earlier and sends nothing.
		requestKeyboardInput();
	}
	
	/**
	 * AutoDisable is independent from DataEventEnabled
	 * setting it true does not disable the device after data event
	 * @return the current auto disable option
	 */
	public boolean getAutoDisable() throws JposException
	{
		return m_bAutoDisable;
	}
	
	/**
	 * AutoDisable is independent from DataEventEnabled
	 * setting it true does not disable the device after data event
	 * @param autoDisable - set the auto disable option
	 */
	public void setAutoDisable(boolean autoDisable) throws JposException
	{
		m_bAutoDisable = autoDisable;
	}
	
	/**
     * Returns the current number of buffered data items
     * @return the current number of buffered data items
     * @throws JposException upon failure
     */
    public int getDataCount() throws JposException
    {
    	return m_nDataCount;
    }
    
    /**
	 * returns the current option descriptor for data events
	 * @return the option descriptor
	 */
	public boolean getDataEventEnabled() throws JposException
	{
		return m_bDataEventEnabled;
	}
	
	/**
	 * sets the option descriptor for data events
	 * @param bDataEventEnabled - set the data event listener option
	 */
	public void setDataEventEnabled(boolean bDataEventEnabled) throws JposException
	{
		m_bDataEventEnabled = bDataEventEnabled;
				
		// prime the pump by sending one event
		if (m_bDataEventEnabled == true) {
			// Only the transition to enabled posts event 401, so queued data starts flowing
			// without waiting for new keys; disabling posts nothing.
			m_eventThread.setEvent(401);
		}
		VFLog.log(m_method, 4, "DataEventEnabled is set");
	}
	
	/**
	 * return the last key pressed for the POSKeyboard
	 * @return the last keypressed
	 */
	public int getPOSKeyData() throws JposException
	{
		return m_nLogicalKey;
	}
	
	/**
	 * directIO method
	 * @param command - the command ID
	 * @param data - input and output data
	 * @param obj - Object based input and output data
	 * @throws JposException
	 */
	public void directIO(int command, int[] data, Object obj) throws JposException 
	{
		// Out-of-range values and unknown command numbers are ignored silently, leaving the
		// previous setting; data must hold at least one element.
		switch (command) {
	    // input type, it has to be between 0 and 3
		case 1:
			if (data[0] >= 0 && data[0] <= 3) 
			{
				m_nInputType = data[0];
			}
		    break;

		// input region, it has to be 0, 1, or 2
		case 2:
			if (data[0] >= 0 && data[0] <= 2) 
			{
				m_nKeyRegion = data[0];
			}
			break;

		// maximum number of characters, has to be between 1 and 32
		case 3:
			if (data[0] >= 1 && data[0] <= 32) 
			{
				m_nMaxChars = data[0];
			}
			break;

		// timeout, has to be between 0 and 255
		case 4:
			if (data[0] >= 0 && data[0] <= 255) 
			{
				m_nTimeout = data[0]; 
			}
			break;

		default:
			break;
		} // switch
	}

	/**
	 * Closes the service object
	 */
	public void close() throws JposException
	{
		// Pending input is dropped first so no queued key events remain once the base close runs.
		clearInput();
		super.close();
	}

	/**
	 * Releases the resources used by the device
	 * @throws JposException
	 */
	public void release() throws JposException
	{
		// Same ordering as close: buffered input and the listener slot are released before the
		// base release.
		clearInput();
		super.release();
	}
	
	/**
	 * common code of a clear input request
	 */
	public void clearInput()
	{
		VFLog.log(m_method, 1, "Inside clearInput()");
		
		// clear the event data count
		m_nDataCount = 0;
		
		// clear the JposErrorContinueInput boolean
		m_bJposErrContinueInput = false;
		
		// reset the device state and release the active listener
		m_nState = m_deviceState.getDeviceState();
		// The state is refreshed from the shared device state before this service gives up its
		// listener slot.
		m_deviceState.releaseActiveListener(m_nListenerID);

		// clear the event queue
		while (!m_eventDataQueue.isEmpty()) 
		{
			try 
			{
				// If a take is interrupted, the queue is replaced by an empty one, which ends the
				// loop.
				m_eventDataQueue.take();
			} catch (InterruptedException e) 
			{
				m_eventDataQueue = new LinkedQueue();
			}
		}
	}
	
	/**
     * takes the POSKeyboard settings and builds an input keyboard command string and sends it to the device
     */
    private void requestKeyboardInput() throws JposException
    {
    	// creates and sets up the input keyboard command to send
		String strKBEventMsg = "";
		Integer keybdCmdEvent = null;

		// key region 1: input type, timeout and maximum number of characters
		if (1 == m_nKeyRegion) 
		{
			// Region 1 command layout: the prefix, one input-type digit, a three-digit timeout,
			// then a two-digit count; type 2, timeout 30 and 8 chars gives Z50203008.
			String strCmd = "Z50";
			keybdCmdEvent = new Integer(m_nInputType);
			strCmd += keybdCmdEvent.toString();
			
			// The three-digit pattern fits the 0-255 range enforced by directIO and also the
			// initial 999.
			DecimalFormat fmtSep = new DecimalFormat("000");
			strCmd += fmtSep.format(m_nTimeout);
			fmtSep.applyPattern("00");
			strCmd += fmtSep.format(m_nMaxChars);
			
			strKBEventMsg = strCmd;
		} 
		
		// key region 0: timeout only
		else if (0 == m_nKeyRegion) 
		{
			// Region 0 sends only the prefix and a three-digit timeout; the default 999 gives
			// Z42999.
			String strCmd = "Z42";
			DecimalFormat fmtSep = new DecimalFormat("000");
			strCmd += fmtSep.format(m_nTimeout);
			strKBEventMsg = strCmd;
		}
        
        // key region 2 sends no input request to the device
		if (m_nKeyRegion != 2) 
		{
			try 
			{
				sendDeviceCommand(strKBEventMsg);
				// The listener is registered only after the command was sent without an exception.
				m_deviceState.setActiveListener(m_nListenerID);
			} catch (Exception jpe) 
			{
				JposException je = new JposException(JposConst.JPOS_E_FAILURE,
						"An exception occured while attempting to communicate with device.", jpe);
				throw je;
			}
		} // if (m_nKeyRegion != 2)
    } // requestKeyboardInput
	
    /***************************************************************/
	/**
     * Interface method which is called from the event thread
     * to handle an event.
     *
     * handleEvent()
     *
     * @param msg the message to handle 
     */
    public void handleEvent(RouterMessage msg) 
    {
		byte[] strData = null;
		int nDatalen = 0;
		int nIndex = 0;

		// the input request has been answered, release the active listener
		m_deviceState.releaseActiveListener(m_nListenerID);
		
		// get data and come up with data length
		String csData = (String)msg.getValue("STRINGDATA");
		// String replies are converted with the platform default encoding; only when no string is
		// present is the raw byte payload used.
		if (null != csData) {
			strData = csData.getBytes();
		} else {
			strData = (byte[])msg.getValue("BINARYDATA");
			if (null == strData)
			{
	     		VFLog.log(m_method, 5, "handleEvent called, however, there is no event data.");
	     		return;
			}
		}
		nDatalen = strData.length;
		
		/**
		 * In key region 1, a terminating event (0x03) is appended
		 * unless the first byte of the data is 0x04.
		 */
		int nEventCount = nDatalen;
		// The extra slot exists only in key region 1 and only when the reply does not begin with
		// 0x04; for a three-byte reply that gives four events, the last carrying 0x03 as a
		// terminator.
		if (1 == m_nKeyRegion && 4 != strData[0])
		{
			nEventCount++;
		}
			
		for (int i=0; i < nEventCount; i++) {
			RouterMessage evMsg = new RouterMessage();
    		evMsg.setValue("MSGTYPE", new Integer(111));
			// The index equals the data length only on the appended terminator pass, so the real
			// bytes are all consumed before the 0x03 event is built.
			if (i == nDatalen) {
				strData = new byte[1];
				strData[0] = 3;
				evMsg.setValue("BINARYDATA", strData);
			} else {
	    		// Bytes the key map does not know come back as -1 and are passed through
	    		// unchanged, so every received byte produces exactly one data event.
	    		int nKeyEvent = m_keymapTable.mapKey(strData[nIndex]);
		        if (-1 != nKeyEvent) {
		        	byte[] responseData = new byte[1];
		        	responseData[0] = (byte)nKeyEvent;
		        	evMsg.setValue("BINARYDATA", responseData);
		        }
                else {
                	byte[] responseData = new byte[1];
		        	responseData[0] = (byte)strData[nIndex];
                	evMsg.setValue("BINARYDATA", responseData);
                }
                nIndex++;
			} // if (i == nDatalen) 
    		
    		// queue a POSKeyboard data event
        	if (true == updateEventQueue(evMsg)) {
				++m_nDataCount;
        	}
		} // for (int i=0; i < nEventCount; i++)
	} // handleEvent
    
    /***************************************************************/
	/****                    EVENT FIRING                         ****/ 
	/***************************************************************/
    /** 
     * Fires a Data event by using the event handler. This method is called
     * from the event thread to fire the DataEvent.
     * 
     * @param msg
     */
    public void FireDataEvent( RouterMessage msg ) 
    {
    	// The count drops before the null-data check, so a message without data still uses up one
    	// buffered item.
    	m_nDataCount--;
    	byte[] strData = (byte[])msg.getValue("BINARYDATA");
    	if (null == strData) {
    		VFLog.log(m_method, 5, m_deviceServiceDescription + " received a FireDataEvent" + " with null data.");
    		return;
    	}
    	// Get the char value from byte
    	m_nLogicalKey = strData[0] & 0xFF;

    	BaseControl source = m_coCallback.getEventSource();
	    DataEvent dEvent = new DataEvent(source, 0);
	    m_coCallback.fireDataEvent(dEvent);
    }
    
    /**
     * Handles an Error event request by using the event handler.
     * 
     * The FireErrorEvent method is called from the event thread to fire an
     * ErrorEvent through the Jpos event firing method of the callback object.
     *
     * @param msg the message to handle
     * 
     */
    public void FireErrorEvent( RouterMessage msg ) 
    {
    	BaseControl source = m_coCallback.getEventSource();

		// get the values from the routermessage
	    // if no values in the routermessage, use some default values
		Integer errCode = (Integer)msg.getValue("ERRORCODE");
    	int nError = (null != errCode) ?  errCode.intValue() : JposConst.JPOS_E_FAILURE;
		
		Integer errCodeEx = (Integer)msg.getValue("ERRORCODEEX");
    	// Defaults apply per field, so a message missing only some values still yields a complete
    	// error event.
    	int nErrorEx = (null != errCodeEx) ? errCodeEx.intValue() : 114;
		
		Integer errLocus = (Integer)msg.getValue("ERRORLOCUS");
    	int nErrorLocus = (null != errLocus) ? errLocus.intValue() : JposConst.JPOS_EL_INPUT;
		
		// input errors default to clear, all others to continue input
		int nResponse;
		// The default response depends only on the locus; the application may change it on the
		// event before it returns.
		if (JposConst.JPOS_EL_INPUT == nErrorLocus) {
			nResponse = JposConst.JPOS_ER_CLEAR;
		} else {
			nResponse = JposConst.JPOS_ER_CONTINUEINPUT;
		}
		
    	ErrorEvent event = new ErrorEvent(source, nError, nErrorEx,	nErrorLocus, nResponse); 
	    m_coCallback.fireErrorEvent(event);
	    	
		// Input is kept only when the locus is input data and the application picked continue;
		// every other outcome resets to idle and discards queued input.
		if (JposConst.JPOS_EL_INPUT_DATA == nErrorLocus && JposConst.JPOS_ER_CONTINUEINPUT == event.getErrorResponse()) 
	    {
	    	// stay, and wait for the next key input
	    	m_bJposErrContinueInput = true;
	    } 
	    else 
	    {
		    //clear, and reset m_nState
		    // m_eventDataQueue is also cleared
		    m_nState = JposConst.JPOS_S_IDLE;
		    clearInput();
	    }
    }
    
    /** 
     * Fires a DirectIO event by using the event handler. This method is called
     * from the event thread to fire the DirectIOEvent
     * 
     * @param msg
     */
    public void FireDirectIOEvent( RouterMessage msg )
    {
    	DirectIOEvent event = new DirectIOEvent("",0,0,"");
    	m_coCallback.fireDirectIOEvent(event);
    }
    
    /** 
     * Fires a OutputCompleteEvent event by using the event handler. This method is called
     * from the event thread to fire the OutputCompleteEvent
     * 
     * @param msg
     */
    public void FireOutputCompleteEvent( RouterMessage msg )
    {
    	OutputCompleteEvent event = new OutputCompleteEvent("",0);
    	m_coCallback.fireOutputCompleteEvent(event);
    }
    
    /** 
     * Fires a StatusUpdateEvent event by using the event handler. This method is called
     * from the event thread to fire the StatusUpdateEvent
     * 
     * @param msg
     */
    public void FireStatusUpdateEvent( RouterMessage msg )
    {
    	StatusUpdateEvent event = new StatusUpdateEvent("",0);
    	m_coCallback.fireStatusUpdateEvent(event);
    }
    
}
