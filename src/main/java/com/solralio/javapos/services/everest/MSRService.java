/*
 * Implements a JavaPOS magnetic stripe reader service for a multipayment device. Card field
 * properties are delegated to an MSRParser, and incoming card data is turned into queued data
 * events. setTracksToRead must come before setDeviceEnabled(true), which clears the parser, sends
 * the read command and registers this service as the active listener. handleEvent wraps each
 * router message that carries data, queues it and increments the data count. FireDataEvent later
 * decrements the count, parses the data and fires either a DataEvent or an error through
 * FireErrorEvent. The data count, state, queue and device state are fields shared with the
 * DeviceService base class.
 */
package com.solralio.javapos.services.everest;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;
import com.solralio.util.IntegerParam;
import com.solralio.util.MSRParser;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.MSRService16;

public class MSRService extends DeviceService implements MSRService16, DeviceEventHandler {

	private static final String VF_DEF_DATA_TYPE = "com.solralio.javapos.services.everest.MSRService";
	private static final String VF_PHYSICAL_DEVICE_DESC = "SolraLio Everest multipayment device.";
	private static final String VF_PHYSICAL_DEVICE_NAME = "Everest";
	private static final String VF_LOG_SOURCE = "MSR_SO";
	private static final String VF_READ_ALL_TRACK_DATA = "81.";

	/**
	 * Zero means unset, and setDeviceEnabled(true) rejects it. FireDataEvent also uses this value
	 * as a bitmask against the parser's result to decide between a data event and an error.
	 */
	private int m_nTracksToRead = 0; /* no tracks are read until set */
	private MSRParser m_parser = new MSRParser();
    /**
     * Stays empty until setTracksToRead accepts a value, and setDeviceEnabled(true) sends whatever
     * it holds.
     */
    private String  m_strCmdPacket = "";
    private int m_nErrorReportingType = MSRConst.MSR_ERT_TRACK;
    /**
     * Set only when the parser throws in FireDataEvent. It is cleared once the resulting error is
     * built, and again by clearInput.
     */
    private boolean m_bunabletoParse = false;
    
	public MSRService()
	{
        m_method = VF_LOG_SOURCE;
        m_nListenerID = 0;
        m_deviceServiceDescription = VF_DEF_DATA_TYPE;
        m_physicalDeviceDescription = VF_PHYSICAL_DEVICE_DESC;
        m_physicalDeviceName = VF_PHYSICAL_DEVICE_NAME;
        m_deviceServiceVersion = 1006000; // service major[2 digits]minor[3 digits][3 digits]
        // Registers this object as the base class's event handler, so the Fire* methods below
        // receive its events.
        m_eventHandler = this;
        
        VFLog.log(m_method, 4, "Opening service object - " + m_deviceServiceDescription);
	}
	
	public int getCapPowerReporting() throws JposException
	{
		return JposConst.JPOS_PR_NONE; 
	}

	public int getPowerState() throws JposException
	{
		return JposConst.JPOS_PS_UNKNOWN;
	}

	public int getPowerNotify() throws JposException
	{
		return JposConst.JPOS_PN_DISABLED;
	}

