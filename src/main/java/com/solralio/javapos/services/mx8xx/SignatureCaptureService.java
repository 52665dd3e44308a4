package com.solralio.javapos.services.mx8xx;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.Version;
import com.solralio.javapos.admin.PropertiesAdmin;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;
import com.solralio.util.Ascii;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.SignatureCaptureService113;

/**	
 * JavaPOS signature capture device service implementation for Mx8xx.
 * @see	jpos.services.SignatureCaptureService
 * @see jpos.SignatureCapture
 * @see jpos.events.DataEvent
 * @see com.solralio.javapos.services.DeviceService
 * @see com.solralio.javapos.devices.DeviceEventHandler
 */
public class SignatureCaptureService extends DeviceService
                implements SignatureCaptureService113, DeviceEventHandler{
    final static int    m_maximumX = 4096;
    final static int    m_maximumY = 4096;
    final static String VF_SIG_HEADER = "VFISIG00";
    final static int    SO1_HEADER_SIZE = 14;
    final static int    RAWDATA_HEADER_SIZE = 10;

	private int m_nAccumSigBytes = 0;
	private int m_nTotalSigBytes = 0;
	private int m_nRTotalSigBytes = 0;
	private String m_imageType = "";
	private Point[]	m_points = null;
	private Point[]	m_Rpoints = null;
	private byte[]	m_rawData = null;
	private byte[]	m_RrawData = null;
	private String	m_strClearAreaFlag;
	private String	m_strDisplayMode;
	private String	m_strDoneTimeOut;
	private String	m_strEndian;
	private String	m_strEndTimeOut;
	private String	m_strEndX;
	private String	m_strEndY;
	private String	m_strSaveMode;
	private String	m_strSigCapForm;
	private String	m_strStartTimeOut;
	private String	m_strStartX;
	private String	m_strStartY;
	private String	m_strSigResolution;
	private boolean m_bRealTimeData;
	private boolean m_bRealTimeDataEnable;

	/** Creates an instance of SignatureCaptureService */
    public SignatureCaptureService(){
		m_method = "SigCap_SO";
  		m_nListenerID = 3;
		m_deviceServiceDescription = "com.solralio.javapos.services.mx8xx.SignatureCaptureService";
		m_physicalDeviceDescription = "SolraLio Mx8xx multipayment device.";
		m_physicalDeviceName = "Mx8xx";
		m_deviceServiceVersion = 1013000;
		m_eventHandler = this;
		VFLog.log(m_method, 4, "JavaPOS driver version: " + Version.getVersionString() + 
		" - Opening service object - " + this.m_deviceServiceDescription);
    }

	/**
	 * Opens the CorePOS SignatureCapture Service
	 * @throws JposException Indicates an error occurred when opening the dev.
	 */
	public void open (String name, EventCallbacks callbacks) throws JposException {
		// The serviceType entry is overwritten whenever it is absent or non-empty, so after this
		// block it always names the signature capture service unless it was present and empty.
		if (!m_jposEntry.hasPropertyWithName( "serviceType" ) || 
			( ((String) m_jposEntry.getPropertyValue( "serviceType" ) ).length() >= 1 ) )
		{
			// Use value specified in Service interface definition
			m_jposEntry.addProperty( "serviceType", PropertiesAdmin.SIGCAPSERVICE);
		}
		super.open(name, callbacks);

		// AutoDisable starts off for this service; setAutoDisable below can turn it on or off.
		m_bAutoDisable = false; // default for this service
		if (m_jposEntry != null) {
			if( m_jposEntry.hasPropertyWithName("ClearAreaFlag") ) {
				m_strClearAreaFlag = (String) m_jposEntry.getPropertyValue("ClearAreaFlag");
			}
			if( m_jposEntry.hasPropertyWithName("DisplayMode") ) {
				m_strDisplayMode = (String) m_jposEntry.getPropertyValue("DisplayMode");
			}
			if( m_jposEntry.hasPropertyWithName("DoneTimeOut") ) {
				m_strDoneTimeOut = (String) m_jposEntry.getPropertyValue("DoneTimeOut");
				while( m_strDoneTimeOut.length()<3) m_strDoneTimeOut = "0" + m_strDoneTimeOut;
			}
			if( m_jposEntry.hasPropertyWithName("Endian") ) {
				m_strEndian = (String) m_jposEntry.getPropertyValue("Endian");
			}
			if( m_jposEntry.hasPropertyWithName("EndTimeOut") ) {
				m_strEndTimeOut = (String) m_jposEntry.getPropertyValue("EndTimeOut");
				while( m_strEndTimeOut.length()<3) m_strEndTimeOut = "0" + m_strEndTimeOut;
			}
			if( m_jposEntry.hasPropertyWithName("EndX") ) {
				m_strEndX = (String) m_jposEntry.getPropertyValue("EndX");
				while( m_strEndX.length()<3) m_strEndX = "0" + m_strEndX;
			}
			if( m_jposEntry.hasPropertyWithName("EndY") ) {
				m_strEndY = (String) m_jposEntry.getPropertyValue("EndY");
				while( m_strEndY.length()<3) m_strEndY = "0" + m_strEndY;
			}
			if( m_jposEntry.hasPropertyWithName("SaveMode") ) {
				m_strSaveMode = (String) m_jposEntry.getPropertyValue("SaveMode");
			}
			if( m_jposEntry.hasPropertyWithName("SIGCAP_FORM") ) {
				m_strSigCapForm = (String) m_jposEntry.getPropertyValue("SIGCAP_FORM");
			}
			if( m_jposEntry.hasPropertyWithName("StartTimeOut") ) {
				m_strStartTimeOut = (String) m_jposEntry.getPropertyValue("StartTimeOut");
				while( m_strStartTimeOut.length()<3) m_strStartTimeOut = "0" + m_strStartTimeOut;
			}
			if( m_jposEntry.hasPropertyWithName("StartX") ) {
				m_strStartX = (String) m_jposEntry.getPropertyValue("StartX");
				while( m_strStartX.length()<3) m_strStartX = "0" + m_strStartX;
			}
			if( m_jposEntry.hasPropertyWithName("StartY") ) {
				m_strStartY = (String) m_jposEntry.getPropertyValue("StartY");
				while( m_strStartY.length()<3) m_strStartY = "0" + m_strStartY;
			}
			if( m_jposEntry.hasPropertyWithName("SigResolution") ) {
				m_strSigResolution = (String) m_jposEntry.getPropertyValue("SigResolution");
				while( m_strSigResolution.length()<3) m_strSigResolution = "0" + m_strSigResolution;
			}
		} else {
			// Default values (if no entry found)
			m_strClearAreaFlag = "0";
			m_strDisplayMode = "0";		// normal
			m_strDoneTimeOut = "012";	// 12 secs
			m_strEndian = "0";			// big endian
			m_strEndTimeOut = "012";	// 12 secs
			m_strEndX = "312";			// default signature suggestion
			m_strEndY = "224";			// default signature suggestion
			m_strSaveMode = "0";		// raw image data
			m_strSigCapForm = null;
			m_strStartTimeOut = "120";	// 2 minutes
			m_strStartX = "008";		// default signature suggestion
			m_strStartY = "132";		// default signature suggestion
			m_strSigResolution = "000";
		}
	}

	/**
	 * Provides the SignatureCapture Service's ability to support a screen
	 * and could display a submission form signature image.
	 * @throws JposException Indicates an error occurred when opening the dev.
	 */
	public boolean getCapDisplay() throws JposException{
		return false;
	}

	/**
	 * Provides the SignatureCapture Service's ability to support real time data.
	 * @throws JposException Indicates an error occurred when opening the dev.
	 */
	public boolean getCapRealTimeData() throws JposException{
		return false;
	}

	/**
	 * Provides the SignatureCapture Service's ability to support user terminable.
	 * @throws JposException Indicates an error occurred when opening the dev.
	 */
	public boolean getCapUserTerminated() throws JposException{
		return true;
	}

	/**
	 * Enable or disables the SignatureCapture device.
	 * @throws JposException Indicates an error occurred when opening the dev.
	 */
	public void setDeviceEnabled(boolean enabled) throws JposException{
		//  Make sure service is claimed prior to Enabling it.
		okToProceed(DeviceService.CHKLVL_CLAIMED);
		super.setDeviceEnabled(enabled);
	}

	/**
	 * Gets the AutoDisable property of the SignatureCapture Service
	 * @throws JposException Indicates an error occurred when opening the dev.
	 */
	public boolean getAutoDisable () throws JposException{
		return false;
	}

	/**
	 * Sets the AutoDisable property of the SignatureCapture Service
	 * @throws JposException Indicates an error occurred when setting the prop.
	 */
	public void setAutoDisable(boolean m_bAutoDisable)
	throws JposException{

		// Both true and false are stored, so AutoDisable can be turned off again
		// through this setter.
		this.m_bAutoDisable = m_bAutoDisable;
	}

    /**
	 * Gets the SignatureCapture service's DataCount property.
	 * @return Returns the current value of the DataCount event queue.
     */
    public int getDataCount() throws JposException{
		return m_nDataCount;
	}

    /**
	 * Gets the SignatureCapture service's DataEventEnabled property.
	 * @throws JposException Indicates an error occurred.
     */
    public boolean getDataEventEnabled() throws JposException{
		return m_bDataEventEnabled;
	}

	/**
	 * Sets the SignatureCapture service's DataEventEnabled property.
	 * @throws JposException Indicates an error occurred.
	 */
	public void setDataEventEnabled(boolean m_bDataEventEnabled)
	throws JposException{
		this.m_bDataEventEnabled = m_bDataEventEnabled;
		if(this.m_bDataEventEnabled){
			// Enabling data events signals the event thread so that data queued while events were
			// disabled is delivered.
			m_eventThread.setEvent(401);
		}
		VFLog.log(m_method, 4, "DataEventEnabled is set");
	}

	/**
	 * Gets the SignatureCapture service's MaximumX property.
	 * @return Returns the maximum value of the X axis.
     */
    public int getMaximumX() throws JposException{
		return m_maximumX;
	}

	/**
	 * Gets the SignatureCapture service's MaximumY property.
	 * @return Returns the maximum value of the Y axis.
     */
    public int getMaximumY() throws JposException{
		return m_maximumY;
	}

	/**
	 * Gets the SignatureCapture service's PointArray property.
	 * @return Returns the array of Points captured.
     */
    public Point[] getPointArray() throws JposException{
		// After a real-time capture the points built from the latest real-time packet are returned
		// instead of the batch signature points.
		if(m_bRealTimeData)
			return m_Rpoints;
		else
			return m_points;
	}

	/**
	 * Gets the SignatureCapture service's RawData property.
	 * @return Returns the raw data value captured.
     */
    public byte[] getRawData() throws JposException{
		return m_rawData;
	}

	/**
	 * Gets the SignatureCapture service's RealTimeDataEnabled property.
	 * @throws JposException Indicates an error occurred.
     */
    public boolean getRealTimeDataEnabled() throws JposException{
		return m_bRealTimeDataEnable;
	}

	/**
	 * Sets the SignatureCapture service's RealTimeDataEnabled property.
	 * @throws JposException Indicates an error occurred.
     */
    public void setRealTimeDataEnabled(boolean m_bRealTimeDataEnable) throws JposException{
		this.m_bRealTimeDataEnable = m_bRealTimeDataEnable;
	}

	/**
	 * Starts signature capture.  
	 * @throws JposException.
	 */
    public void beginCapture(String formName) throws JposException{
		String compositeCommand = "";
		String batchSigCapParam = "";
		String batchSigCapClearArea = "";
		String sigCapForm = "";
		String sigCapFormSubmit = "";
		String comm = "";
		String separator = "<RS>";
		String sigFName = "";
		String username = "";

		okToProceed(DeviceService.CHKLVL_ENABLED);
		// Clear up the old data
		this.m_points	= null;
		this.m_rawData	= null;
		// A non-empty form name argument wins over the configured SIGCAP_FORM entry; with neither,
		// no form commands are sent.
		if( formName!=null && 0 < formName.length() ) {
			sigFName = formName;
		} else if( m_strSigCapForm!=null ) {
			sigFName = m_strSigCapForm;
		} else {
			sigFName = "";
		}

		this.clearMSRRequest();
		if(m_strStartTimeOut!=null && m_strDoneTimeOut!=null && m_strDisplayMode!=null &&
		   m_strEndian!=null && m_strSigResolution!=null && m_strSaveMode!=null) {
		   
			
			/********* S03<wait> <Du> <Dis> <Endian> <Res> <Format> **********/
			//--- Set parameter(1,3,4,6,8,9,+f)
			/** Parameter(1):Start response time **/
			comm = "S03" + m_strStartTimeOut;
			/** Parameter(3):down time **/
			comm += m_strDoneTimeOut;
			/** Parameter(4):display mode  0-normal display 1-full display**/
			comm += m_strDisplayMode;
			/** Parameter(6):SignatureEndian  0-big endian 1-small endian**/
			comm += m_strEndian;
			/** Parameter(8):Signature resolution **/
			comm += m_strSigResolution;
			/** Parameter(9):Format of data saved 0-raw data 1-VF *.sig format **/
			if( m_bRealTimeDataEnable ) {
				// Real-time mode forces save mode "R"; otherwise the value is re-read from the
				// registry entry each time, since a previous real-time capture overwrote the
				// field.
				m_strSaveMode = "R";
			} else {
				m_strSaveMode = (String) m_jposEntry.getPropertyValue("SaveMode");
			}
			comm += m_strSaveMode;
			/** Parameter(10):Username output flag  0-not output 1-output**/
			username = "0";
			comm += username;

			compositeCommand = comm;
			try {
				batchSigCapParam = compositeCommand;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if( m_strStartX!=null && m_strStartY!=null && m_strEndX!=null &&
		    m_strEndY!=null && m_strClearAreaFlag!=null) {
		    
			/** Parameter(27):start point of signature, X,Y coordinates **/
			comm = "S04" + m_strStartX;
			comm += m_strStartY;
			/** Parameter(28):end point of signature, X,Y coordinates **/
			comm += m_strEndX;
			comm += m_strEndY;
			/** Parameter(29):whether to erase signature engraving area 0-erase 1-not erase**/
			comm += m_strClearAreaFlag;

			compositeCommand = comm;			
			try {
				batchSigCapClearArea = compositeCommand;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/****** XIFM<FS><name><FS><pre-post> ******/
		//--- Write to form(name,pre-post)
		if(sigFName.length() > 0) {
			comm = "XIFM" + "<FS>"  + sigFName  + "<FS>" + "1";
			try {
				sigCapForm=comm;
				m_deviceState.setActiveListener(m_nListenerID);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			/****** XSFM<FS><pre-post> ******/
			//--- Display form
			comm = "XSFM" + "<FS>" + "1";
			try {
				sigCapFormSubmit=comm;
				m_deviceState.setActiveListener(m_nListenerID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Start up signature capture
		comm = "XBATCH" + "<FS>" + batchSigCapParam + separator + batchSigCapClearArea + separator + 
			sigCapForm + separator + sigCapFormSubmit + separator  + "S00";
		compositeCommand = comm;
		try {
			String cmd = Ascii.UnBracket(compositeCommand);
			sendDeviceCommand(cmd);
			m_deviceState.setActiveListener(m_nListenerID);
		} catch (JposException je) {
			reEnableMSRDevice();
			throw je;
		} catch (Exception e) {
			reEnableMSRDevice();
			throw new JposException(JposConst.JPOS_E_FAILURE, "An exception occured while attempting to comunicate with device.", e);
		}
	}

	/** 
	 * Ends signature capture.  
	 * @throws JposException.
	 */
    public void endCapture() throws JposException{
		// Make sure service is Enabled prior to using it...
		okToProceed(DeviceService.CHKLVL_ENABLED);

		// After the end command is sent, the MSR service is re-enabled because capture set-up
		// cleared the MSR request.
		String comm = "72";
		try {
			sendDeviceCommand(comm);
		} catch (JposException je) {
			throw je;
		} catch (Exception e){
			throw new JposException(JposConst.JPOS_E_FAILURE, "An exception occured while attempting to comunicate with device.", e);
		}
		if( m_bAutoDisable )
			m_bDeviceEnabled = false;
		// re-enable the MSR service
		reEnableMSRDevice();
	}

	/** 
	 * Execute vendor specific commands.  
	 * @throws JposException.
	 */
    public void directIO(int command, int[] data, Object object)
	throws JposException {
		// Parameter checking
		if ((String) object == null)
			throw new JposException(JposConst.JPOS_E_FAILURE,
									"directIO: invalid parameter(s): command=["
										+ command + "], " + "data[0]=[" +
										data[0] + "], " + "object =[" +
										object + "]");

		super.directIO(command, data, object);
	}

	/**
	 * Method called from close() method to perform Device Service-specific 
	 * shut down tasks.
	 * @throws JposException If any errors occur while performing class-specific 
	 * shut-down tasks.
	 */
	public void close() throws JposException {
		this.clearInput();
		super.close();
	}

	/**
	 * Releases resources that were acquired during device connection.
	 * @throws jpos.JposException indicating a SERVICE error, specific to the implemented device
	 **/
	public void release() throws JposException {
		this.clearInput();
		super.release();
	}

	/**
	 * Clears Input variables.
	 */
	public void clearInput() {
		VFLog.log(m_method, 1, "Inside clearInput()");
		this.clearProperties();
		// reset the data count
		m_nDataCount = 0;
		// reset the erroroutstanding flag
		m_bJposErrContinueInput = false;
		// update state.
		m_nState = m_deviceState.getDeviceState();
		// free the channel
		m_deviceState.releaseActiveListener(m_nListenerID);
		//
		// empty the queue
		while( !m_eventDataQueue.isEmpty() )
			// Dequeue everything
			try {
				m_eventDataQueue.take();
			} catch (InterruptedException ie){
				m_eventDataQueue = new LinkedQueue();
			}
	}
	
	/**
	 * Clears the signature accumulation state.
	 */
	private void clearProperties(){
		m_nAccumSigBytes = 0;
		m_nTotalSigBytes = 0;
		m_imageType = "";
		m_rawData   = null;
	}

	/*****************************************************************************/
	/****************************** EVENT HANDLING *******************************/
	/*****************************************************************************/

	/**
     * Handles device event messages.
     * @param message An event RouterMessage.
     */
	public void  handleEvent (RouterMessage message) {

		//----------------------------------------------------------
		// header event
		//----------------------------------------------------------
		final byte[] headerData = (byte[]) message.getValue("SIGHEADER");
		if (null != headerData) {
			if (false == this.headerEvent(headerData)) {
				// A malformed header ends the exchange: the channel is released and an input-data
				// error is queued in place of any data.
				m_deviceState.releaseActiveListener(m_nListenerID); // release. comm was completed
				m_nState = JposConst.JPOS_S_ERROR;

				final RouterMessage errorMessage = new RouterMessage();
				errorMessage.setValue("MSGTYPE", new Integer(112));
				errorMessage.setValue("ERRORCODE", new Integer(JposConst.JPOS_E_FAILURE));
				errorMessage.setValue("ERRORCODEEX", new Integer(114));
				errorMessage.setValue("ERRORLOCUS", new Integer(JposConst.JPOS_EL_INPUT_DATA));
				this.updateEventQueue(errorMessage);
			} else {
				// For real time data, there will be no data events
				if( (null == m_rawData || 0 == m_nTotalSigBytes) && !m_bRealTimeData ) {
					// We have to send valid rawdata to the application along with 
					// the error message
					m_deviceState.releaseActiveListener(m_nListenerID); // release. comm was completed
					// placeholder data of one byte
					m_rawData = new byte[1];
					final RouterMessage dataMessage = new RouterMessage();
					dataMessage.setValue("MSGTYPE", new Integer(111));
					dataMessage.setValue("BINARYDATA", m_rawData);
					if(true == updateEventQueue(dataMessage)){
						m_nDataCount++;
					}
				}
			}

			return;
		}

		//----------------------------------------------------------
		// data event
		//----------------------------------------------------------
		m_deviceState.releaseActiveListener(m_nListenerID); // release. comm was completed
		final byte[] sigData = (byte[]) message.getValue("SIGDATA");
		if (null != sigData) {
			if (false == this.sigDataEvent(sigData)) {
				m_nState = JposConst.JPOS_S_ERROR;
				final RouterMessage errorMessage = new RouterMessage();
				errorMessage.setValue("MSGTYPE", new Integer(112));
				errorMessage.setValue("ERRORCODE", new Integer(JposConst.JPOS_E_FAILURE));
				errorMessage.setValue("ERRORCODEEX", new Integer(114));
				errorMessage.setValue("ERRORLOCUS", new Integer(JposConst.JPOS_EL_INPUT_DATA));
				this.updateEventQueue(errorMessage);
			}

			return;
		}

		// error: null data - shouldn't get here
		VFLog.log( m_method, 5, "NULL data param in event message." );
	}

	private boolean headerEvent(byte[] headerData) {
		boolean    bContinue = true;

		this.clearProperties();

		// A header shorter than 14 bytes is rejected before any parsing; the first 5 bytes are
		// either the "RTCAP" marker or the decimal total byte count, and byte 9 holds the
		// one-character image type, so a shorter buffer would fail on the substring reads below.
		if (SignatureCaptureService.SO1_HEADER_SIZE > headerData.length) {
			m_nTotalSigBytes = 0;
			return false;
		}
		
		VFLog.log(m_method, 0, "headerEvent - headerData: ", headerData);
		String sHeaderData = new String(headerData , 0 , 5);

		// Real-time mode is latched here and steers every later packet to sigRealDataEvent and
		// every conversion to convertRealRaw until the next non-RTCAP header clears it; image type
		// "0" keeps convertRawData from treating the data as a file.
		if(sHeaderData.equals("RTCAP")){
			m_bRealTimeData = true;
			m_imageType = "0";
			return true;
		}

		m_bRealTimeData = false;
		try {
			// The count is five ASCII digits, so at most 99999 bytes; for example "01234" means
			// 1234 bytes of signature follow across one or more data packets.
			m_nTotalSigBytes = Integer.parseInt(sHeaderData);
		} catch (NumberFormatException nfe) {
			m_nTotalSigBytes = 0;
			return false;
		}
		if (0 > m_nTotalSigBytes) {
			m_nTotalSigBytes = 0;
			return false;
		}
		m_imageType = new String(headerData , 9 , 1);
		// Check if the size of the data to be received is zero.
		if( 0 == m_nTotalSigBytes )
			return bContinue;
		// The accumulator is sized exactly to the announced total; sigDataEvent copies each packet
		// at offset m_nAccumSigBytes and compares the sum against this total on the final packet.
		m_rawData = new byte[m_nTotalSigBytes];
		return bContinue;
	}

	/**
	 * Queues a data event for a real-time signature data packet.
	 * @param data The received signature data packet.
	 * @return always true
	 */
	private boolean sigRealDataEvent(byte[] data) {
		final int EXPECTED_HEADER_SIZE = 5;
		int        nxt = 0;
		boolean    bContinue = true;

		String	 sigStatus = new String(data , 0 , 1);
		String   sigDataSize = new String(data , 1 , 4);
		
		// In real-time mode "N" and "c" are status-only packets: they queue an empty DataEvent
		// tagged with REALSIGSTATUS, which FireDataEvent maps to DataEvent status 3 and 2
		// respectively without touching m_nDataCount.
		if(sigStatus.equals("N")){
			final RouterMessage dataMessage = new RouterMessage();
			dataMessage.setValue("MSGTYPE", new Integer(111));
			byte []statusForRealData_N = new byte [0];
			dataMessage.setValue("BINARYDATA", statusForRealData_N);
			dataMessage.setValue("REALSIGSTATUS", "N");
			if(true == updateEventQueue(dataMessage)){
				m_nDataCount++;
			}
			
			m_RrawData = null;
			return bContinue;
		}
		else if(sigStatus.equals("c")){
			final RouterMessage dataMessage = new RouterMessage();
			dataMessage.setValue("MSGTYPE", new Integer(111));
			byte []statusForRealData_C = new byte [0];
			dataMessage.setValue("BINARYDATA", statusForRealData_C);
			dataMessage.setValue("REALSIGSTATUS", "c");
			if(true == updateEventQueue(dataMessage)){
				m_nDataCount++;
			}
			
			m_RrawData = null;
			return bContinue;
		}

		try {
			nxt = Integer.parseInt(sigDataSize);
		} catch (NumberFormatException nfe) {
			return false;
		}
		if( 0 > nxt )
			return false;
		// Unlike the batch path, a zero length is accepted here and yields an empty array; each
		// packet is delivered on its own rather than accumulated.
		m_RrawData = new byte[ nxt ];
		try {
			System.arraycopy( data, EXPECTED_HEADER_SIZE, m_RrawData, 0, nxt);
		} catch (ArrayIndexOutOfBoundsException e){ 
			bContinue = true;
		}

 		VFLog.log(m_method, 0, "sigDataEvent - sigData: ", data);
		VFLog.log(m_method, 0, "sigDataEvent - m_rawData: ", m_RrawData);

		final RouterMessage dataMessage = new RouterMessage();
		dataMessage.setValue("MSGTYPE", new Integer(111));
		dataMessage.setValue("BINARYDATA", m_RrawData);

		// Fire a DataEvent
		if(true == updateEventQueue(dataMessage)){
			m_nDataCount++;
		}
		
		m_RrawData = null;
		return bContinue;
	}


	/**
	 * Accumulates a signature data packet and queues a data event once all data is received.
	 * @param data The received signature data packet.
	 * @return true if raw data received, raw data transferred into accumulator, all transferred;
	 *              false otherwise
	 */
	private boolean sigDataEvent(byte[] data) {
		final int EXPECTED_HEADER_SIZE = 5;
		int        nxt = 0;
		boolean    bContinue = true;

		if ( m_bRealTimeData )
			return this.sigRealDataEvent(data);

		// Check if the size of the data to be received is zero.
		if( 0 == m_nTotalSigBytes )
			return bContinue;

		String	 sigStatus = new String(data , 0 , 1);
		String   sigDataSize = new String(data , 1 , 4);
		
		// check if the data read is non- zero length
		try {
			nxt = Integer.parseInt(sigDataSize);
		} catch (NumberFormatException nfe) {
			return false;
		}

		// if nxt is zero or negative, we cant process any further
		if( 0 >= nxt )
			return false;
		if( null == data )
			return false;
		if( null == m_rawData )
			return false;


		try {
			// Each packet is a 1-byte status, a 4-digit length and then the payload, so the
			// payload starts at offset 5; a length of "0250" copies 250 bytes. An overrun of
			// either array is swallowed here, but m_nAccumSigBytes still grows by nxt.
			System.arraycopy( data, EXPECTED_HEADER_SIZE, m_rawData, this.m_nAccumSigBytes, nxt);
		} catch (ArrayIndexOutOfBoundsException e){ 
			bContinue = true;
		}
		m_nAccumSigBytes += nxt; 

 		VFLog.log(m_method, 0, "sigDataEvent - sigData: ", data);
		VFLog.log(m_method, 0, "sigDataEvent - m_rawData: ", m_rawData);

		// Status "N" marks the last packet; only then must the accumulated count equal the header
		// total exactly, otherwise the whole signature is reported as an input-data error.
		if( 0 == sigStatus.compareToIgnoreCase("N") ) {
			if( m_nAccumSigBytes != this.m_nTotalSigBytes )
				return false; // error

			final RouterMessage dataMessage = new RouterMessage();
			dataMessage.setValue("MSGTYPE", new Integer(111));
			dataMessage.setValue("BINARYDATA", m_rawData);

			// Fire a DataEvent
			if(true == updateEventQueue(dataMessage)){
				m_nDataCount++;
			}
			

			// The buffer is dropped once queued so a stray later packet fails the null check above
			// instead of writing into a delivered array.
			m_rawData = null;
		} else {
			// check to see if more than expected, and signal error. 
			if( m_nAccumSigBytes >= this.m_nTotalSigBytes )
				bContinue = false;
		}
		return bContinue;
	}

	/**
	 * Converts raw data into an array of points.
	 * @return boolean true if successful.
	 */
	private boolean convertRealRaw() {
		ByteArrayInputStream bais = new ByteArrayInputStream( m_rawData );
		DataInputStream      imageInStream = new DataInputStream( bais );
		String               strPoints;
		int                  nTotalPoints = 0;
		boolean              bContinue = true;

		m_Rpoints = null;
		try {
			// The Real Time Raw Data is in a list of short x, short y series.
			Integer x;
			Integer y;

			// Real-time data has no header, only big-endian short x, short y pairs, so 4 bytes per
			// point; 40 bytes give 10 points and trailing bytes that do not fill a pair are
			// ignored.
			nTotalPoints = m_rawData.length / 4;
			VFLog.log(m_method, 0, "convertRawData - TotalPoints = " + nTotalPoints);
			m_Rpoints = new Point[nTotalPoints];

			int i;
			strPoints = new String();
			for(i = 0; i < nTotalPoints; i++) {
				m_Rpoints[i] = new Point(imageInStream.readShort(),
										 imageInStream.readShort());
				if( VFLog.logNeeded(m_method, 0) ) {
					x = new Integer( m_Rpoints[i].x);
					y = new Integer( m_Rpoints[i].y);
					strPoints = strPoints + x.toString() + "," + y.toString() + ":";
				}
			}
			VFLog.log(m_method, 0, "convertRawData - read all points");
			VFLog.log(m_method, 0, "convertRawData - Points follow:\r\n" + strPoints);
			bais.close();
			imageInStream.close();
		} catch (IOException ioe) {
			m_points = null;
			bContinue = false;
			VFLog.log(m_method, 5, "Exception occurred while parsing raw sig data.", ioe);
		}
		return bContinue;
	}

	/**
	 * Converts raw data into an array of points.
	 * @return boolean true if successful.
	 */
	private boolean convertRawData() {
		boolean					bContinue = true;
		String					strPoints = null;
		final int				MAX_HEADER_SIZE = 8;
		int nTotalPoints = 0;

		if( m_bRealTimeData )
			return this.convertRealRaw();

		// If the image type is not a binary file then there is no need
		// to parse the rawData to get the array of points.
		if( 0 != Integer.parseInt(m_imageType) ) {
			VFLog.log(m_method, 2, "Image type is TIFF, cannot convert to point array.");
			m_points = null;

			DataOutputStream	imageOutFile = null;

			try {
				imageOutFile = new DataOutputStream ( new FileOutputStream( "SigCap.tif" ) );
				imageOutFile.write(m_rawData);
				imageOutFile.close();
				imageOutFile = null;
			} catch (IOException ioe) {
				bContinue = false;
				VFLog.log(m_method, 5, "Exception occurred while writing raw sig data.", ioe);
			}

			return bContinue;
		}

		if( VFLog.logNeeded(m_method, 0) ) {
			strPoints = "*** m_rawData: " + new String( Ascii.byteArrayToHexString( this.m_rawData , true ));
			VFLog.log(m_method, 0, strPoints);
		}

		// convert raw data to array of points
		ByteArrayInputStream bais = new ByteArrayInputStream( m_rawData );
		DataInputStream      imageInStream = new DataInputStream( bais );
		try {
			byte[] header = new byte[ MAX_HEADER_SIZE ];
			// For *.sig header...
			imageInStream.readFully( header, 0, MAX_HEADER_SIZE );
			if( 0 != new String( header, 0, header.length ).compareTo( SignatureCaptureService.VF_SIG_HEADER ) ) {
				bContinue = false;
			} else {
				// The count is a signed short, so a value above 32767 reads as negative and the
				// array allocation throws NegativeArraySizeException, which the IOException
				// handler does not catch.
				nTotalPoints = imageInStream.readShort();
				VFLog.log(m_method, 0, "convertRawData - TotalPoints = " + nTotalPoints);
				m_points = new Point[nTotalPoints];
		    
				int i;
				strPoints = new String();
				for(i = 0; i < nTotalPoints; i++) {
					m_points[i] = new Point( imageInStream.readShort(), imageInStream.readShort());
					if( VFLog.logNeeded(m_method, 0) ) {
						Integer x = new Integer( m_points[i].x);
						Integer y = new Integer( m_points[i].y);
						strPoints = strPoints + x.toString() + "," + y.toString() + ":";
					}
				}
				VFLog.log(m_method, 0, "convertRawData - read all points");
				VFLog.log(m_method, 0, "convertRawData - Points follow:\r\n" + strPoints);
			}
			bais.close();
			imageInStream.close();
		} catch (IOException ioe) {
			m_points = null;
			bContinue = false;
			VFLog.log(m_method, 5, "Exception occurred while parsing raw sig data.", ioe);
		} finally {
			imageInStream = null;
			bais = null;
		}

		return bContinue;
	}

	/**
	 * Sends FireDataEvent if successfully converted raw data to an array of points.
	 * @param message An event RouterMessage.
	 */
	public void FireDataEvent(RouterMessage message) {
		// Signature capture data...
		m_rawData = (byte[]) message.getValue("BINARYDATA");
		String sigStatus = (String)message.getValue("REALSIGSTATUS");
		BaseControl   baseInst = m_coCallback.getEventSource();
		DataEvent     deTemp;
		if(sigStatus != null){
			if(sigStatus.equals("N"))	{
				deTemp = new DataEvent(baseInst,3);
				m_coCallback.fireDataEvent(deTemp);
				return;
			}
			else if(sigStatus.equals("c")){
				deTemp = new DataEvent(baseInst,2);
				m_coCallback.fireDataEvent(deTemp);
				return;
			}
		}
		
		int nStatus = 0;

		// one queued event is being consumed
		m_nDataCount--;

		if( null != m_rawData) {
			nStatus = m_rawData.length;
			// Batch data shorter than 10 bytes, including the one-byte placeholder, cannot hold a
			// valid image and is reported as an error; real-time packets skip this length check.
			if( (SignatureCaptureService.RAWDATA_HEADER_SIZE > nStatus && !m_bRealTimeData)
					|| !this.convertRawData() ) {
				final RouterMessage errorMessage = new RouterMessage();
				errorMessage.setValue("ERRORCODE", 
					new Integer(JposConst.JPOS_E_FAILURE));
				errorMessage.setValue("ERRORCODEEX", 
					new Integer(114));
				errorMessage.setValue("ERRORLOCUS", 
					new Integer(JposConst.JPOS_EL_INPUT_DATA));
				VFLog.log(m_method, 5, "FireErrorEvent - m_rawData.length: "+ nStatus);
				VFLog.log(m_method, 5, "FireErrorEvent - m_rawData: ", m_rawData);
				VFLog.log(m_method, 5, "FireErrorEvent -convertRawData: FAILURE");
				FireErrorEvent(errorMessage);
				return;
			}
		}

		// The DataEvent status is the byte length of the raw data, or 0 when none was attached.
		deTemp = new DataEvent(baseInst,nStatus);
		m_coCallback.fireDataEvent(deTemp);
	}

	/**
	 * Sends FireErrorEvent if formatting raw data failed.
	 */
	public void FireErrorEvent(RouterMessage message) {
		// Signature capture data...
		BaseControl   baseInst = m_coCallback.getEventSource();
		ErrorEvent eeTemp;
		
		Integer mesErrorCode = (Integer) message.getValue("ERRORCODE");
		int errorCode = ( null != mesErrorCode ? mesErrorCode.intValue() : JposConst.JPOS_E_FAILURE);

		Integer mesErrorCodeEx = (Integer) message.getValue("ERRORCODEEX");
		int errorCodeEx = ( null != mesErrorCodeEx ? mesErrorCodeEx.intValue() : 114);
		
		Integer mesErrorLocus = (Integer) message.getValue("ERRORLOCUS");
		int errorLocus = ( null != mesErrorLocus ? mesErrorLocus.intValue() : JposConst.JPOS_EL_INPUT); 
		
		int errorResponse = 0;
		// An error reported at the plain input locus is answered with Clear; errors at the
		// input-data locus default to ContinueInput, and the application may change the response
		// in its handler.
		if (JposConst.JPOS_EL_INPUT == errorLocus)
			errorResponse = JposConst.JPOS_ER_CLEAR;
		else
			errorResponse = JposConst.JPOS_ER_CONTINUEINPUT;
		eeTemp = new ErrorEvent(baseInst,errorCode,errorCodeEx,errorLocus,errorResponse);
		
		m_coCallback.fireErrorEvent(eeTemp);

		// Input is cleared and the state returned to idle unless the error was an input-data error
		// that the application chose to continue past, in which case queued data is kept.
		if (!((JposConst.JPOS_EL_INPUT_DATA == errorLocus) &&
			  (JposConst.JPOS_ER_CONTINUEINPUT == eeTemp.getErrorResponse()))) {
			m_nState = 	JposConst.JPOS_S_IDLE;
			this.clearInput();
		}
	}

	/**
	 * Sends FireDirectIOEvent with the received binary data.
	 * @param message An event RouterMessage.
	 */
	public void FireDirectIOEvent(RouterMessage message) {
		BaseControl   baseInst = m_coCallback.getEventSource();
		VFLog.log(m_method, 2, "FireDirectIOEvent() - entered, datacount="+m_nDataCount);

		m_nDataCount--;

		byte[] data = (byte[]) message.getValue("BINARYDATA");

		DirectIOEvent deTemp = new DirectIOEvent(baseInst, 1, 0, data);
		VFLog.log(m_method, 0, "FireDirectIOEvent() - calling controlobject's fireDirectIOEvent");
		m_coCallback.fireDirectIOEvent(deTemp);
	}

	/**
     * Callback methods to send OUTPUT_COMPLETE, STATUS_UPDATE, etc. 
     * oneway events.
     * @param message An event RouterMessage.
     */
    public void FireOutputCompleteEvent(RouterMessage message) {
		OutputCompleteEvent oceTemp;
		oceTemp = new OutputCompleteEvent("",0);
		m_coCallback.fireOutputCompleteEvent(oceTemp);
	}
    public void FireStatusUpdateEvent(RouterMessage message) {
		StatusUpdateEvent sueTemp;
		sueTemp = new StatusUpdateEvent("",0);
		m_coCallback.fireStatusUpdateEvent(sueTemp);
	}

	/**
	 * Clears the captured raw data and point array.  
	 * @throws JposException.
	 */
	public void clearInputProperties() throws JposException {
		this.m_rawData = null;
		this.m_points = null;
	}

	/**
	 * Not supported.
	 * @throws JposException.
	 */
	public void compareFirmwareVersion(String firmwareFileName, int[] result)   
	throws JposException {
		JposException je = new JposException(JposConst.JPOS_E_ILLEGAL, 
			"compareFirmwareVersion is not supported by the " +
			this.m_deviceServiceDescription);
		throw je;
	}

	/**
	 * Not supported.
	 * @throws JposException.
	 */
	public void retrieveStatistics(String[] statList ) throws JposException {
		JposException je = new JposException(JposConst.JPOS_E_ILLEGAL, 
			"retrieveStatistics is not supported by the " +
			this.m_deviceServiceDescription);
		throw je;
	}

    /**
     * Performs a specific type of health check on the device.
     * @param level Values:
     * JposConst.JPOS_CH_INTERNAL: Internal Health Check
     * JposConst.JPOS_CH_EXTERNAL: External Health Check
     * JposConst.JPOS_CH_INTERACTIVE: Interactive Health Check
     */
	public void checkHealth(int level) throws JposException {
		final String HLTH_COMMAND = "XCHKHLTH";
		super.checkHealth(HLTH_COMMAND, false);
		
	}
	
	/**
	 * Re-enables the MSR device from SigCap
	 * @throws JposException
	 */
	private void reEnableMSRDevice() throws JposException{
		MSRService msr = MSRService.getMSRServiceObject();
		if(msr != null){
			msr.reEnableDevice();
		}
	}
	
}
