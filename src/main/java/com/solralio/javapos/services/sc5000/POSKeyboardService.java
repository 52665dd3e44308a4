package com.solralio.javapos.services.sc5000;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.Version;
import com.solralio.javapos.admin.PropertiesAdmin;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.javapos.services.pp1000.PINPadService;
import com.solralio.router.RouterMessage;
import com.solralio.util.Ascii;
import com.solralio.util.KeyMapTable;

import java.text.DecimalFormat;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.POSKeyboardService111;

/** POSKeyboardService returns the scan code for key presses from one of several
	* keypads attached to the device.  This class derives from
	* {@link DeviceService}, which provides general service methods, and
	* implements {@link POSKeyboardService111} to support JavaPOS keyboard
	* operations. 
	*/
public class POSKeyboardService extends DeviceService implements POSKeyboardService111, DeviceEventHandler
{	

	private int m_nLogicalKey   = 0;
	private int m_nKeyRegion    = 2;
	private int m_nInputLine    = 1;
	private int m_nTimeout      = 999;
	private int m_nMaxChars     = 16;
	private int m_nInputType    = 1;
	private int m_nInputJustification = 1;
	private KeyMapTable m_keymapTable = new KeyMapTable();

	private String m_strKBForm;       // region containing the keyboard input
	private String m_strKBFormLock;   // region to lock when keyboard input get focus
	private boolean m_bDeviceMxSeries; // the device type: VX or MX

	private static final int BUTTON_EVENT = 2;
	private static final int KEYPAD_EVENT = 0;
    private static final int ON_KEYPRESS = 1;
    private static final int ON_ENTER  = 2;
    private static final int ON_CANCEL = 3;

	/**
	 * Constructor method for an instance of the POSKeyboardService class. Fills
	 * in properties specific to this device service and well as a reference to
	 * itself in order to set up correct callbacks.
	 * @see DeviceService
	 */
	public POSKeyboardService()
	{
		m_method                     = "POSKB_SO";
		m_nListenerID                = POSKeyboardService.BUTTON_EVENT;
		m_deviceServiceDescription   = "com.solralio.javapos.services.sc5000.POSKeyboardService";
		m_physicalDeviceDescription  = "SolraLio sc5000 device.";
		m_physicalDeviceName         = "sc5000";
		m_deviceServiceVersion       = 1011000;
		m_eventHandler = this;
		VFLog.log(m_method, 4,
			"JavaPOS driver version: " + Version.getVersionString()+ 
			" - Opening service object - " + m_deviceServiceDescription);
	}

	/** Opens a POSKeyboardService device by performing proper checking prior to
	 * opening the device.
	 * @throws JposException in the case of invalid argument, illegal state, or
	 * failure to create the proper condition for device usage.
	 * @see #POSKeyboardService()
	 */
	public void open (String logicalDeviceName, EventCallbacks callbacks) throws JposException
	{
		// The serviceType entry is added when it is missing and also overwritten whenever it holds
		// one or more characters, so only an existing empty value is left as it is.
		if(!m_jposEntry.hasPropertyWithName("serviceType") 
			|| ((String)m_jposEntry.getPropertyValue("serviceType")).length() >= 1){
			m_jposEntry.addProperty("serviceType", PropertiesAdmin.KEYBOARDSERVICE);
		}
		super.open(logicalDeviceName,callbacks);

		// The key map is loaded only after super.open succeeds; without a KEYMAPPROPS entry the
		// table stays empty and mapKey is relied on to return -1 so raw bytes pass through.
		if (m_jposEntry.hasPropertyWithName("KEYMAPPROPS"))
		{
			String propertyName = (String)m_jposEntry.getPropertyValue("KEYMAPPROPS");
			m_keymapTable.load(propertyName);
		}
	}

	/*
	** POSKeyboard exposed properties
	*/

	/** JPOS method not supported by POSKeyboardService
	 * @throws JposException
	 */
	public int getCapPowerReporting() throws JposException
	{
		return 0;
	}

	/** JPOS method not supported by POSKeyboardService
	 * @throws JposException
	 */
	public int getPowerState() throws JposException
	{
		return 2000;
	}

	/**
	 * PowerNotify property can't be set for this device.
	 * @return PowerNotify property
	 * @throws JposException
	 */
	public int getPowerNotify() throws JposException
	{
		return 0; 
	}
	
	/**
	 * PowerNotify property can't be set to enable for this device.
	 * @param powerNotify PowerNotify property
	 * @throws JposException
	 */
	public void setPowerNotify(int powerNotify) throws JposException
	{
		throw new JposException(106,
			"setPowerNotify is not supported by the "+ m_deviceServiceDescription );
	}

	// JPOS Method not supported by POSKeyboardService
	public boolean getCapKeyUp() throws JposException
	{
		return false;
	}