	/**
	 * Always rejected, matching the fixed JPOS_PR_NONE capability and disabled notify value above.
	 */
	public void setPowerNotify(int i) throws JposException
	{
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
			"setPowerNotify is not supported by the " + m_deviceServiceDescription);
	}

	public boolean getCapISO() throws JposException {
		return true;
	}

	public boolean getCapJISOne() throws JposException {
		return false;
	}

	public boolean getCapJISTwo() throws JposException {
		return false;
	}

	public boolean getCapTransmitSentinels() throws JposException {
		return false;
	}

	public boolean getTransmitSentinels() throws JposException {
		return false;
	}

	public void setTransmitSentinels(boolean b) throws JposException
	{
		throw new JposException(JposConst.JPOS_E_ILLEGAL, 
			m_deviceServiceDescription + " does not support setTransmitSentinels()."); 
	}

	public boolean getAutoDisable() throws JposException
	{
		return m_bAutoDisable;
	}

	public void setAutoDisable(boolean b) throws JposException
	{
		m_bAutoDisable = b;
	}

	public int getDataCount() throws JposException
	{
		return m_nDataCount;
	}

	public boolean getDataEventEnabled() throws JposException
	{
		return m_bDataEventEnabled;
	}

	public void setDataEventEnabled(boolean b) throws JposException
	{
		m_bDataEventEnabled = b;
		// Enabling signals the event thread so that data already queued can be delivered.
		// Disabling only clears the flag.
		if (true == m_bDataEventEnabled) {
			m_eventThread.setEvent(401);	
		}
		VFLog.log(m_method, 4, "DataEventEnabled is set");
	}

	public boolean getDecodeData() throws JposException
	{
		return m_parser.getDecodeData();
	}

	public void setDecodeData(boolean b) throws JposException
	{
		m_parser.setDecodeData(b);
	}

	public boolean getParseDecodeData() throws JposException {
		return m_parser.getParseDecodeData();
	}

	public void setParseDecodeData(boolean b) throws JposException
	{
		m_parser.setParseDecodeData(b);
	}

	public int getErrorReportingType() throws JposException
	{
		return m_nErrorReportingType;
	}

	/**
	 * Only card-level and track-level reporting are accepted. Any other value throws and leaves
	 * the current setting unchanged.
	 */
	public void setErrorReportingType(int i) throws JposException
	{
		switch (i) {
			case MSRConst.MSR_ERT_CARD:
			case MSRConst.MSR_ERT_TRACK:
				m_nErrorReportingType = i;
				break;
			default:
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unknown property value.");
		}
	}

	public String getAccountNumber() throws JposException {
		return m_parser.getAccountNumber();
	}

	public String getExpirationDate() throws JposException
	{
		return m_parser.getExpirationDate();
	}

	public String getFirstName() throws JposException
	{
		return m_parser.getFirstName();
	}

	public String getMiddleInitial() throws JposException
	{
		return m_parser.getMiddleInitial();
	}

	public String getServiceCode() throws JposException
	{
		return m_parser.getServiceCode();
	}

	public String getSuffix() throws JposException
	{
		return m_parser.getSuffix();
	}

	public String getSurname() throws JposException
	{
		return m_parser.getSurname();
	}

	public String getTitle() throws JposException
	{
		return m_parser.getTitle();
	}

	public byte[] getTrack1Data() throws JposException
	{
		return m_parser.getTrack1Data();
	}

	public byte[] getTrack1DiscretionaryData() throws JposException
	{
		return m_parser.getTrack1DiscretionaryData();
	}

	public byte[] getTrack2Data() throws JposException
	{
		return m_parser.getTrack2Data();
	}

	public byte[] getTrack2DiscretionaryData() throws JposException
	{
		return m_parser.getTrack2DiscretionaryData();
	}

	public byte[] getTrack3Data() throws JposException
	{
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
		    m_deviceServiceDescription + " does not support track3 reads."); 
	}
	
	public byte[] getTrack4Data() throws JposException
	{
		throw new JposException(JposConst.JPOS_E_ILLEGAL, 
		    m_deviceServiceDescription + " does not support track4 reads.");  
	}

	public int getTracksToRead() throws JposException
	{
		return m_nTracksToRead;
	}

	public void setTracksToRead(int nTrackNum) throws JposException
	{
		// Under the JavaPOS track constants, 1 and 2 are single tracks and 3 is tracks 1 and 2
		// together. Every accepted value sends the same command, so the stored value only filters
		// which tracks FireDataEvent requires.
		switch (nTrackNum) {
			case 1:
			case 2:
			case 3:
				//all tracks should be read by Everest
				m_strCmdPacket = "Q13";
				m_nTracksToRead = nTrackNum;
				break;
			default:
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
					m_deviceServiceDescription + " setTracksToRead() does not support this value.");
		}
	}

	/**
	 * The base class handles the enable flag first. When enabling, the parser is cleared so the
	 * previous card's fields are not visible. Any failure to send the command or register the
	 * listener is rethrown as JPOS_E_FAILURE.
	 */
	public void setDeviceEnabled(boolean b) throws JposException {
		super.setDeviceEnabled(b);
		
		// Nothing more to do when the device has been disabled.
		if (m_bDeviceEnabled == false) return;
		
        okToProceed(DeviceService.CHKLVL_ENABLED); 
        
		if (0 == m_nTracksToRead) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The 'tracksToRead' property has not been initialized, it must be set before calling setDeviceEnabled(true).");
		}
		
		m_parser.clearProperties();
		
        try {
        	sendDeviceCommand(m_strCmdPacket);
        	m_deviceState.setActiveListener(m_nListenerID); // Register this service as the active listener
        } catch (Exception e) { 
        	throw new JposException(JposConst.JPOS_E_FAILURE, "Could not Write to Device.", e); 
        }
	}//setDeviceEnabled

	public void directIO(int i, int[] intData, Object objData) throws JposException {
	}

	/**
	 * Input is cleared first so that queued events and the listener registration are dropped
	 * before the base class closes.
	 */
	public void close() throws JposException 
	{
		clearInput();
		super.close();
	}

	public void release() throws JposException
	{
		clearInput();
		super.release();
	}

	
	/**
	 * Resets all per-read state: the parser fields, the data count, the continue-input flag and
	 * the listener registration. m_nState is resynchronised from the shared device state.
	 */
	public void clearInput() {
		VFLog.log(m_method, 1, "Inside clearInput()");
		m_parser.clearProperties();
		m_nDataCount = 0;
		m_bJposErrContinueInput = false;
		m_nState = m_deviceState.getDeviceState();
		m_deviceState.releaseActiveListener(m_nListenerID);
		m_bunabletoParse = false;
		// Drains the queue one entry at a time. If a take is interrupted, the queue is replaced
		// with an empty one, which discards the rest and ends the loop.
		while (!m_eventDataQueue.isEmpty()) {
			try { m_eventDataQueue.take(); }
			catch (InterruptedException e) 
			{ 
				m_eventDataQueue = new LinkedQueue(); 
			}
		}
	}//clearInput

	/**
	 * Runs when the device reports a read. The listener registration is released at once, so this
	 * service receives no further reads until setDeviceEnabled(true) registers it again.
	 */
	public void handleEvent(RouterMessage eventMessage) {
		
		// Send an event to the virtual service.
		byte[] byteData = null;

		// Release the active listener
		m_deviceState.releaseActiveListener(m_nListenerID);

		String strData = (String)eventMessage.getValue("STRINGDATA");
		
		// STRINGDATA takes precedence and is converted with the platform default charset.
		// BINARYDATA is used only when no string is present. With neither, nothing is queued and
		// the count is unchanged.
		if (null != strData) {
			byteData = strData.getBytes();
		} else {
			byteData = (byte[])eventMessage.getValue("BINARYDATA");
			if (null == byteData) {
				VFLog.log(m_method, 5, "handleEvent called, however, there is no event data.");
				return;
			}
		}
		
		String strMSRRespCmd = (String)eventMessage.getValue("MSRRESPCMD");
		
		if (null == strMSRRespCmd) {
			// A message without a response command is treated as the read-all-tracks response.
			strMSRRespCmd = VF_READ_ALL_TRACK_DATA;
		}

		// Generate the event.
		RouterMessage eventMsg = new RouterMessage();
		eventMsg.setValue("MSGTYPE", new Integer(111));
		eventMsg.setValue("BINARYDATA", byteData);
		eventMsg.setValue("MSRRESPCMD", strMSRRespCmd);

		// Enter the event in the queue.
		if(true == updateEventQueue(eventMsg)){
			m_nDataCount++;
		}

		eventMessage = null;
		return;
		
	}//handleEvent

	public void FireDataEvent(RouterMessage event) {
		// Decremented before the null check, so even a message without data consumes one from the
		// count.
		m_nDataCount--; // we are in fire event, where data count is decremented. 
		byte[] eventData = (byte[])event.getValue("BINARYDATA");
		int tracksParsed = 0; 

		if (null == eventData) {
			VFLog.log(m_method, 5, m_deviceServiceDescription + " received a FireDataEvent with null data.");
			return;
		}
		
		String strMSRRespCmd = (String)event.getValue("MSRRESPCMD");
			
		// Try to parse the data that was read. 
		try {
				// If this throws, tracksParsed keeps its initial 0. The error branch below
				// therefore always reports JPOS_EL_INPUT, and FireErrorEvent turns that into a
				// clear response.
				tracksParsed = m_parser.parseData(eventData, m_nTracksToRead);
		} catch (JposException jpose) {
			
			System.out.println("Error Event Set");
			VFLog.log(m_method, 5,"Coouldnot Parse the Card "); 
			m_bunabletoParse = true;
			
		}
		
			//The Part where we throw the error if parser fails
		if ( m_bunabletoParse ) {
			m_nState = JposConst.JPOS_S_ERROR;
			int nErrorCodeEx = m_parser.getExtendedErrorCode();
			int nErrorLocus = (0 == tracksParsed) ? JposConst.JPOS_EL_INPUT : JposConst.JPOS_EL_INPUT_DATA;
			
			RouterMessage errEvent = new RouterMessage();
			errEvent.setValue("ERRORCODE", new Integer(JposConst.JPOS_E_FAILURE));
			errEvent.setValue("ERRORCODEEX", new Integer(nErrorCodeEx));
			errEvent.setValue("ERRORLOCUS", new Integer(nErrorLocus));
			// The flag is reset before firing, because FireErrorEvent may call clearInput and
			// start a fresh read cycle.
			m_bunabletoParse = false;
			FireErrorEvent(errEvent);						
			return;
		}			
				
		
		// The parser result is treated as a track bitmask. Example: with tracksToRead 3 and only
		// track 2 parsed (2), 2 & 3 is 2, so a data event fires. With tracksToRead 1 and only
		// track 2 parsed, 2 & 1 is 0, so an error with locus JPOS_EL_INPUT_DATA is raised.
		if ((0 != tracksParsed) && (0 != (tracksParsed & m_nTracksToRead))) {
			// If we get here then we are fine and we can fire an event.
			BaseControl eventSource = m_coCallback.getEventSource();
			
			int nData = 0;
			
			// Build the data structure. 
			// makeParam(status, track4 length, track3 length, track2 length, track1 length)
			char track1Length = (char)m_parser.getTrack1Length();
			char track2Length = (char)m_parser.getTrack2Length();
			char track3Length = (char)m_parser.getTrack3Length();
			char track4Length = (char)0;
			int status = 0;
			nData = IntegerParam.makeParam(status, track4Length, track3Length, track2Length, track1Length);
			DataEvent dataEvent = new DataEvent(eventSource, nData);
			
			m_coCallback.fireDataEvent(dataEvent);
		} else {
			// Else fire an error event.
			m_nState = JposConst.JPOS_S_ERROR;
			
			int nErrorCodeEx = m_parser.getExtendedErrorCode();
			// When nothing was parsed the whole input is unusable (JPOS_EL_INPUT). Otherwise some
			// tracks exist but none of the requested ones (JPOS_EL_INPUT_DATA).
			int nErrorLocus = (0 == tracksParsed) ? JposConst.JPOS_EL_INPUT : JposConst.JPOS_EL_INPUT_DATA;
			
			RouterMessage errEvent = new RouterMessage();
			errEvent.setValue("ERRORCODE", new Integer(JposConst.JPOS_E_FAILURE));
			errEvent.setValue("ERRORCODEEX", new Integer(nErrorCodeEx));
			errEvent.setValue("ERRORLOCUS", new Integer(nErrorLocus));
			FireErrorEvent(errEvent);
		}
	}

	
	/**
	 * Builds and fires a JavaPOS ErrorEvent from a router message, filling in defaults for missing
	 * fields. Those defaults are JPOS_E_FAILURE, extended code 114 and locus JPOS_EL_INPUT.
	 */
	public void FireErrorEvent(RouterMessage event) {

		BaseControl eventSource = m_coCallback.getEventSource();
	
		Integer nErrCode = (Integer)event.getValue("ERRORCODE");
		int nErrorCode;
		if (null != nErrCode) {
			nErrorCode = nErrCode.intValue();
		} else {
			nErrorCode = JposConst.JPOS_E_FAILURE;
		}
		
		Integer nErrCodeEx = (Integer)event.getValue("ERRORCODEEX");
		int nErrorCodeEx;
		if (null != nErrCodeEx) {
			nErrorCodeEx = nErrCodeEx.intValue();
		} else {
			nErrorCodeEx = 114;
		}

		Integer nErrLocus = (Integer)event.getValue("ERRORLOCUS");
		int nErrorLocus;
		if (null != nErrLocus) {
			nErrorLocus = nErrLocus.intValue();
		} else {
			nErrorLocus = JposConst.JPOS_EL_INPUT;
		}

		int nErrResp = 0;

		// The suggested response follows the locus. JPOS_EL_INPUT suggests clear, and any other
		// locus suggests continue-input.
		if (JposConst.JPOS_EL_INPUT == nErrorLocus) {
			nErrResp = JposConst.JPOS_ER_CLEAR;
		} else {
			nErrResp = JposConst.JPOS_ER_CONTINUEINPUT;
		}
		
		ErrorEvent errorEvent = new ErrorEvent(eventSource, nErrorCode, nErrorCodeEx, nErrorLocus, nErrResp);
		// Listeners may change the response on the event. It is read back below, after all
		// listeners have run.
		m_coCallback.fireErrorEvent(errorEvent);

		// Keep the input if the application chose to continue after a data error, 
		// otherwise return to idle and clear the input.
		if (JposConst.JPOS_EL_INPUT_DATA == nErrorLocus && JposConst.JPOS_ER_CONTINUEINPUT == errorEvent.getErrorResponse()) {
			m_bJposErrContinueInput = true;
		} else {
			m_nState = JposConst.JPOS_S_IDLE;
			// Besides resetting state, this drains any other queued card data and releases the
			// listener registration.
			clearInput();
		}

	}

	/**
	 * The incoming message is ignored, and the event is always fired with zero number, zero data
	 * and an empty object.
	 */
	public void FireDirectIOEvent(RouterMessage event) {
		BaseControl eventSource = m_coCallback.getEventSource();
		DirectIOEvent directIOEvent = new DirectIOEvent(eventSource, 0, 0, "");
		m_coCallback.fireDirectIOEvent(directIOEvent);
	}

	/**
	 * The message content is unused, and the output id is always 0.
	 */
	public void FireOutputCompleteEvent(RouterMessage event) {
		BaseControl eventSource = m_coCallback.getEventSource();
		OutputCompleteEvent outputCompleteEvent = new OutputCompleteEvent(eventSource, 0);
		m_coCallback.fireOutputCompleteEvent(outputCompleteEvent);
	}
    
	/**
	 * The message content is unused, and the status is always 0.
	 */
	public void FireStatusUpdateEvent(RouterMessage event) {
		BaseControl eventSource = m_coCallback.getEventSource();
		StatusUpdateEvent statusUpdateEvent = new StatusUpdateEvent(eventSource, 0);
		m_coCallback.fireStatusUpdateEvent(statusUpdateEvent);
	}

	
}//class MSRService
