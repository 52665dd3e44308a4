package com.solralio.javapos.services.omni7k;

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
import java.util.Enumeration;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.SignatureCaptureService16;

/**
 * Signature capture service for the SolraLio OMNI7xxx multipayment device.
 * Implements SignatureCaptureService16.
 */
public class SignatureCaptureService extends DeviceService implements SignatureCaptureService16, DeviceEventHandler {

	//maximum coordinates reported by the device
	static final int m_maximumX = 4096;
	static final int m_maximumY = 4096;

	//generic parameters
	static final String VF_SIG_HEADER = "VFISIG00";
	static final int SO1_HEADER_SIZE = 14;
	static final int RAWDATA_HEADER_SIZE = 10;

	private int m_nAccumSigBytes = 0;		//running count of bytes received from device
	private int m_nTotalSigBytes = 0;
	private String m_imageType = "";
	private Point[] m_points = null;
	private byte[] m_rawData = null;

	/**
	 * Initializes the service description and hooks up the event handler.
	 */
	public SignatureCaptureService() {
		m_method				= "SigCap_SO";
		m_nListenerID			= 3;
		m_deviceServiceDescription = "com.solralio.javapos.services.omni7k.SignatureCaptureService";
		m_physicalDeviceDescription = "SolraLio OMNI7xxx multipayment device.";
		m_physicalDeviceName = "OMNI7K";
		m_deviceServiceVersion = 1006000;  //JavaPOS version is 1.6.0

		m_eventHandler = this;  //hook up our event handler to the base parent, DeviceService

		VFLog.log(m_method, 4,
				"JavaPOS driver version: " +	Version.getVersionString() + " - Opening service object - " + m_deviceServiceDescription);
	}

	/**
	 * Sets the service type if it is missing, then opens the service.
	 *
	 * @param deviceName logical name
	 * @param callbacks event callbacks
	 */
	public void open(String deviceName, EventCallbacks callbacks)
	throws JposException	{

		// A missing or empty serviceType is filled in before opening, because beginCapture finds
		// its settings by matching this service type.
		if((!m_jposEntry.hasPropertyWithName("serviceType")) ||
				(((String)m_jposEntry.getPropertyValue("serviceType")).length()<1)) 
			m_jposEntry.addProperty("serviceType", PropertiesAdmin.SIGCAPSERVICE);		
		super.open(deviceName, callbacks);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////// UPOS: COMMON PROPERTIES ///////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////



	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////// JPOS: COMMON PROPERTIES ///////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Capability of the device for reporting power state.
	 * @throws JposException
	 * @return JPOS_PR_NONE  power reporting is not supported
	 */
	public int getCapPowerReporting() throws JposException	{
		return JposConst.JPOS_PR_NONE;
	}

	/**
	 * Specifies whether power state reporting is enabled.
	 * @return JPOS_PN_DISABLED
	 */
	public int getPowerNotify() throws JposException	{
		return JposConst.JPOS_PN_DISABLED;
	}

	/**
	 * Setting PowerNotify is not supported.
	 *
	 * @throws JposException always
	 */
	public void setPowerNotify(int powerNotify) throws JposException	{
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"setPowerNotify is not supported by the " + m_deviceServiceDescription);
	}

	/**
	 * Indicates the current power state of the physical device
	 * @return JPOS_PS_UNKNOWN
	 */
	public int getPowerState() throws JposException	{
		return JposConst.JPOS_PS_UNKNOWN;
	}

	/**
	 * Indicates the capabilities of the output device.
	 * @return false, no display is supported.
	 */
	public boolean getCapDisplay() 	throws JposException {
		return false;
	}

	/**
	 * Indicates whether the device can return current readings during capture.
	 * @return false, real-time data is not supported.
	 */
	public boolean getCapRealTimeData() 	throws JposException {
		return false;
	}

	/**
	 * Indicates whether the device can prompt the user to terminate signature capture.
	 * @return true
	 */
	public boolean getCapUserTerminated() 	throws JposException {
		return true;
	}