	/* 
	 * @see jpos.services.POSKeyboardService13#getEventTypes()
	 */
	public int getEventTypes() throws JposException
	{
		return 1 ;
	}

	/* 
	 * @see jpos.services.EventSourceService12#setEventTypes(int)
	 */
	public void setEventTypes(int eventTypes) throws JposException {
		throw new JposException(106,
			"setEventTypes is not supported by " + m_deviceServiceDescription );
	}
	
	/* 
	 * @see jpos.services.POSKeyboardService12#getPOSKeyEventType()
	 */
	public int getPOSKeyEventType() throws JposException {
		return 	1 ;
	}

	/**
	 * Enabling the device requests keyboard input, unless the PIN pad
	 * service is busy.
	 * @see DeviceService#setDeviceEnabled(boolean)
	 */
	public void setDeviceEnabled(boolean bDeviceEnabled) throws JposException
	{
		super.setDeviceEnabled(bDeviceEnabled);
		// Disabling stops here, so no input request is sent; enabling still has to pass
		// okToProceed before the PIN pad check.
		if(!m_bDeviceEnabled) return;
		okToProceed(CHKLVL_ENABLED);
		PINPadService pinPadServiceObject = PINPadService.getPINPadServiceObject();
		if ( null != pinPadServiceObject )
		{
			// Both services drive the same keypad, so while the PIN pad is busy this request is
			// refused with state 3 rather than sent over it.
			if ( pinPadServiceObject.isBusy())
			{
				m_nState = 3;
				throw new JposException(3, "PINPadService Object is busy");
			}
		}
		requestKeyboardInput();
	}

	/**
	 * @return AutoDisable property
	 * @throws JposException
	 */
	public boolean getAutoDisable() throws JposException
	{
		return m_bAutoDisable;
	}

	public void setAutoDisable(boolean bAutoDisable) throws JposException
	{
		m_bAutoDisable = bAutoDisable;
	}

	/**
	 * DataCount returns the number of queued scan codes.
	 * @see #getPOSKeyData
	 * @return DataCount property
	 * @throws JposException
	 */
	public int getDataCount() throws JposException
	{
		return m_nDataCount;
	}

	/**
	 * @return DataEventEnabled property
	 * @throws JposException
	 */
	public boolean getDataEventEnabled() throws JposException
	{
		return m_bDataEventEnabled;
	}

	/** When DataEventEnabled is set to true, any queued data will generate
	 * a DataEvent.
	 * @param bDataEventEnabled When set to true, any queued data will generate
	 * a DataEvent.
	 * @throws JposException
	 */
	public void setDataEventEnabled(boolean bDataEventEnabled) throws JposException
	{
		m_bDataEventEnabled = bDataEventEnabled;
		if (m_bDataEventEnabled)
		{
			m_eventThread.setEvent(401);
		}
		VFLog.log(m_method, 4, "DataEventEnabled is set");
	}

	/** When a scan code is available, this property will return the scan code
	 * associated with that key.  Call this method in response to a DataEvent.
	 * @see #getDataCount
     * @return the posKeyData code for the key pressed
     * @throws JposException
	 */
	public int getPOSKeyData() throws JposException
	{
		return m_nLogicalKey;
	}

	/*
	** JavaPOS specific helper functions
	*/

	// POSKeyboardService-specific functions

	private void requestKeyboardInput() throws JposException
	{
		String strPromptInputData = ""; // string to be sent to device
		// Region 1 builds "Z50" + input type + three-digit timeout + two-digit max chars, e.g.
		// type 1, timeout 999, max 16 gives "Z50199916".
		if (1 == m_nKeyRegion)
		{
				// function key constant
			String strPromptInput = "Z50";
			// supplementary format
			Integer nInputType = new Integer(m_nInputType);
			strPromptInput += nInputType.toString();
			// trailer
			DecimalFormat decForm = new DecimalFormat("000");
			strPromptInput += decForm.format(m_nTimeout);
			// set format
			decForm.applyPattern("00");
			strPromptInput += decForm.format(m_nMaxChars);
			// assign as data to be sent
			strPromptInputData = strPromptInput;
		}
		else if (0 == m_nKeyRegion)
		{
			// function key constant
			String strPromptInput = "Z42";
			// trailer
			DecimalFormat decForm = new DecimalFormat("000");
			strPromptInput += decForm.format(m_nTimeout);
			// assign as data to be sent
			strPromptInputData = strPromptInput;
		}
		// Once the keypad configuration has been assembled
		// and request for keyboard input has been received, then
		// this command will be executed
		if (m_nKeyRegion != 2)
		{
			try {
				sendDeviceCommand(strPromptInputData);
				// The listener is claimed only after the command is sent, so a failed send leaves
				// no listener held.
				m_deviceState.setActiveListener(m_nListenerID);
			}
			catch (JposException e) {
				// JposExceptions are rethrown as they are so their codes survive; any other
				// failure is wrapped as code 111.
				throw e;
            }catch(Exception e){
                throw new JposException(111, 
                    "An exception occured while attempting to communicate with device.", e);
			}
		}
	}

