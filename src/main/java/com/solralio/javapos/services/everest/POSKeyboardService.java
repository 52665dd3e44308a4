package com.solralio.javapos.services.everest;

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
import jpos.services.EventCallbacks;
import jpos.services.POSKeyboardService16;

/**
 * Main class for POSKeyboard Service.
 */

public class POSKeyboardService extends DeviceService implements POSKeyboardService16, DeviceEventHandler 
{

	/**
	 * Stores the last received key.
	 */
	private int m_nLogicalKey = 0;
	
	/**
	 * Stores value of KeyRegion input.
	 */
	private int m_nKeyRegion = 2;
	
	/**
	 * Stores the value of input line.
	 */
	private int m_nInputLine = 1; 

	/**
	 * Stores input timeout.
	 */
	private int m_nTimeout = 999;
	
	/**
	 * Stores the maximum number of characters the input routine should accept.
	 */
	private int m_nMaxChars = 16;
	
	/**
	 * Stores the type of input.
	 */
	private int m_nInputType = 1;
	
	/**
	 * Stores the type of justification.
	 */
	private int m_nInputJustification = 1;


    /**
     * keyMap table
     */
    private KeyMapTable m_keymapTable = new KeyMapTable();



	/**
	 * default construtor
	 */
	public POSKeyboardService()
	{
		m_method = "POSKB_SO";
		m_nListenerID = 2;
		m_deviceServiceDescription = "com.solralio.javapos.services.everest.POSKeyboardService";
		m_physicalDeviceDescription = "SolraLio OMNI7000 multipayment device.";
		m_physicalDeviceName 	= "Everest";
		// Encoded as major, minor and build groups of three digits each.
		m_deviceServiceVersion = 1006000; //1.6.0
		m_eventHandler = this;
		VFLog.log(m_method, 4, "Opening service object - " + m_deviceServiceDescription);
	}

	/**
	 * Connects to Router and starts the device thread.
	 * @param deviceName the name of the service object
	 * @param eventCallbacks the callbacks object
	 * @throws JposException if service object cannot be opened
	 */
	public void open(String deviceName,EventCallbacks eventCallbacks)throws JposException
	{
		super.open(deviceName,eventCallbacks);

        // get the KEYMAPPROPS property
        if (m_jposEntry.hasPropertyWithName("KEYMAPPROPS")) {
            String filename = (String)m_jposEntry.getPropertyValue("KEYMAPPROPS");
            m_keymapTable.load(filename);
        }		
	}

	
	/**
	 * Gets the power notifying capability of the Keyboard. Keyboard does not 
	 * support any power status reporting capabilites.
	 * @return PowerReporting value
	 * @throws JposException never
	 */
	public int getCapPowerReporting() throws JposException 
	{
		return 0;
	}
	  
	/**
	 * Gets the power state of the Keyboard. Keyboard does not 
	 * support any power status reporting capabilites.
	 * @return PowerState value
	 * @throws JposException never
	 */
	public int getPowerState() throws JposException 
	{
		return 2000;
	}
	  
	/**
	 * Gets the power notifying capability of the Keyboard. Keyboard does not 
	 * support any power status reporting capabilites.
	 * @return PowerNotify value
	 * @throws JposException never
	 */
	public int getPowerNotify() throws JposException 
	{
		return 0;
	}
	  