	/**
	 * Sets the device enabled or disabled. By default, the device is disabled.
	 * @param deviceEnabled
	 * @throws JposException
	 */
	public void setDeviceEnabled(boolean deviceEnabled)
	throws JposException {
		super.setDeviceEnabled(deviceEnabled);
	}



	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////// JPOS: UPOSFormattedSignatureCapture Specific Properties ///////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/* 
		AutoDisable mode is not supported.  Always return false.
	 */
	public boolean getAutoDisable() throws JposException	{
		//VF  AutoDisable mode is not supported
		return false;
	}

	/*
		The value is stored, but getAutoDisable always reports false.
	 */
	public void setAutoDisable(boolean autoDisable) throws JposException	{
		// The stored value has no effect, because getAutoDisable always returns false.
		this.m_bAutoDisable = autoDisable;
	}


	/* 
    	Summary
		Specifies the number of data events which are queued and waiting to be processed.
		DataCount does not count other event types.
	 */
	public int getDataCount() throws JposException	{
		return m_nDataCount;
	}

	/* 
    	Summary
		Reports whether data events are enabled.
	 */
	public boolean getDataEventEnabled() throws JposException	{
		return m_bDataEventEnabled;
	}

	/* 
    	Summary
		Enables or disables data events. When enabled, queued data events are signalled.
	Parameters
		dataEventEnabled
        		Enables the data event.
	 */
	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException	{
		m_bDataEventEnabled = dataEventEnabled;
		if ( m_bDataEventEnabled )  {
			// Enabling data events wakes the event thread, so events already queued are delivered
			// without waiting for new input.
			m_eventThread.setEvent(401);
		}
		VFLog.log(m_method,4,"DataEventEnabled is set");
	}


	/* 
    	Summary
		Determines the maximum X coordinate that can be reported by a user's signature.
	Returns
		Maximum X coordinate. Measured in device coordinates.
	 */
	public int getMaximumX() throws JposException	{
		return m_maximumX;
	}

	/* 
    Summary
        Determines the maximum Y coordinate that can be reported by a user's signature.
    Returns
        Maximum Y coordinate. Measured in device coordinates.
	 */
	public int getMaximumY() throws JposException	{
		return m_maximumY;
	}


	/* 
    	Summary
		Returns the signature points parsed from the last captured signature.
		This property is NULL if no points are available.
	 */
	public Point[] getPointArray() throws JposException	{
		return m_points;
	}


	/* 
    	Summary
		Returns a byte array of raw signature data from the device.
		VF NOTES: Data contains unformatted signature data.
	 */
	public byte[] getRawData() throws JposException	{
		//VF returns the unformatted data received from device
		return m_rawData;
	}


	/* 
    	Summary
		Real-time data is not supported.  Always return false.
	 */
	public boolean getRealTimeDataEnabled() throws JposException	{
		return false;
	}



	/* 
    	Summary
		Real-time data is not supported.
	Parameters
		realTimeDataEnabled
        		Enables real-time data.
	 */
	public void setRealTimeDataEnabled(boolean realTimeDataEnabled) throws JposException	{
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"setRealTimeDataEnabled is not supported by " + m_deviceServiceDescription);
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////
	////////// Methods (beginCapture, endCapture) ///////////
	////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////