	public void directIO(int command, int[] pData, Object pString) throws JposException
	{
		// Values outside a command's range are dropped silently with no error, and unknown
		// commands are ignored; pData must hold at least one element. The timeout upper bound of
		// 255 keeps the value within the three-digit field. New values are used on the next
		// enable.
		switch (command)
		{
			case 1:
				if (pData[0] < 0 || pData[0] > 3) break;
				m_nInputType   = pData[0];
				break;
			case 2:
				if (pData[0] < 0 || pData[0] > 2) break;
				m_nKeyRegion = pData[0];
				break;
			case 3:
				if (pData[0] < 1 || pData[0] > 32) break;
				m_nMaxChars  = pData[0];
				break;
			case 4:
				if (pData[0] < 0 || pData[0] > 255) break;
				m_nTimeout   = pData[0];
				break;
		}
	}

	//Override DeviceService.close() 
	public void close() throws JposException
	{
		// Queued keys and the listener are released before the base class closes or releases the
		// device.
		clearInput();
		super.close();
	}

	//Override DeviceService.release()
	public void release() throws JposException
	{
		clearInput();
		super.release();
	}
	
	@Override
    public void clearInput()
	{
		VFLog.log(m_method, 1, "Inside clearInput()");
        //free resources that were tied up while reading keys
        m_nDataCount=0;
        // Clearing also drops any continue-input state left behind by an error event.
        m_bJposErrContinueInput = false;
		m_nState = m_deviceState.getDeviceState();
		m_deviceState.releaseActiveListener(m_nListenerID);
		while(false == m_eventDataQueue.isEmpty()){
			try{
				m_eventDataQueue.take();
			}
			catch(InterruptedException e){
				//Shouldn't get here
				m_eventDataQueue = new LinkedQueue();
			}
		}
	}
/*************************************************
*       Event Interface Methods
*************************************************/
	/**
	 * Method to catch DeviceEvent Messages from the Device.
	 * Implements the {@link DeviceEventHandler} interface.
	 * @param event the event to be processed
	 */
	public void handleEvent(RouterMessage event)
	{
		byte [] binaryKBData = null;
		int nKBDataLength =0;
		int nKeyCount = 0;
		int i=0;
		// The listener is let go as soon as a response arrives, because each input request yields
		// one reply.
		m_deviceState.releaseActiveListener(m_nListenerID);
		
		String stringData = (String) event.getValue("STRINGDATA");
		VFLog.log(m_method, 4, "KB Event Data is " + stringData );
		if ( null != stringData )
		{
			// String data is preferred over BINARYDATA when both are present; the bytes come from
			// the platform default charset.
			binaryKBData = stringData.getBytes();
		}
		else
		{
			binaryKBData = (byte []) event.getValue("BINARYDATA");
			if ( null == binaryKBData )   //if stringData is null, this shouldn't be
			{
				VFLog.log(m_method, 5, "handleEvent called, however, there is no event data.");
				return;
			}
		}

		VFLog.log(m_method, 4, 
			"KB Event Data in Bytes is  " + Ascii.FormatBinaryData(binaryKBData));
		nKBDataLength = binaryKBData.length;

		if ( 0 == nKBDataLength )
		{
			VFLog.log(m_method, 5, "handleEvent called, however, event data length is zero.");
			return;
		}
		// One queued event is made per byte; in region 1 an extra 0x03 end key is added unless the
		// data starts with 0x04, e.g. 3 keys in give 4 events.
		nKeyCount = nKBDataLength;
		if ( m_nKeyRegion == 1
				&& 4 != binaryKBData[0] )
		{
			// On the main keys, an extra 0x03 key follows the entered keys
			// unless the data starts with 0x04.
			nKeyCount += 1;
		}

		for ( i = 0; i < nKeyCount; i++)
		{
			RouterMessage keyEvent = new RouterMessage();
			keyEvent.setValue("MSGTYPE", new Integer
				(111));

			byte bKBData;
			// Index nKBDataLength can only be reached by the extra slot, so that slot gets the
			// 0x03 end key.
			if ( i != nKBDataLength )
			{
				// in case there is a mapping for this keypress
				int keyPressData = m_keymapTable.mapKey( binaryKBData[i] );
				// A -1 from the key map means there is no mapping, so the raw byte is used; mapped
				// values are cut down to a byte.
				if ( -1 != keyPressData )
				{
					bKBData =(byte) keyPressData;
					keyEvent.setValue("BINARYDATA",new byte[]{bKBData});
				}
				else
				{
					bKBData = binaryKBData[i];
					keyEvent.setValue("BINARYDATA",new byte[]{bKBData});
				}
			}
            else  // the appended end-of-input key
            {
                bKBData = 0x03;
                keyEvent.setValue("BINARYDATA",new byte[]{bKBData});
            }

			// update keyboard event queue
			if ( true == this.updateEventQueue(keyEvent))
			{
				// DataCount rises only for events the queue accepts, and FireDataEvent lowers it
				// for each one fired.
				m_nDataCount++;
			}
		}
	}