	/**
	 * Sets the power notifying capability of the Keyboard. Keyboard does not 
	 * support any power status reporting capabilites.
	 * @param value PowerNotify value
	 * @throws JposException always
	 */
	public void setPowerNotify(int value) throws JposException 
	{
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "setPowerNotify is not supported by the " + m_deviceServiceDescription);
	}
	  
	/**
	 * Gets the capability of the Keyboard. Keyboard does not 
	 * support a capability of producing KeyUp events.
	 * @return value of CapKeyUp
	 * @throws JposException never
	 */
	public boolean getCapKeyUp() throws JposException 
	{
		return false;
	}

	/**
	 * Gets property value of EventTypes.
	 * @return Property value of EventTypes.
	 * @throws JposException never
	 */
	public int getEventTypes() throws JposException 
	{
		return 1;
	}
	  
	/**
	 * Set property value of EventTypes. Not supported by Keyboard service
	 * @param value required value of EventTypes.
	 * @throws JposException always;
	 */
	public void setEventTypes(int value) throws JposException 
	{
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "setEventTypes is not supported by " + m_deviceServiceDescription);
	}

	/**
	 * Gets the posKey event type of received event. 
	 * EventTypes are not supported by Keyboard Service, therefore this method 
	 * always returns the key-down event type.
	 * @return always the key-down event type
	 * @throws JposException, never
	 */
	public int getPOSKeyEventType() throws JposException 
	{
		return 1;
	}
	  
	
	/**
	 * Relays the setDeviceEnabled command onto the Router.
	 * Requests keyboard input once the device is enabled.
	 * 
	 * @param value the new state of the device
	 * @throws JposException if dev is not open
	 */
	public void setDeviceEnabled(boolean value) throws JposException 
	{
		super.setDeviceEnabled(value);
		// Nothing more is done on disable. On enable, input is requested only after the
		// enabled-state check passes.
		if(m_bDeviceEnabled == false)
		{
			return;
		}
		okToProceed(CHKLVL_ENABLED);

        //Request keyboard input
		requestKeyboardInput();
	}

	/**
	 * Gets the auto disabling property.
	 * @return value of AutoDisable
	 * @throws JposException, never
	 */
	public boolean getAutoDisable() throws JposException 
	{
		return m_bAutoDisable;
	}
	  
	/**
	 * Sets the auto disabling property.
	 * @param value new value of AutoDisable
	 * @throws JposException, never
	 */
	public void setAutoDisable(boolean value) throws JposException 
	{
		m_bAutoDisable = value;
	}
	  
	/**
	 * Data count, containing posKey events waiting to be get.
	 * @return value, Data count, containing posKey events waiting to be get
	 * @throws JposException, never
	 */
	public int getDataCount() throws JposException 
	{
		return m_nDataCount;
	}

	  
	/**
	 * DataEventEnabled	determines whether an event is enabled. 
	 * @return  value of DataEventEnabled 
	 * @throws JposException, never.
	 */
	public boolean getDataEventEnabled() throws JposException 
	{
		return m_bDataEventEnabled;
	}

	  
	/**
	 * Sets  DataEventEnabled	property. 
	 * @param value  new value of DataEventEnabled;
	 * @throws JposException, never.
	 */
	public void setDataEventEnabled(boolean value) throws JposException 
	{
		m_bDataEventEnabled = value;
	    if(m_bDataEventEnabled)
	    {
	    	// Enabling data events asks the event thread to deliver queued key data. Disabling
	    	// only stops further delivery and leaves the queue as it is.
	    	m_eventThread.setEvent(401);
	    }
	    VFLog.log(m_method, 4, "DataEventEnabled is set");
	}
	  
	/**
	 * Gets the posKey data, received from device.
	 * @return Received posKey data
	 * @throws JposException, never
	 */
	public int getPOSKeyData() throws JposException 
	{
		return m_nLogicalKey;
	}
	  
	/**
	 * Helper function to request input from Keyboard.
	 * @throws JposException, if some error occured while communicating with 
	 * device.
	 */
	private void requestKeyboardInput() throws JposException
	{
		Integer tmpInt;
		String requestString="";
		DecimalFormat decFor = null;
		//request line input
		if(m_nKeyRegion == 1)
		{
			// Line-input request: type digit, timeout padded to three digits, max chars padded to
			// two. For example, type 1, timeout 999, 16 chars gives "Z50199916".
			requestString = "Z50";
			tmpInt = new Integer(m_nInputType);
			requestString += tmpInt.toString();
			//append the timeout
			decFor = new DecimalFormat("000");
			requestString += decFor.format(m_nTimeout);
			//append the max number of chars
			decFor.applyPattern("00");
			requestString += decFor.format(m_nMaxChars);
		}
		else
		{
			if(m_nKeyRegion == 0)
			{
				// Key-input request carries only the three-digit timeout. For example, timeout 45
				// gives "Z42045".
				requestString = "Z42";
				//append the timeout
				decFor = new DecimalFormat("000");
				requestString += decFor.format(m_nTimeout);
			}
		}
		//region 2 requests no input
		if(m_nKeyRegion != 2)
		{
			try
			{
				sendDeviceCommand(requestString);
				// The listener is claimed only after the send succeeds, so a failed send leaves no
				// claim behind.
				m_deviceState.setActiveListener(m_nListenerID);
			}
			catch(Exception exp)
			{
				throw new JposException(JposConst.JPOS_E_FAILURE, "An exception occured while attempting to communicate with device.", exp);
			}
		}
	}
	  
	  
	/**
	 * Sets device specific input parameters.
	 * @param command the command to get access to device specific functionality
	 * @param data additional data to complete the command
	 * @param object additional data to complete the command
	 * @throws JposException if the method is unsuccessful
	 */
	public void directIO(int command, int[] data,Object object) throws JposException 
	{
		  // Settings take effect on the next input request, which happens when the device is
		  // enabled. Values out of range, and unknown commands, are ignored without error. data
		  // must hold at least one element for commands 1 to 4.
		  switch(command)
		  {
			case 1: 	//inputType
						if(data[0] >= 0
								&& data[0] <= 3)
						{
							m_nInputType = data[0];	
						}
						//else - ignore
					  break;
			case 2: //keyRegion		
					  if(data[0] >= 0
								&& data[0] <= 2)
						{
							m_nKeyRegion = data[0];
						}
					  break;
			case 3:
					   if(data[0] >= 1 && data[0] <= 32)
					   {
						   m_nMaxChars = data[0];
					   }
					   break;
			case 4:
					   if ((data[0] >= 0) && (data[0] <= 255))
					   {
						   m_nTimeout = data[0];
					   }
					   break;
			default:
					   break;
		  }
	}

	/**
	 * Close device session. Queue with events is cleared.
	 * @throws JposException in case of some error.
	 */
	
	public void close() throws JposException 
	{
		// Queued data is dropped and the listener released before the base class closes the
		// session.
		clearInput();
	    super.close();
	}
	  
	/**
	 * Release all resources. Queue with events is cleared.
	 * @throws JposException in case of some error.
	 */
	public void release() throws JposException 
	{
		clearInput();
		super.release();
	}
	  
	/**
	 *Clears the service input data queues.
	 */   
	public void clearInput() 
	{
		VFLog.log(m_method,1,"Inside clearInput()");	     
	    m_nDataCount = 0;
	    m_bJposErrContinueInput = false;
	    // Picks up the current device state before the listener is released.
	    m_nState = m_deviceState.getDeviceState();
	    m_deviceState.releaseActiveListener(m_nListenerID);
	    // Drains queued events one at a time. If a take is interrupted, the queue is replaced with
	    // an empty one so the loop can still end.
	    while(!m_eventDataQueue.isEmpty())
	    {
	    	try
	    	{
	    		m_eventDataQueue.take();
	    	}
	    	catch(InterruptedException ex)
	    	{
				m_eventDataQueue = new LinkedQueue();
	    	}
	    }
	}

	/**
	 * Splits one device reply into one queued event per key byte, so each key reaches the
	 * application as its own DataEvent. A null BINARYDATA with no STRINGDATA is logged and dropped
	 * without touching the count.
	 */
	public void handleEvent(RouterMessage msg)
	{
		byte[] binData;
		RouterMessage tmpEvent; 
		Integer tmpInt;
		int index=0;
		// The reply ends the outstanding input request, so the listener claim taken when input was
		// requested is released before the data is processed.
		m_deviceState.releaseActiveListener(m_nListenerID);
		String tmpStr = (String)msg.getValue("STRINGDATA");
		if(null != tmpStr)
		{
			binData = tmpStr.getBytes();
		}
		else
		{
			binData = (byte[])msg.getValue("BINARYDATA");
			if(null == binData)
			{
				VFLog.log(m_method, 5,"handleEvent called, however, there is no event data.");
				return;
			}
		}
		int dataLength = binData.length;
		int finalLength = dataLength;
        //For line input, append a terminating byte (3) after the received keys
		if(m_nKeyRegion == 1 &&
			4 != binData[0])
		{
			finalLength++;
		}
		for(int nCnt = 0; nCnt < finalLength; nCnt++)
		{
			tmpEvent = new RouterMessage();
			tmpInt = new Integer(111);	
			tmpEvent.setValue("MSGTYPE", tmpInt);
			// Once nCnt reaches dataLength only the extra terminator slot is left, so index never
			// goes past the last received byte.
			if(nCnt != dataLength)
			{
				//map the raw key through the key map table, if an entry exists
				int replaceData = m_keymapTable.mapKey(binData[index]);
				// A mapped value of -1 means no table entry, and the raw byte passes through
				// unchanged. Mapped values are cut to one byte, so values above 255 wrap.
				if(-1 != replaceData ) {
					byte tmpByte [] = new byte[1];
					tmpByte[0]= (byte) (replaceData);
					tmpEvent.setValue("BINARYDATA", tmpByte);
				}
				else
					tmpEvent.setValue("BINARYDATA", new byte[] {binData[index]});
				index++;
			}
			else
			{
				tmpEvent.setValue("BINARYDATA", new byte[] {3});
			}
			// DataCount only counts events the queue actually accepted, which keeps it in step
			// with the FireDataEvent decrements.
			if(true == updateEventQueue(tmpEvent))
			{
				m_nDataCount++;
			}
		}
	}

	public void FireDataEvent(RouterMessage msg)
	{
		// Decremented before the null check, so an event with no data still consumes one count.
		m_nDataCount--;
		byte []tmpBuff = (byte[])msg.getValue("BINARYDATA");
		if(null == tmpBuff)
		{
			VFLog.log(m_method, 5, m_deviceServiceDescription + " received a FireDataEvent with null data.");
			return;
		}
		// The byte is read as unsigned, so key codes 128 to 255 stay positive in POSKeyData.
		m_nLogicalKey = tmpBuff[0] & 0xFF;

		BaseControl tmpSrc = m_coCallback.getEventSource();
		DataEvent tmpDevEvent = new DataEvent(tmpSrc,0);
		m_coCallback.fireDataEvent(tmpDevEvent);
	}

	public void FireErrorEvent(RouterMessage msg)
	{
		BaseControl tmpSrc = m_coCallback.getEventSource();
		Integer tmpInt = (Integer)msg.getValue("ERRORCODE");
		int errCode = (null != tmpInt) ? tmpInt.intValue() : 111;
		tmpInt = (Integer)msg.getValue("ERRORCODEEX");
		int errCodeEx = (null != tmpInt) ? tmpInt.intValue() : 114;
		tmpInt = (Integer)msg.getValue("ERRORLOCUS");
		int errLocus = (null != tmpInt) ? tmpInt.intValue() : 2;
		int errResp = 0;
		// The default response depends on the locus: 12 when the locus is 2, and 13 otherwise. The
		// application may change it inside the error callback, which is why the response is read
		// back from the event afterwards.
		if(2 == errLocus)
		{
			errResp = 12;
		}
		else
		{
			errResp = 13;
		}
		ErrorEvent tmpDevEvent = new ErrorEvent(tmpSrc,errCode,errCodeEx,errLocus,errResp);
		m_coCallback.fireErrorEvent(tmpDevEvent);
		//continue input only if the application chose so for an input data error
		if(3 == errLocus && 13 == tmpDevEvent.getErrorResponse())
		{
			m_bJposErrContinueInput = true;
		}
		else
		{
			m_nState = 2;
			clearInput();
		}
	}

  public void FireDirectIOEvent(RouterMessage msg)
  {
		DirectIOEvent tmpDevEvent = new DirectIOEvent("", 0, 0, "");
	m_coCallback.fireDirectIOEvent(tmpDevEvent);
  }

  public void FireOutputCompleteEvent(RouterMessage msg)
  {
		OutputCompleteEvent tmpDevEvent = new OutputCompleteEvent("", 0);
	m_coCallback.fireOutputCompleteEvent(tmpDevEvent);
  }

  public void FireStatusUpdateEvent(RouterMessage msg)
  {
		StatusUpdateEvent tmpDevEvent = new StatusUpdateEvent("", 0);
	m_coCallback.fireStatusUpdateEvent(tmpDevEvent);
  }

}