	/**
		Summary
			Instructs the device to start capturing signature data.
		Parameters
			name
				Application-defined name to associate with this capture.
	*/
	public void beginCapture( String name ) throws JposException 
	{	
		String command;
		String starttimeout = "";	//3 digits
		String donetimeout = "";	//3 digits
		String doneKey = "";		//2 digits
		String abortKey = "";		//2 digits
		String displayMode = "";	//1 character
		String saveMode = "";		//1 character
		String checkpointKey = "";	//not sent
		String signatureLevel = "";	//not sent
		String microphoneLevel = "";	//not sent

		okToProceed(CHKLVL_ENABLED);

		//Set m_rawdata and m_points properties to null
		m_points = null;
		m_rawData = null;

		//Properties to be read from jpos.xml
		//will set default value if unable to get value from jpos.xml

		JposEntryRegistry jposEntryRegistry = JposServiceLoader.getManager().getEntryRegistry();
		jposEntryRegistry.load();	// loads all entries from the Jpos.xml file
		Enumeration jEnum = jposEntryRegistry.getEntries(); // retrieves an enumeration of JposEntry objects
		// Every entry whose serviceType matches the signature-capture service, compared ignoring
		// case, overwrites these values, so the last matching entry wins. A property missing from
		// that entry becomes null and then takes its default.
		while (jEnum.hasMoreElements()) {
			JposEntry jEntry = (JposEntry) jEnum.nextElement();
			String sLogicalName = (String)jEntry.getPropertyValue("logicalName");
			String sServiceName = (String)jEntry.getPropertyValue("serviceType");
			if ( sLogicalName!=null && sLogicalName.compareTo("") != 0 )  {
				if ( sServiceName!=null && sServiceName.compareTo("") != 0 )  { 
					if ( sServiceName.compareToIgnoreCase(PropertiesAdmin.SIGCAPSERVICE)==0)  {
						starttimeout = (String)jEntry.getPropertyValue("signatureStartTimeout");
						donetimeout = (String)jEntry.getPropertyValue("signatureDoneTimeout");
						doneKey = (String)jEntry.getPropertyValue("signatureDoneKey");
						abortKey = (String)jEntry.getPropertyValue("signatureAbortKey");
						displayMode = (String)jEntry.getPropertyValue("signatureDisplayMode");
						saveMode = (String)jEntry.getPropertyValue("signatureSaveMode");					
					}
				}
			}
		}
		//Apply defaults for missing or zero values and pad with leading zeros
		if ( starttimeout == null) starttimeout = "030";
		while ( starttimeout.length() < 3) starttimeout = "0" + starttimeout;
		if ( starttimeout.compareTo("000")==0)  starttimeout = "030";

		if ( donetimeout == null) donetimeout = "120";
		while ( donetimeout.length() < 3) donetimeout = "0" + donetimeout;
		if ( donetimeout.compareTo("000")==0)  donetimeout = "120";

		if ( doneKey == null) doneKey = "13";
		while ( doneKey.length() < 2) doneKey = "0" + doneKey;
		if ( doneKey.compareTo("00")==0)  doneKey = "13";

		if ( abortKey == null) abortKey = "27";
		while ( abortKey.length() < 2) abortKey = "0" + abortKey;	
		if ( abortKey.compareTo("00")==0)  abortKey = "27";

		if ( displayMode == null)  displayMode = "0";
		if ( displayMode.length() < 1) displayMode = "0";

		if ( saveMode== null)  saveMode = "0";
		if ( saveMode.length() < 1) saveMode = "0";

		//VF  <timeout><timeout><done><abort><display><save>
		command = "S" + "00" + starttimeout + donetimeout + doneKey + abortKey + displayMode + saveMode;			
		try {
			sendDeviceCommand( command );
			// The listener is made active only after the send succeeds, so a failed send leaves no
			// listener waiting for signature data.
			m_deviceState.setActiveListener( m_nListenerID );
		}
		catch( JposException je )	{
			throw je;
		}
		catch( Exception ex )	{
			throw new JposException( JposConst.JPOS_E_FAILURE, "An exception occured while attempting to communicate with device.", ex );
		}
		finally {
			// The byte count is reset even when the send fails. This runs after the listener is
			// set, but before any reply is handled by the event thread.
			m_nAccumSigBytes = 0;		//ready to start accumulating again
		}
	}

	/**
		Summary
		Instructs the device to stop capturing signature data.
	*/

