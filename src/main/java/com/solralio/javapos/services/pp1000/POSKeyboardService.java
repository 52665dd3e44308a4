/*
 * Drives keypad entry on a PIN pad as a JavaPOS POS keyboard service. Enabling the device sends an
 * entry command built from the region, input type, timeout and length settings that directIO
 * changes, then claims the shared device listener. handleEvent later turns each reported byte into
 * a queued message, mapped through the key table loaded in open, and counts it in m_nDataCount.
 * FireDataEvent consumes one such message, keeps its key for getPOSKeyData and fires a DataEvent.
 * Errors, close and release all end in clearInput, which resets the count, releases the listener
 * and empties the queue.
 */
package com.solralio.javapos.services.pp1000;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.Version;
import com.solralio.javapos.admin.PropertiesAdmin;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;
import com.solralio.util.Ascii;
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
import jpos.services.POSKeyboardService111;

public class POSKeyboardService extends DeviceService implements POSKeyboardService111,
                                                              DeviceEventHandler{
	
	private int		m_nLogicalKey		= 0;
	/**
	 * Selects the command requestKeyboardInput builds: 1 sends Z50 with type, timeout and length,
	 * 0 sends Z42 with timeout only, and the default 2 sends nothing and claims no listener;
	 * directIO command 2 accepts 0 to 2.
	 */
	private int		m_nKeyRegion		= 2;
	private int		m_nInputLine		= 1;
	/**
	 * Formatted as three digits; the default 999 lies outside the 0 to 255 range that directIO
	 * command 4 accepts, so once changed it cannot be set back to 999.
	 */
	private int		m_nTimeout			= 999;
	/**
	 * Formatted as two digits in the region 1 command; directIO command 3 accepts 1 to 32.
	 */
	private int		m_nMaxChars   		= 16;
	/**
	 * Appended as one digit in the region 1 command; directIO command 1 accepts 0 to 3.
	 */
	private int		m_nInputType		= 1;
	private int		m_nInputJustification	= 1; // does nothing.
	/**
	 * Loaded only in open, and only when the KEYMAPPROPS property exists; handleEvent uses it to
	 * translate each incoming byte.
	 */
	private KeyMapTable m_keymapTable = new KeyMapTable();

	private String  m_strKBForm;
	private String m_strKBFormLock;
	private boolean m_bDeviceMxSeries = false;

	private static final int BUTTON_EVENT = 2 ;
	private static final int KEYPAD_EVENT = 0 ;
        private static final int ON_KEYPRESS = 1;
        private static final int ON_ENTER = 2;
	private static final int ON_CANCEL = 3;
    	public POSKeyboardService() {
		m_method = "POSKB_SO";
		// This ID is used to claim and release the shared device listener in requestKeyboardInput,
		// handleEvent and clearInput.
		m_nListenerID = BUTTON_EVENT;
		m_deviceServiceDescription = "com.solralio.javapos.services.mx8xx.POSKeyboardService";
		m_physicalDeviceDescription = "SolraLio OMNI7xxx multipayment device.";
		m_physicalDeviceName = "PINPad 1000 SE";
		m_deviceServiceVersion = 1011000;
		m_eventHandler = this;
		VFLog.log( m_method, 4, "JavaPOS driver version: " + 
				   Version.getVersionString() +
				   " - Opening service object - " +
				   m_deviceServiceDescription );
	}

	public void open( String logicalName, EventCallbacks cb ) throws JposException {
		if( !m_jposEntry.hasPropertyWithName( "serviceType" ) ||
			  ((String)m_jposEntry.getPropertyValue( "serviceType")).length() >= 1 ) {
			m_jposEntry.addProperty( "serviceType", PropertiesAdmin.KEYBOARDSERVICE );
		}
		// Call super class method open
		super.open( logicalName, cb );

		// Runs after super.open, so a failing base open leaves the key map unloaded; without the
		// property the table is left as constructed.
		if( m_jposEntry.hasPropertyWithName( "KEYMAPPROPS" ) ) {
			String value = (String)m_jposEntry.getPropertyValue( "KEYMAPPROPS" );
			m_keymapTable.load(value);
		}
	}


    public int getCapPowerReporting()
        throws JposException
    {
        return 0; //JPOS_PR_NONE
    }

    public int getPowerState()
        throws JposException
    {
        return 2000; // power reporting not supported
    }

    public int getPowerNotify()
        throws JposException
    {
        return 0; //JPOS_PN_DISABLED
    }

    public void setPowerNotify(int i)
        throws JposException
    {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,"setPowerNotify is not supported by the " + m_deviceServiceDescription);
    }
	public boolean getCapKeyUp() throws JposException {
		return false;
	}

	public int getEventTypes () throws JposException {
		return 1;
	}

	public void setEventTypes (int eventTypes)	throws JposException {
		throw new JposException( JposConst.JPOS_E_ILLEGAL, "setEventTypes is not supported by " + 
																												m_deviceServiceDescription );
	}

	public int getPOSKeyEventType () throws JposException {
		return 1;	
	}

	public void setDeviceEnabled( boolean deviceEnabled ) throws JposException {
		super.setDeviceEnabled( deviceEnabled );
		// Disabling returns before any device traffic; enabling fails with code 3 and sets the
		// state to busy when the PIN pad service reports itself busy, so no entry command is sent
		// then.
		if ( !m_bDeviceEnabled ) {
			return;
		} else { 
			okToProceed(DeviceService.CHKLVL_ENABLED );
			PINPadService pinpadService = PINPadService.getPINPadServiceObject(); 
			if ( pinpadService != null && pinpadService.isBusy() ) {
				this.m_nState = JposConst.JPOS_S_BUSY;
				throw new JposException(3, "PINPadService Object is busy" );
			}
		}
		// Reached only when enabling succeeds, so settings changed by directIO take effect at the
		// next enable.
		requestKeyboardInput();
	}

	public boolean getAutoDisable() throws JposException	{
		return m_bAutoDisable;
	}

	public void setAutoDisable(boolean autoDisable) throws JposException {
		m_bAutoDisable = autoDisable;
	}

	public int getDataCount() throws JposException {
		return m_nDataCount;
	}

	public boolean getDataEventEnabled() throws JposException {
		return m_bDataEventEnabled;
	}

	public void setDataEventEnabled(boolean dataEventEnabled)throws JposException {
		m_bDataEventEnabled = dataEventEnabled;
		// Only enabling signals the event thread; disabling leaves queued messages and
		// m_nDataCount as they are.
		if( m_bDataEventEnabled )
		{
			m_eventThread.setEvent( 401 );
		}
		VFLog.log( m_method, 4, "DataEventEnabled is set");
	}
	public int getPOSKeyData()throws JposException {
		// Holds the last key given by FireDataEvent, from 0 to 255; it is 0 until the first data
		// event.
		return m_nLogicalKey; 
	}
  	private void requestKeyboardInput() throws JposException {
  		
  		String sCommand = "";

	    // Example with type 1, timeout 30 and max chars 16: Z50 + 1 + 030 + 16 gives Z50103016.
	    if(m_nKeyRegion == 1)
	    {
	    	String s = "Z50";
		    Integer integer = new Integer(m_nInputType);
		    s = s + integer.toString();
		    DecimalFormat stringformat = new DecimalFormat("000");
		    s += stringformat.format(m_nTimeout);
		    stringformat.applyPattern("00");
		    s += stringformat.format(m_nMaxChars);
		    sCommand = s;
	    } else if(m_nKeyRegion == 0)
	    {
	    	// With timeout 45 the command is Z42045.
	    	String s = "Z42";
	    	DecimalFormat stringformat = new DecimalFormat("000");
	    	s += stringformat.format(m_nTimeout);
	    	sCommand = s;
	    }

	    // Key region 2 sends no command to the device.
	    if( m_nKeyRegion != 2)
	    {
	    	// The listener is claimed only after the send succeeds; a JposException passes through
	    	// unchanged, while any other exception is wrapped as JPOS_E_FAILURE.
	    	try {
	    		sendDeviceCommand(sCommand);
	    		m_deviceState.setActiveListener(m_nListenerID);
	    	} catch (JposException je) {
	    		throw je;
	    	} catch (Exception e) {
	    		throw new JposException( JposConst.JPOS_E_FAILURE, "An exception occured while attempting to communicate with device.", e);
	    	} 
	    }
  	}
	
	public void directIO (int command, int[] data, Object obj) throws JposException{
	    // Commands 1 to 4 read only data[0], so data needs at least one element; out-of-range
	    // values and unknown commands are ignored without any error.
	    switch(command)
	    { case 1:
	      if(data[0] >= 0 && data[0] <= 3)
	        m_nInputType = data[0];
	      break;

	    case 2:
	      if(data[0] >= 0 && data[0] <= 2)
	        m_nKeyRegion = data[0];
	      break;

	    case 3:
	      if(data[0] >= 1 && data[0] <= 32)
	        m_nMaxChars = data[0];
	      break;

	    case 4:
	      if(data[0] >= 0 && data[0] <= 255)
	        m_nTimeout = data[0];
	      break;
	    default:
	    	break;
	    }
	}

	public void close() throws JposException  {
		// Input is cleared before the base class runs, so the listener is released and the queue
		// drained first.
		clearInput();
		super.close();
	}
	
	public void release() throws JposException  {
		clearInput();
		super.release();
	}

  	public void clearInput () {
		VFLog.log( m_method,1,  "Inside clearInput()" );
		m_nDataCount = 0;
		m_bJposErrContinueInput = false;
		m_nState = m_deviceState.getDeviceState();
		m_deviceState.releaseActiveListener(m_nListenerID);
		// Takes one message per pass; if interrupted, the queue is replaced by a new empty
		// LinkedQueue, which ends the loop and drops whatever remained.
		while ( !(m_eventDataQueue.isEmpty()) ) {
		try
		{
			m_eventDataQueue.take();
		}
		catch(InterruptedException  ie  )
		{
			m_eventDataQueue = new LinkedQueue();
		}
		}

	}
	
	public void handleEvent(RouterMessage eventMsg) {
		byte[]  byteArr=null;
		int extend = 0; 
		int byteCount = 0;
		// The listener is released on every event before the data is checked; only the enable path
		// claims it again.
		m_deviceState.releaseActiveListener( m_nListenerID );
		String sEvent = (String) eventMsg.getValue("STRINGDATA");
		VFLog.log( m_method, 4, "KB Event Data is " + sEvent );
		// String data takes priority over BINARYDATA and is converted with the platform default
		// charset.
		if (null != sEvent) {
		    byteArr = sEvent.getBytes();
		} else {
		    byteArr = (byte[]) eventMsg.getValue("BINARYDATA");
		    if (null == byteArr) {
			VFLog.log( m_method, 5, "handleEvent called, however, there is no event data.");
			return;
		    }
		}
		VFLog.log( m_method, 4, "KB Event Data in Bytes is  " + Ascii.FormatBinaryData(byteArr));
		int ecount = byteArr.length;
		
		if(ecount == 0) {
			VFLog.log( m_method, 5, "handleEvent called, however, event data length is zero.");
			return;
		}
		
		// In region 1 one extra message carrying 3 follows the keys unless the first byte is 4;
		// bytes 0x31 0x32 give ecount 2, extend 3, and messages for 0x31, 0x32, then 3.
		if(m_nKeyRegion ==1 && 4 != byteArr[0]) {
			 extend = ecount+1;
		} else {
			extend = ecount;
		}
	    for (int i = 0; i< extend; i++) {
			RouterMessage inMsg = new RouterMessage();
			inMsg.setValue("MSGTYPE", new Integer(111));
		    if( i != ecount )   {
		    	
				// mapKey returning -1 means no entry, and the raw byte is sent; a mapped value is
				// cut to one byte.
				int nPort = m_keymapTable.mapKey( byteArr[byteCount] );
				if( -1 != nPort ) {
					byte[] b = {(byte)nPort};
					inMsg.setValue( "BINARYDATA", b );
				} else {
					byte[] b = new byte[1];
					b[0] = byteArr[byteCount];
					inMsg.setValue( "BINARYDATA", b );
				}
				++byteCount;
		    } else {
				// trailing 0x03 after the key data
				byte[] b = {3};
				inMsg.setValue( "BINARYDATA", b );
		    }
	    	if( true == this.updateEventQueue(inMsg) ) {
		    ++m_nDataCount;
	    	}
	    	
		}
	}
	
	public void FireDataEvent(RouterMessage msg) {
		// The count drops before the null check, so a message without data still reduces it.
		--m_nDataCount;
		byte[] byteData = (byte[])msg.getValue("BINARYDATA");
		if(null == byteData) {
			VFLog.log( m_method, 5,m_deviceServiceDescription +
																					" received a FireDataEvent with null data.");
			return;
		}
		// Masking keeps the key unsigned: byte -1 becomes 255.
		m_nLogicalKey = byteData[0] & 0xFF;
		BaseControl source = (BaseControl)m_coCallback.getEventSource();
		DataEvent de = new DataEvent( source, 0 );
		m_coCallback.fireDataEvent( de );
	}
	public void FireErrorEvent(RouterMessage msg) {
		BaseControl source = (BaseControl)m_coCallback.getEventSource();

		Integer I = (Integer)msg.getValue("ERRORCODE");
		// Missing fields fall back to JPOS_E_FAILURE, extended code 114 and the input locus.
		int errorCode = ( null != I ? I.intValue() : JposConst.JPOS_E_FAILURE);

		I = (Integer)msg.getValue("ERRORCODEEX");
		int errorCodeExt = ( null != I ? I.intValue() : 114 );

		I = (Integer)msg.getValue("ERRORLOCUS");
		int errorLocus = ( null != I ? I.intValue() : JposConst.JPOS_EL_INPUT);

		int errorResponse = 0;

		// The suggested response is clear for the input locus and continue-input for any other;
		// the listener may change it on the event.
		if( JposConst.JPOS_EL_INPUT == errorLocus ) 
			errorResponse = JposConst.JPOS_ER_CLEAR;
		else
			errorResponse = JposConst.JPOS_ER_CONTINUEINPUT;

		ErrorEvent  ee = new ErrorEvent ( source, errorCode, errorCodeExt, errorLocus, errorResponse );
		m_coCallback.fireErrorEvent(ee);

		// Input is kept only when the locus is input data and the listener left continue-input;
		// any other outcome returns to idle and clears all queued input.
		if( JposConst.JPOS_EL_INPUT_DATA == errorLocus && 
						JposConst.JPOS_ER_CONTINUEINPUT == ee.getErrorResponse() ) {
			m_bJposErrContinueInput = true;
		} else {
			m_nState = JposConst.JPOS_S_IDLE;
			clearInput();
		}
			
	}
	
	public void FireDirectIOEvent(RouterMessage msg) {
		// The router message is ignored; the event carries an empty source and zero values, as do
		// the two methods below.
		DirectIOEvent die  = new DirectIOEvent( "", 0, 0, "" );
		m_coCallback.fireDirectIOEvent( die );
	}
	public void FireOutputCompleteEvent(RouterMessage msg) {
		OutputCompleteEvent oce = new OutputCompleteEvent("", 0 );
		m_coCallback.fireOutputCompleteEvent( oce );

	}
	public void FireStatusUpdateEvent(RouterMessage msg) {
		StatusUpdateEvent sue = new StatusUpdateEvent("", 0 );
		m_coCallback.fireStatusUpdateEvent( sue );
	}

	public void compareFirmwareVersion (String firmwareFileName, int[] result) throws JposException {
		throw new JposException( JposConst.JPOS_E_ILLEGAL, "compareFirmwareVersion is not supported by the " + m_deviceServiceDescription );	
	}

	public void retrieveStatistics (String[] statisticsBuffer) throws JposException {
		throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"retrieveStatistics is not supported by the " + m_deviceServiceDescription );
	}

	public void checkHealth(int level) throws JposException {
		// The requested level is ignored; each call passes the same fixed arguments to the base
		// check.
		super.checkHealth("72"  ,false);
    }
}