	public void FireDataEvent(RouterMessage event)
	{
		// The count drops before the null check, so an event with no data still uses up one count.
		m_nDataCount--;
		byte [] logicalKey = (byte []) event.getValue("BINARYDATA");
		
		if ( null == logicalKey )
        {
            VFLog.log(m_method, 5, m_deviceServiceDescription + " received a FireDataEvent with null data.");
            return;
        }
        // The byte is read as unsigned, so key codes 0x80 and above stay positive in
        // POSKeyData.
        m_nLogicalKey = logicalKey[0] & 0xFF;
        
		BaseControl posKeyboard = m_coCallback.getEventSource();
		DataEvent     dataEvent     = new DataEvent(posKeyboard, 0 );
		m_coCallback.fireDataEvent(dataEvent);

	}

	public void FireErrorEvent(RouterMessage event)
	{

		BaseControl posKeyboard = m_coCallback.getEventSource();
		int nJposErrorCode = 111;
		Integer nErrorValueObject =
			(Integer) event.getValue("ERRORCODE");
		if ( null != nErrorValueObject)
		{
			nJposErrorCode = nErrorValueObject.intValue();
		}
		int nJposExtendedErrorCode = 114;
		nErrorValueObject =	(Integer) event.getValue("ERRORCODEEX");
		if ( null != nErrorValueObject )
		{
			nJposExtendedErrorCode = nErrorValueObject.intValue();
		}
		int nJposErrorLocus = 2;
		nErrorValueObject =	(Integer) event.getValue("ERRORLOCUS");
		if ( null != nErrorValueObject )
		{
			nJposErrorLocus = nErrorValueObject.intValue();
		}
		int nJposErrorResponse;
		// Locus 2 gets response 12 and any other locus gets 13; the listener may change the
		// response before it is read back below.
		if (nJposErrorLocus == 2)
			nJposErrorResponse = 12;
		else
			nJposErrorResponse = 13;
		ErrorEvent e = new ErrorEvent(posKeyboard, nJposErrorCode, nJposExtendedErrorCode, nJposErrorLocus, nJposErrorResponse);
		m_coCallback.fireErrorEvent(e);

		// Input only continues when the locus is 3 and the response is still 13 after the
		// callback; otherwise state is set to 2 and all input is cleared.
		if ((nJposErrorLocus == 3) &&
				(e.getErrorResponse() == 13))
		{
			m_bJposErrContinueInput = true;
		}
		else
		{
			m_nState = 2;
			clearInput();
		}
	}

	public void FireDirectIOEvent(RouterMessage event)
	{
		DirectIOEvent pDirectIOEvent = new DirectIOEvent("", 0, 0, "");
		m_coCallback.fireDirectIOEvent(pDirectIOEvent);
	}

	public void FireOutputCompleteEvent(RouterMessage event)
	{
		OutputCompleteEvent pOutputCompleteEvent =
			new OutputCompleteEvent("", 0);
		m_coCallback.fireOutputCompleteEvent(pOutputCompleteEvent);
	}

	public void FireStatusUpdateEvent(RouterMessage event)
	{
		StatusUpdateEvent eStatusUpdateEvent =
			new StatusUpdateEvent("", 0);
		m_coCallback.fireStatusUpdateEvent(eStatusUpdateEvent);
	}

	
	/**
	 * Compare the firmware version sent in with the firmware revision of the device. Not implemented by this device.
	 * @see jpos.services.DeviceService#compareFirmwareVersion(java.lang.String, int[])
	 */
	public void compareFirmwareVersion(String firmwareFileName, int[] result)
			throws JposException {
		throw new JposException(106,
				"compareFirmwareVersion is not supported by the "+ m_deviceServiceDescription );
	}

	
	/**
	 * Retrieve statistics from the device. Not implemented by this device.
	 * @param statistics is a vector of statistic information.
	 * @throws JposException
	 * @see jpos.services.DeviceService#retrieveStatistics(java.lang.String[])
	 */
	public void retrieveStatistics(String[] statistics) throws JposException {
		throw new JposException(106,
				"retrieveStatistics is not supported by the "+ m_deviceServiceDescription );
	}

	public void checkHealth(int level) throws JposException {
		// The level argument is ignored; the same fixed health check runs for every level.
		super.checkHealth("72", false);
	}
}