	public void endCapture() throws JposException	{
		okToProceed(CHKLVL_ENABLED);
		String command = "72";
		try {
			sendDeviceCommand( command );
		}
		catch( JposException je ) {
			throw je;
		}
		catch( Exception ex )	{
			throw new JposException( JposConst.JPOS_E_FAILURE, "An exception occured while attempting to comunicate with device.", ex );
		}
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////// Direct IO ///////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/* 
    	Summary
		DirectIO is accepted but does nothing.
	Parameters
		command
        		Device-specific command number.
	data
        		Device-specific argument array.
	object
        		Specific data of arbitrary nature depending on the command. Optional.
	 */

	public void directIO(int command, int[] data, Object object)
	throws JposException	{	
		return;
	}



	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////// External Methods: close, release, clearInput ///////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Clears InputEvents from queue and closes the device.
	 */
	public void close()
	throws JposException {
		clearInput();
		super.close();
	}

	/**
	 * Clears inputEvents from queue and releases the device.
	 */
	public void release()
	throws JposException {
		clearInput();
		super.release();
	}

	/**
	 * Clear InputEvents from queue.
	 */
	public void clearInput() {
		VFLog.log(m_method, 1, "Inside clearInput()");		
		clearProperties();

		m_nDataCount = 0;
		m_bJposErrContinueInput = false;

		//get current state where clearInput() is called
		m_nState = m_deviceState.getDeviceState();
		m_deviceState.releaseActiveListener(m_nListenerID);

		//remove all queued events
		while( !m_eventDataQueue.isEmpty() )  {
			try {
				m_eventDataQueue.take();
			}
			catch( InterruptedException ie )  {
				// just remove old queue
				m_eventDataQueue = new LinkedQueue();
			}
		}
	}

	/**
	 * Resets the signature accumulation state and the raw data.
	 */
	private void clearProperties() {
		m_nAccumSigBytes = 0;
		m_nTotalSigBytes = 0;
		m_imageType = "";
		m_rawData = null;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////// Event Handler Methods to Fire Event (Data, Error, DirectIO, OutputComplete, StatusUpdate ) ///////////
	//
	// Device data arrives in handleEvent as RouterMessage and is queued as events.
	// The application is notified by calling one of the Fire<event types>Event methods.
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/* (non-Javadoc)
	 * @see com.solralio.javapos.devices.DeviceEventHandler#handleEvent(com.solralio.router.RouterMessage)
	 */

	public void handleEvent( RouterMessage message ) {
		byte[] data = null;
		//VF   If the message is marked with SIGHEADER, the byte[] returned will contain the header response from the so(1) command.
		if ( null != (data = (byte[]) message.getValue( "SIGHEADER" )) )		{
			// A rejected header releases the listener and queues an input-data ErrorEvent whose
			// extended code is 114.
			if ( !headerEvent( data ) ) {
				m_deviceState.releaseActiveListener(m_nListenerID);
				m_nState = JposConst.JPOS_S_ERROR;
				
				RouterMessage localmessage = new RouterMessage();
				localmessage.setValue( "MSGTYPE", new Integer( 112 ) );
				localmessage.setValue( "ERRORCODE", new Integer( JposConst.JPOS_E_FAILURE ) );
				localmessage.setValue( "ERRORCODEEX", new Integer( 114 ) );
				localmessage.setValue( "ERRORLOCUS", new Integer( JposConst.JPOS_EL_INPUT_DATA ) );
				updateEventQueue(localmessage);
			}
			else if ( null == m_rawData  ||  0 == m_nTotalSigBytes ) {
				//no signature data expected, fire DataEvent
				m_deviceState.releaseActiveListener(m_nListenerID);
				m_rawData = new byte[1];
				RouterMessage localmessage = new RouterMessage();
				localmessage.setValue( "MSGTYPE", new Integer( 111 ) );
				localmessage.setValue( "BINARYDATA", m_rawData );
				// m_nDataCount is raised only when the queue accepted the message. FireDataEvent
				// lowers it once per delivered message.
				if ( true == updateEventQueue(localmessage) )  m_nDataCount++;

			}
			return;
		}

		//signature data packets are marked with SIGDATA

		m_deviceState.releaseActiveListener(m_nListenerID);

		if (  null != (data = (byte[]) message.getValue( "SIGDATA" )) ) {
			if ( !sigDataEvent( data ) ) {
				//there was a problem with accumulating the sig data
				m_nState = JposConst.JPOS_S_ERROR;
				
				RouterMessage localmessage = new RouterMessage();
				localmessage.setValue( "MSGTYPE", new Integer( 112 ) );
				localmessage.setValue( "ERRORCODE", new Integer( JposConst.JPOS_E_FAILURE ) );
				localmessage.setValue( "ERRORCODEEX", new Integer( 114 ) );
				localmessage.setValue( "ERRORLOCUS", new Integer( JposConst.JPOS_EL_INPUT_DATA ) );
				updateEventQueue(localmessage);
			}
			return;
		}
		else VFLog.log(m_method,5,"NULL data param in event message.");

	}//end handleEvent


	private boolean headerEvent( byte[] sigHeader ) {
		// Each header starts a new capture, so any partly received signature is discarded before
		// the new size is read.
		clearProperties();
		// A header shorter than 14 bytes is rejected before any substring offsets (0-5, 9) are
		// read from it.
		if( SO1_HEADER_SIZE > sigHeader.length ){
			//header too short
			m_nTotalSigBytes = 0;
			return false;
		}

		VFLog.log(m_method, 0, "headerEvent - headerData: ", sigHeader);

		//Retrieve total signature byte count from the first five characters
		m_nTotalSigBytes = Integer.parseInt((new String(sigHeader, 0, 5)));
		if ( 0 > m_nTotalSigBytes ) {
			//invalid signature byte count
			m_nTotalSigBytes = 0;
			return false;
		}
	
		//Get type of image
		m_imageType = new String(sigHeader, 9, 1);
		if ( 0 == m_nTotalSigBytes )    {
			//no signature data to follow
			return true;
		}
		//Set new byte array to recevied size of signature data
		m_rawData = new byte[m_nTotalSigBytes];
		return true;
	}

	private boolean sigDataEvent( byte[] sigData ) {
		// With no bytes announced, any data packet is ignored and counts as success, so no
		// ErrorEvent is queued.
		if (0 == m_nTotalSigBytes) return true;	//not expected but it is OK!

		boolean ok = true;
		//	Packet header is flag byte ("N" on the last packet) followed by 4-byte length
		if ( null == sigData || 5 > sigData.length ) {
			return false;
		}
		String flag = new String( sigData, 0, 1 );
		// The 4-character length is parsed as decimal text. Non-digit text makes Integer.parseInt
		// throw NumberFormatException, which is not caught here, so it reaches the caller of
		// handleEvent.
		int len = Integer.parseInt( (new String( sigData, 1, 4) ) );
		// A length of zero or less is rejected. A null m_rawData means no header was accepted for
		// this capture, or the last packet was already handled.
		if ( 0 >= len || null == m_rawData )	{
			return false;
		}
		// Checks both bounds before the copy: len must fit in the packet after its 5-byte header
		// and in the space left in m_rawData. For example, with 300 bytes announced and 280
		// already held, a packet saying 0040 is rejected even when the packet holds 40 bytes, so
		// arraycopy can never overrun.
		if ( len > sigData.length - 5 || len > m_rawData.length - m_nAccumSigBytes )	{
			//packet length does not fit the packet or the announced signature size
			return false;
		}

		//place len bytes at index 5 of sigData in proper place within m_rawData
		System.arraycopy( sigData, 5, m_rawData, m_nAccumSigBytes, len );
		//bump up m_nAccumSigBytes by len
		m_nAccumSigBytes += len;
		VFLog.log(m_method, 0, "sigDataEvent - sigData: ", sigData);
		VFLog.log(m_method, 0, "sigDataEvent - m_rawData: ", m_rawData);

		// Only a packet whose flag is "N" (either case) completes the signature. It queues
		// m_rawData as one DataEvent and then drops this reference, so a stray packet that arrives
		// later fails the null check above and is not appended.
		if ( 0 == flag.compareToIgnoreCase("N") )  {
			//last packet: all announced bytes must have arrived
			if ( m_nAccumSigBytes != m_nTotalSigBytes )	{
				return false;
			}
			RouterMessage localmessage = new RouterMessage();
			localmessage.setValue( "MSGTYPE", new Integer( 111 ) );
			localmessage.setValue( "BINARYDATA", m_rawData );
			if ( true == updateEventQueue(localmessage) )  m_nDataCount++;
			m_rawData = null;
		}
		else if ( m_nAccumSigBytes >= m_nTotalSigBytes )	{
			//more packets announced but all bytes already received
			ok = false;
		}
		return ok;
	}

	//Retrieve the user signature array of points from unformatted raw signature data
        //Returns true if raw data is parsed and points were read
	private boolean convertRawData(){
		int i;
		int TotalPoints = 0;
		byte[] vfsighdr;
		boolean ret = true;

		if( 0 == Integer.parseInt(m_imageType) ){
			//Point data: VFISIG00 header, point count, then x,y pairs
			if (VFLog.logNeeded(m_method, 0))
			{
				String debugHExSignatureData = "*** m_rawData: " + new String(Ascii.byteArrayToHexString(m_rawData, true));
				VFLog.log(m_method, 0,debugHExSignatureData);
			}
			ByteArrayInputStream dataInput = null;
			DataInputStream inputStream = null;
			
			try {
				vfsighdr = new byte[8];

				dataInput = new ByteArrayInputStream(m_rawData);
				inputStream = new DataInputStream(dataInput);

				inputStream.readFully(vfsighdr, 0, 8);
				String VFISIGString = new String( vfsighdr, 0, vfsighdr.length );
				// A header other than "VFISIG00" makes the result false, and m_points keeps
				// whatever value it had before this call.
				if ( 0 != VFISIGString.compareTo(VF_SIG_HEADER) ) ret = false;
				else {
					// The point count is a signed 16-bit value read right after the 8-byte header.
					// A negative count makes the Point array allocation throw
					// NegativeArraySizeException, which this method does not catch.
					TotalPoints = inputStream.readShort();		
					VFLog.log(m_method, 0, "convertRawData - TotalPoints = " + TotalPoints);

					//array new Point[TotalPoints]
					m_points = new Point[TotalPoints];

					String stringPoints = new String();
					for (i=0; i<TotalPoints; i++)
					{
						// Each point is two signed big-endian shorts, x then y, so each point
						// takes 4 bytes. With 100 points the data is 8 + 2 + 400 = 410 bytes. Data
						// shorter than the count says ends in EOFException, which clears m_points.
						short x = (short) inputStream.readShort();
						short y = (short) inputStream.readShort();
						m_points[i] = new Point(x,y);
						if (VFLog.logNeeded(m_method, 0))
						{
							Integer integer = new Integer(m_points[i].x);
							Integer integer2 = new Integer(m_points[i].y);
							stringPoints += integer.toString() + "," + integer2.toString() + ":";
						}
					}
					VFLog.log(m_method, 0, "convertRawData - read all points");
					VFLog.log(m_method, 0, "convertRawData - Points follow:\r\n" +  stringPoints);
				}
				dataInput.close();
				inputStream.close();
			}
			catch (IOException e)
			{
				m_points = null;
				ret = false;
				VFLog.log(m_method, 5, "Exception occurred while parsing raw sig data.", e);
			}
			finally
			{
				dataInput = null;
				inputStream = null;
			}		
		}
		else{
			//TIFF data can't be converted to points, so we save it to a file
			VFLog.log(m_method, 2, "Image type is TIFF, cannot convert to point array.");
			m_points = null;
			try
			{
		 		// Non-point image data is written to SigCap.tif in the working directory. Each
		 		// capture overwrites the previous file, and m_points stays null.
		 		DataOutputStream dataStream = new DataOutputStream(new FileOutputStream("SigCap.tif"));
		 		dataStream.write(m_rawData);
		 		dataStream.close();
		 		dataStream = null;
			}
			catch (IOException e)
			{
				ret = false;
				VFLog.log(m_method, 5, "Exception occurred while writing raw sig data.", e);
			}
		}
		return ret;
	}//end convertRawData

	//////////////////////////////////////////////////////////////
	////////////DATA event
	//////////////////////////////////////////////////////////////

	/**
	 * Parses the queued signature data and fires a DataEvent, or an ErrorEvent if parsing fails.
	 */
	public void FireDataEvent(RouterMessage localmessage) {
		int szrawlen = 0;
			
		m_rawData = (byte[]) (localmessage.getValue("BINARYDATA"));
		VFLog.log(m_method, 0, "FireDataEvent - m_rawData: ", m_rawData);
				
		// The count is lowered before parsing, so a failed parse still removes this message from
		// DataCount.
		m_nDataCount--;
		if ( null != m_rawData )    {
			szrawlen = m_rawData.length;
			//attempt to parse the raw data if it contains what seems to be considered a valid signature
			if ( (RAWDATA_HEADER_SIZE) <= m_rawData.length && convertRawData() )	{
				//VF - if conversion successful, fire DataEvent with signature points in m_points
			}
			else	{
				//parsing raw binary from signature failed!
				//update this class's state
				//fire ErrorEvent!
				m_nState = JposConst.JPOS_S_ERROR; 
				RouterMessage tmpmessage = new RouterMessage();
				tmpmessage.setValue( "ERRORCODE", new Integer( JposConst.JPOS_E_FAILURE ) );
				tmpmessage.setValue( "ERRORCODEEX", new Integer( 114 ) );
				tmpmessage.setValue( "ERRORLOCUS", new Integer( JposConst.JPOS_EL_INPUT_DATA ) );
				VFLog.log(m_method, 5, 	"FireErrorEvent - m_rawData.length: " + szrawlen);
				VFLog.log(m_method, 5,"FireErrorEvent - m_rawData: ", m_rawData);
				VFLog.log(m_method, 5,"FireErrorEvent -convertRawData: FAILURE");
				FireErrorEvent( tmpmessage );
				return;
			}
		}

		//Construct DataEvent and Send to the Application

		BaseControl source = (BaseControl) m_coCallback.getEventSource();
		// The DataEvent status is the raw data length, or 0 when the message carried no
		// BINARYDATA.
		DataEvent dataevent = new DataEvent( source, szrawlen );
		m_coCallback.fireDataEvent(dataevent);
	}


	//////////////////////////////////////////////////////////////
	////////////ERROR event
	//////////////////////////////////////////////////////////////
	public void FireErrorEvent(RouterMessage localmessage) {

		BaseControl source = (BaseControl) m_coCallback.getEventSource();
		int nErrorcodeEx = 0;
		//ErrorCode is user proposed error code.
		int nErrorcode = (Integer) (localmessage.getValue("ERRORCODE")) != null ?
				(Integer) (localmessage.getValue("ERRORCODE")) : JposConst.JPOS_E_FAILURE;
		// nErrorcodeEx is extended error code.
		nErrorcodeEx = (Integer) (localmessage.getValue("ERRORCODEEX")) != null ?
				(Integer) (localmessage.getValue("ERRORCODEEX")) : 114;
				// nErrorlocus is the location of the error.
				int nErrorlocus = (Integer) (localmessage.getValue("ERRORLOCUS")) != null ?
						(Integer) (localmessage.getValue("ERRORLOCUS")) : JposConst.JPOS_EL_INPUT;
						int nErrorresponse = 0;

						// JPOS_EL_INPUT gets a clear response. Any other locus proposes
						// continue-input, which the application may change in the event.
						if( JposConst.JPOS_EL_INPUT ==  nErrorlocus  ) {
							nErrorresponse = JposConst.JPOS_ER_CLEAR;
						}
						else {
							nErrorresponse = JposConst.JPOS_ER_CONTINUEINPUT;
						}
						// Post an error event
						ErrorEvent errorevent = new ErrorEvent (source, nErrorcode, nErrorcodeEx, nErrorlocus, nErrorresponse);
						m_coCallback.fireErrorEvent(errorevent);

						// If clear error response then allow device to go ready and accept new input.
						if( JposConst.JPOS_EL_INPUT_DATA !=  nErrorlocus  ||  errorevent.getErrorResponse() != JposConst.JPOS_ER_CONTINUEINPUT ) {
							m_nState = JposConst.JPOS_S_IDLE;
							clearInput();
						}
						else{
							m_bJposErrContinueInput = true;
						}

	}//end FireErrorEvent

	//////////////////////////////////////////////////////////////
	////////////DIRECTIO event
	//////////////////////////////////////////////////////////////
	public void FireDirectIOEvent(RouterMessage localmessage) {

		String eventSource = "";
		String eventString = "";
		int eventNumber = 0, eventData = 0;

		DirectIOEvent event = new DirectIOEvent(eventSource, eventNumber, eventData, eventString);
		m_coCallback.fireDirectIOEvent(event);
	}


	//////////////////////////////////////////////////////////////
	////////////OUTPUTCOMPLETE event
	//////////////////////////////////////////////////////////////
	public void FireOutputCompleteEvent(RouterMessage localmessage) {
		String eventSource = "";
		int eventValue = 0;
		OutputCompleteEvent event = new OutputCompleteEvent(eventSource, eventValue);
		m_coCallback.fireOutputCompleteEvent(event);
	}


	//////////////////////////////////////////////////////////////
	////////////STATUSUPDATE event
	//////////////////////////////////////////////////////////////
	public void FireStatusUpdateEvent(RouterMessage localmessage) {
		String eventSource = "";
		int statusEventValue = 0;
		StatusUpdateEvent event = new StatusUpdateEvent(eventSource, statusEventValue);
		m_coCallback.fireStatusUpdateEvent(event);
	}

}//end SignatureCaptureService
