package com.solralio.javapos.services;

import EDU.oswego.cs.dl.util.concurrent.Latch;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.events.EventContainer;
import com.solralio.events.EventThread;
import com.solralio.javapos.Version;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.devices.DeviceProxy;
import com.solralio.javapos.devices.DeviceProxyLoader;
import com.solralio.javapos.devices.DeviceState;
import com.solralio.javapos.services.mx8xx.VFFormService;
import com.solralio.router.RouterMessage;
import com.solralio.router.RouterMessageComposer;
import com.solralio.router.RouterMessageProtocol;
import com.solralio.router.SocketListener;
import com.solralio.router.SocketReader;
import com.solralio.util.Ascii;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * DeviceService is a base class that implements functionality that is common
 * amongst all POS devices. A specific DeviceService should be derived from this
 * base class and implement functionality specific to the requirements of the
 * POS device.
 */
public abstract class DeviceService implements Runnable, BaseService, JposServiceInstance {

	public DeviceService() {
		m_deviceServiceVersion = 1013000;
		m_dataEventContainer.CreateEvent(300, true);	// TCP/IP data available
		m_dataEventContainer.CreateEvent(401, true);	// thread available
		m_dataEventContainer.CreateEvent(402, true);	// events unfrozen
		m_dataEventContainer.CreateEvent(400, true);	// data event
		m_dataEventContainer.CreateEvent(999, true);	// thread shutdown
		if(m_eventThread==null) {
			m_eventThread = new EventThread(m_dataEventContainer);
		}
		
		m_waitResponseEventContainer.CreateEvent(403,true);	// response received
		m_waitResponseEventContainer.CreateEvent(404,true);	// error response received
		m_waitResponseEvent = new EventThread(m_waitResponseEventContainer);
	}
	
 	protected String m_method = "DeviceService";
 	protected static VFLog m_log;
 	protected DeviceState		m_deviceState = new DeviceState();
 	protected DeviceEventHandler m_eventHandler = null;
	protected JposEntry 		m_jposEntry = null;
 	protected EventCallbacks	m_coCallback = null;

	protected String m_checkHealthText = "Service not initialized.";
	protected String m_physicalDeviceName = "Service not initialized.";
	protected String m_deviceServiceDescription = "Service not initialized.";
	protected String m_physicalDeviceDescription = "Service not initialized.n";
	protected String m_protocolClassName = null;
	protected int m_deviceServiceVersion;
	protected int m_nListenerID = 0;
	protected int m_nPassThroughPort = 0;

	protected int m_nState = JposConst.JPOS_S_CLOSED;
	protected boolean m_bPassThroughEnabled = false;
	protected boolean m_bOpened = false;
	protected boolean m_bClaimed = false;
	protected boolean m_bDeviceEnabled = false;
	protected boolean m_bFreezeEvents = false;
	
	protected boolean m_bJposErrContinueInput = false;
	protected int m_nDataCount = 0;
	protected boolean m_bDataEventEnabled = false;

	protected boolean m_bAutoDisable = false;


//	State machine check level definitions

	protected static int CHKLVL_OPEN	= 0;
	protected static int CHKLVL_CLAIMED	= 1;
	protected static int CHKLVL_ENABLED	= 2;
	protected static int CHKLVL_STATE	= 3;
	protected static int CHKLVL_FREEZE	= 4;
	protected static int CHKLVL_FULL	= 10;

	//	Capabilities
	protected boolean m_bCapCompareFirmwareVersion = false;
	protected boolean m_bCapStatisticsReporting = false;
	protected boolean m_bCapUpdateFirmware = true;
	protected boolean m_bCapUpdateStatistics = false;
	protected int m_nCapPowerReporting = JposConst.JPOS_PR_NONE;
	
	protected int m_nPowerState;
	protected int m_nPowerNotify;

	private static DeviceProxyLoader m_devProxyLoader = null;

	protected static RouterMessageComposer m_messageComposer = new RouterMessageComposer();
	protected DataOutputStream m_dos = null;
	protected Socket m_deviceProxySocket = null;

	protected LinkedQueue m_deviceManagerEventQueue = new LinkedQueue();
	private LinkedQueue m_deviceProxyQueue = new LinkedQueue();

 	protected EventContainer m_dataEventContainer = new EventContainer();
	protected EventThread m_eventThread = null;
	private Latch m_StartupLatch = null;
	private Latch m_ShutdownLatch = null;
	private Thread m_thread = new Thread( this );
	private boolean m_bKeepRunning = false;
	private FireEventThread	m_fet = new FireEventThread();
	private SocketReader m_sr = null;
	
	protected boolean			m_bLinkDisconnected = false;
	private FileInputStream 	m_fis = null;
	private BufferedInputStream m_bis = null;
	private DataInputStream 	m_dis = null;
	
	static int					m_nBytesSent	= 0;
	static int					m_nSeqNum		= 0;
	static long					m_lFileSize		= 0;
	static int 					m_nBlockSize	= 500; 
	
	private byte[] m_baFileData = null;
	private boolean m_bUpdateFirmwareOnProgress = false;
	private boolean		m_bCheckHealthResponse = false;
	
	
	protected EventThread m_waitResponseEvent = null;
	protected EventContainer m_waitResponseEventContainer = new EventContainer();
	private static boolean m_bVFLogClose = false;
	
	static
	{
		m_bVFLogClose = true;
		m_log = new VFLog();
	}
	
	private static SocketListener m_ServiceAcquire = null;
	protected static int m_nNoOfSOs = 0;
	private static int m_nServiceAquirePort = 9801;
	
	protected Object		m_releaseMutex = new Object();

/******************************************************************************
 *                                                                            *
 *                            JOPS CONTROL PROPERTIES                         *
 *                                                                            *
 *****************************************************************************/

	/**
	 * returns the service's text string for the current state of the device
	 * 
	 * @return    The checkHealthText value
	 * @jpos.property name="CheckHealthText"
	 * @jpos.property.state Access = "read-only"
	 * @jpos.property.state:open access = "supported"
	 * @jpos.property.state:claim access = "supported"
	 * @jpos.property.state:enable access = "supported"
	 */
	public String getCheckHealthText() throws JposException {
		return m_checkHealthText;
	}

	/**
	 * Returns true if the application has claimed exclusive access to the
	 * device; or false if the application has not claimed exclusive access to
	 * the device.
	 * 
	 * @return    The claimed value
	 * @jpos.property name="Claimed"
	 * @jpos.property.state Access = "read-only"
	 * @jpos.property.state:open access = "supported"
	 * @jpos.property.state:claim access = "supported"
	 * @jpos.property.state:enable access = "supported"
	 */
	public boolean getClaimed() throws JposException {
		return m_bClaimed;
	}

	/**
	 * Returns true if the device is enabled and is ready for POS events.
	 * 
	 * @return    true if device is enabled.
	 * @jpos.property name="DeviceEnabled" 
	 * @jpos.property.state Access = "read-write"
	 * @jpos.property.state:open access = "supported"
	 * @jpos.property.state:claim access = "supported"
	 * @jpos.property.state:enable access = "supported"
	 */
	public boolean getDeviceEnabled() throws JposException {
		return m_bDeviceEnabled;
	}
	
	/**
	 * Used to enable the device. The device must be claimed.
	 * @param enabled true if the device is to be enabled.
	 * @jpos.property name="DeviceEnabled" 
	 * @jpos.property.state Access = "read-write"
	 * @jpos.property.state:open access = "supported"
	 * @jpos.property.state:claim access = "supported"
	 * @jpos.property.state:enable access = "supported"
	 */
	public void setDeviceEnabled( boolean enabled ) throws JposException {
	
		VFLog.log( m_method, 1, "Inside setDeviceEnabled()" );
		
		// Without a claim, okToProceed throws, so the enabled flag is left unchanged.
		if( okToProceed( CHKLVL_CLAIMED ) ) {
			// device has been successfully enabled
			VFLog.log( m_method, 4, "Device is SUCCESSFULLY Enabled" );
			this.m_bDeviceEnabled = enabled;
		}
		
		// PowerState is refreshed only when enabling while PowerNotify is on. It reflects the link
		// state last seen.
		if( true == m_bDeviceEnabled ) {
			if( JposConst.JPOS_PN_ENABLED == m_nPowerNotify ) {
				if( true == m_bLinkDisconnected ) {
					VFLog.log( m_method, 4, "Device is Disconnected" );
					m_nPowerState = JposConst.JPOS_PS_OFF_OFFLINE;
				}
				else {
					m_nPowerState = JposConst.JPOS_PS_ONLINE;
				}
			}
		}
	}

	/**
	 * Returns the description of the device service.
	 * 
	 * @return    The deviceServiceDescription value
	 * @jpos.property name="DeviceServiceDescription"
	 * @jpos.property.state Access = "read"
	 * @jpos.property.state:open access = "supported"
	 * @jpos.property.state:claim access = "supported"
	 * @jpos.property.state:enable access = "supported"
	 */
	public String getDeviceServiceDescription() throws JposException {
		return m_deviceServiceDescription;
	}

	/**
	 * Returns the version of the device service.
	 * @return    The deviceServiceVersion value
	 * @jpos.property name="DeviceServiceVersion"
	 * @jpos.property.state Access = "read"
	 * @jpos.property.state:open access = "supported"
	 * @jpos.property.state:claim access = "supported"
	 * @jpos.property.state:enable access = "supported"
	 */
	public int getDeviceServiceVersion() throws JposException {
		return m_deviceServiceVersion;
	}

	/**
	 * If this property is true, events from the service are "frozen" until this
	 * property is set back to false.
	 * 
	 * @return    true if events are frozen
	 * @jpos.property name="FreezeEvents" 
	 * @jpos.property.state Access = "read-write"
	 * @jpos.property.state:open access = "supported"
	 * @jpos.property.state:claim access = "supported"
	 * @jpos.property.state:enable access = "supported"
	 */
	public boolean getFreezeEvents() throws JposException                                                     
	{
		return m_bFreezeEvents;
	}


	/**
	 * Used to Freeze or Unfreeze events in EventQueues
	 * @param freeze
	 * @throws JposException
	 * @jpos.property name="FreezeEvents" 
	 * @jpos.property.state Access = "read-write"
	 * @jpos.property.state:open access = "supported"
	 * @jpos.property.state:claim access = "supported"
	 * @jpos.property.state:enable access = "supported"
	 */
	public void setFreezeEvents(boolean freeze) throws JposException
	{
		VFLog.log( m_method, 1, "Inside setFreezeEvents()" );		
		
		m_bFreezeEvents = freeze;
		if( true == m_bFreezeEvents )
		{
			VFLog.log( m_method, 4, "FreezeEvents is Enabled " );
		}
		else
		{
			VFLog.log( m_method, 4, "FreezeEvents is NOT ENABLED" );	
		}

		if( m_bFreezeEvents == false )
		{
			// wake the event thread so that queued events are fired
			m_eventThread.setEvent( 402 );
		}
	}



	/**
	 * Returns a string that describes the physical device.
	 * 
	 * @return    The physicalDeviceDescription value
	 * @jpos.property name="PhysicalDeviceDescription"
	 * @jpos.property.state Access = "read"
	 * @jpos.property.state:open access = "supported"
	 * @jpos.property.state:claim access = "supported"
	 * @jpos.property.state:enable access = "supported"
	 */
	public String getPhysicalDeviceDescription() throws JposException {
		return m_physicalDeviceDescription;
	}

	/**
	 * Returns a string that identifies the physical device.
	 * 
	 * @return    The physicalDeviceName value
	 * @jpos.property name="PhysicalDeviceName"
	 * @jpos.property.state Access = "read"
	 * @jpos.property.state:open access = "supported"
	 * @jpos.property.state:claim access = "supported"
	 * @jpos.property.state:enable access = "supported"
	 */
	public String getPhysicalDeviceName() throws JposException {
		return m_physicalDeviceName;
	}

	/**
	 * Returns the state of the service: JPOS_S_BUSY while the device is busy,
	 * otherwise the service state.
	 *
	 * @return    The state value
	 * @jpos.property name="State"
	 * @jpos.property.state Access = "read"
	 * @jpos.property.state:open access = "supported"
	 * @jpos.property.state:claim access = "supported"
	 * @jpos.property.state:enable access = "supported"
	 */
	public int getState() throws JposException {
		int state = m_deviceState.getDeviceState();
		
		// A busy device state overrides the service state.
		if( JposConst.JPOS_S_BUSY == state ) 
		{
			return JposConst.JPOS_S_BUSY;
		}
		return m_nState;
	}

	/***************************************************************************
	 * CapCompareFirmwareVersion
	 * returns true if this control is able to compare the firmware version read 
	 * from a firmware file to the firmware version in the device.
	 * else returns false.
	 * 
	 * @return    The capCompareFirmwareVersion value
	 * @jpos.property name="CapCompareFirmwareVersion"
	 * @jpos.property.state Access = "read-only"
	 * @jpos.property.state:open access = "supported"
	 * @jpos.property.state:claim access = "supported"
	 * @jpos.property.state:enable access = "supported"
	 */
	public boolean getCapCompareFirmwareVersion() throws JposException {
		return m_bCapCompareFirmwareVersion;
	}

	/***************************************************************************
	 * CapStatisticsReporting
	 * returns true if this control is able to accept a retrieveStatistics command and 
	 * return statistical data. 
	 * 
	 * @return    The capStatisticsReporting value
	 * @jpos.property name="CapStatisticsReporting"
	 * @jpos.property.state Access = "read-only"
	 * @jpos.property.state:open access = "supported"
	 * @jpos.property.state:claim access = "supported"
	 * @jpos.property.state:enable access = "supported"
	 */
	public boolean getCapStatisticsReporting() throws JposException {
		return m_bCapStatisticsReporting;
	}

	/**
	 * CapUpdateFirmware
	 * returns true if this control is able to accept a updateFirmware command, 
	 * else returns false.
	 *
	 * @return    The capUpdateFirmware value
	 * @jpos.property name="CapUpdateFirmware"
	 * @jpos.property.state Access = "read-only"
	 * @jpos.property.state:open access = "supported"
	 * @jpos.property.state:claim access = "supported"
	 * @jpos.property.state:enable access = "supported"
	 */
	public boolean getCapUpdateFirmware() throws JposException {
		return m_bCapUpdateFirmware;
	}

	/**
	 * CapUpdateStatistics 
	 * returns true if this control is able to accept a updateStatistics command.
	 * 
	 * @return    The capUpdateStatistics value
	 * @jpos.property name="CapUpdateStatistics"
	 * @jpos.property.state Access = "read-only"
	 * @jpos.property.state:open access = "supported"
	 * @jpos.property.state:claim access = "supported"
	 * @jpos.property.state:enable access = "supported"
	 */
	public boolean getCapUpdateStatistics() throws JposException {
		return m_bCapUpdateStatistics;
	}

	/***************************************************************************
	 * CapPowerReporting
	 * Specifies the types of power conditions that can be reported. 
	 * This property can be one of the following values:
	 *  	JPOS_PR_NONE 			The device contains no power reporting capability.
	 * 		JPOS_PR_STANDARD 		The device can report whether power is off, 
	 * 								online or offline.
	 * 		JPOS_PR_ADVANCED 		The device reports power conditions and 
	 * 								offers user servicable batteries.
	 * @return    The capPowerReporting value
	 * @jpos.property name="CapPowerReporting"
	 * @jpos.property.state Access = "read-only"
	 * @jpos.property.state:open access = "supported"
	 * @jpos.property.state:claim access = "supported"
	 * @jpos.property.state:enable access = "supported"
	 */
	public int getCapPowerReporting() throws JposException {
		return m_nCapPowerReporting;
	}


	/**
	 * PowerState
	 * reports the device power status. Returns JPOS_PS_UNKNOWN unless power
	 * notification is enabled.
	 * 
	 * @return    The powerState value
	 * @jpos.property name="PowerState"
	 * @jpos.property.state Access = "read-only"
	 * @jpos.property.state:open access = "supported"
	 * @jpos.property.state:claim access = "supported"
	 * @jpos.property.state:enable access = "supported"
	 */
	public int getPowerState() throws JposException {
		if( m_nPowerNotify == JposConst.JPOS_PN_ENABLED )
		{
			return m_nPowerState;
		}
		else
		{	
			return JposConst.JPOS_PS_UNKNOWN ;	
		}
	}

	/**
	 * PowerNotify
	 * Defines if the power state changes are to be reported to the application. 
	 * 
	 * @return    The powerNotify value
	 * @jpos.property name="PowerNotify"
	 * @jpos.property.state Access = "read-write"
	 * @jpos.property.state:open access = "supported"
	 * @jpos.property.state:claim access = "supported"
	 * @jpos.property.state:enable access = "supported"
	 */
	public int getPowerNotify() throws JposException {
		return m_nPowerNotify;
	}

	/**
	 * PowerNotify
	 * Defines if the power state changes are to be reported to the application. 
	 * Can only be set while the device is disabled and power reporting is supported.
	 * 
	 * @param powerNotify The new powerNotify value
	 * @exception JposException if the device is enabled or power reporting is not supported
	 * @jpos.property name="PowerNotify"
	 * @jpos.property.state Access = "read-write"
	 * @jpos.property.state:open access = "supported"
	 * @jpos.property.state:claim access = "supported"
	 * @jpos.property.state:enable access = "supported"
	 */
	public void setPowerNotify(int powerNotify) throws JposException {
		// PowerNotify may only change while the device is disabled and power reporting is
		// supported.
		if (getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Cannot set property while device is enabled ");

		if (m_nCapPowerReporting == JposConst.JPOS_PR_NONE)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Cap Power Reporting is none");

			// Now store the State Change mask
			m_nPowerNotify = powerNotify;
	}

/******************************************************************************
 *                                                                            *
 *                             CONTROL METHODS                                *
 *                                                                            *
 *****************************************************************************/


	/**
	 * Opens the service: connects to the device proxy and starts the
	 * event processing threads.
	 *
	 * @param logicalName              logical device name
	 * @param callback                 callbacks used to fire events
	 * @exception JposException        if the service is already opened or cannot be opened
	 * @.jpos.method name="open"
	 */
	
	public void open( String logicalName, EventCallbacks callback )
			throws JposException 
	{
		VFLog.log( m_method, 1, "Inside open()"+Version.getVersionString() );

		// Power reporting is standard unless the OS name contains "uni" or "lin", in which case it
		// is none. PowerNotify and PowerState reset on every open.
		m_nCapPowerReporting = JposConst.JPOS_PR_STANDARD ;			
		String OsName = System.getProperty("os.name").toLowerCase();
		if ((OsName.indexOf("uni") >= 0) || (OsName.indexOf("lin") >= 0))
			m_nCapPowerReporting = JposConst.JPOS_PR_NONE ;			

		m_nPowerNotify = JposConst.JPOS_PN_DISABLED ;
		m_nPowerState = JposConst.JPOS_PS_UNKNOWN ;

		if (m_bOpened) {
			throw new JposException( JposConst.JPOS_E_EXISTS, m_method + " is already opened." );
		}
		
		String errTxt = null;
		try {
			// Before any other setup, the shared listener on the service-acquire port must start.
			// If it cannot, open fails with JPOS_E_EXISTS.
			if(!acquireService())
			{
				throw new JposException(JposConst.JPOS_E_EXISTS, "VFJavaPOS is already opened by a different application.");
			}
			m_deviceState.setDeviceState(JposConst.JPOS_S_BUSY);

			// The socket, reader, event threads and output stream are created only when the event
			// loop is not already running. Each one is created only if it is still missing.
			if(false == m_bKeepRunning)
			{
				if(VFLog.logNeeded(m_method, 1))
				{
					VFLog.log(this.m_method, 1, "Attempting to open port "+m_devProxyLoader.m_nPort+" on IP "+m_devProxyLoader.m_strIPAddress);
				}

				if( null==m_eventThread ) {
					m_eventThread = new EventThread(m_dataEventContainer);
				}

				if( null==m_deviceProxySocket ) {
					m_deviceProxySocket = new Socket( m_devProxyLoader.m_strIPAddress, m_devProxyLoader.m_nPort );
				}
				
				if( null==m_sr ) {
					m_sr = new SocketReader( m_deviceProxySocket, m_deviceManagerEventQueue,
							new RouterMessageComposer(),
							new RouterMessageProtocol(),
							m_eventThread );
					m_sr.start();
				}

				this.startup();
				
				// start the FireEventThread
				m_fet.startup();

				if( m_dos == null ) {
					m_dos = new DataOutputStream( m_deviceProxySocket.getOutputStream() );
				}
			}

			m_coCallback = callback;
			m_bOpened = true;
			
		} catch( IOException  e )	{
			errTxt = e.toString();
			m_deviceProxySocket = null;
			releaseService();
			throw new JposException( JposConst.JPOS_E_FAILURE, "Could not open service - " + m_method + ", " + errTxt, e );
		} finally {
			m_deviceState.setDeviceState( JposConst.JPOS_S_IDLE );
			m_nDataCount = 0;
			m_bClaimed = false;
			m_bDeviceEnabled =false;
			m_bFreezeEvents = false;
			m_bAutoDisable = true;
			m_nState = JposConst.JPOS_S_IDLE;
			m_bCapUpdateFirmware = true;
		}
	}




	/**
	 * Gains exclusive access to the device: connects the device through the
	 * device proxy, then sends the claim request and waits for the claim
	 * response within the given timeout (0 waits 1000 ms per poll).
         *
	 * @param timeout                  timeout in milliseconds
	 * @exception JposException        if the device could not be claimed
	 * @.jpos.method name="claim" async="true"
	 */
	
	
	public void claim( int timeout ) throws JposException 
	{
		boolean bDeviceClaimed				= false;
		int startTime = 0;
		int endTime = 0;
		
		VFLog.log( m_method, 1, "Inside claim() Timeout = "+timeout );
		
		if( m_bOpened == false )
		{
			String description = m_deviceServiceDescription + " is not opened.";
			VFLog.log( m_method, 5, description );
			throw new JposException( JposConst.JPOS_E_CLOSED, description );
		}		

		else if (m_bClaimed)
		{
			return;
		}

		String errTxt			= null;
		
		// Send listener ID to device proxy and wait for response.
		RouterMessage dirIOMsg = new RouterMessage();
		dirIOMsg.setValue("MSGTYPE", new Integer(105));
		dirIOMsg.setValue("PROTOCOL", m_protocolClassName);
		dirIOMsg.setValue("LISTENERID", new Integer(m_nListenerID));
		dirIOMsg.setValue("JPOSENTRY", m_jposEntry);
		byte[] baRequest = m_messageComposer.serialize( dirIOMsg );
		try
		{
			m_dos.write( baRequest );
			baRequest = null;
		
			// ---- WAIT FOR DEVICE RESPONSE ----
			RouterMessage deviceResponse = (RouterMessage)m_deviceProxyQueue.poll( 25000);
			Integer msgType = null;
			Integer nDirectConnect = 0;
			if( null != deviceResponse )
			{
				msgType = (Integer)deviceResponse.getValue( "MSGTYPE" );
				if (msgType.intValue() != 102) {
					VFLog.log(m_method, 5, "Unexpected MsgType: "	+ msgType.intValue());
				} else {
					nDirectConnect = (Integer)deviceResponse.getValue("CONNECT");
					
					if( nDirectConnect == null )
					{
						VFLog.log( m_method, 0, "The return value of CONNECT : NULL" );
					}
					else
					{
						VFLog.log( m_method, 0, "The return value of connect: " + nDirectConnect.intValue() );
					}

					if (null != nDirectConnect && 1 == nDirectConnect.intValue()) {
						bDeviceClaimed = true;
						m_nState = JposConst.JPOS_S_IDLE;
						VFLog.log( m_method, 4, "Device Connect is successfull.");
					}
					// LINKDISCONNECT is unboxed directly, so a 102 reply without it throws
					// NullPointerException out of claim. A value of 1 marks the link as down and
					// fails the claim with JPOS_E_OFFLINE.
					int nLinkDisconnectReturn = (Integer)deviceResponse.getValue("LINKDISCONNECT");
					if( nLinkDisconnectReturn == 1 )
					{
						VFLog.log( m_method, 5, "Disconnected received." );
						m_bLinkDisconnected = true;
						throw new JposException( JposConst.JPOS_E_OFFLINE, "Link Disconnected");
					}
					else
					{
						m_bLinkDisconnected = false;
					}
				}
			}
			
			if( false == bDeviceClaimed )
			{
				VFLog.log( m_method, 4, "Device failed to open COM port." );
				throw new JposException( JposConst.JPOS_E_FAILURE, "Could not claim service - " + m_method );
			}

			m_deviceState.setDeviceState( JposConst.JPOS_S_BUSY);
			
			RouterMessage eventMsg = new RouterMessage();
			eventMsg.setValue( "MSGTYPE", new Integer(106) );
			eventMsg.setValue( "LISTENERID", new Integer( m_nListenerID ));
			eventMsg.setValue( "PROTOCOL",  m_protocolClassName );
			baRequest = m_messageComposer.serialize( eventMsg );
			m_dos.write( baRequest );
			
			// Calendar.MILLISECOND is only the millisecond field, 0 to 999, not a running clock.
			// The elapsed value compared below is therefore not a real duration.
			startTime = Calendar.getInstance().get(Calendar.MILLISECOND);
			boolean bTimedOut = false;
			
			while( ( m_bClaimed != true ) && ( bTimedOut != true ) ) 
			{
				endTime += Calendar.getInstance().get(Calendar.MILLISECOND);
				
				// A timeout of 0 is treated as 1000 ms per poll. A null poll result ends the wait
				// at once, so the claim fails.
				int timeToWait = timeout;
				if(timeToWait==0) 
				{
					timeToWait = 1000;
				}
	
				if( timeToWait < 0 ) 
				{
					deviceResponse = (RouterMessage)m_deviceProxyQueue.take();
				}
				else
				{
					deviceResponse = (RouterMessage)m_deviceProxyQueue.poll( timeToWait );
				}
				if( null == deviceResponse ) 
				{
					// timed out...
					bTimedOut = true;
					continue;
				}
				msgType = (Integer)deviceResponse.getValue("MSGTYPE");
				if (msgType.intValue() != 119) 
				{
					VFLog.log( m_method, 5, "Unexpected MsgType: "+msgType );
				} 
				else
				{
					Integer claimReturnValue = (Integer)deviceResponse.getValue("CLAIM");
					// A CLAIM value of zero or a missing CLAIM does not fail immediately. The loop
					// keeps polling until the time check or a poll timeout ends it.
					if((null != claimReturnValue) && (0 != claimReturnValue.intValue() ))
					{
						VFLog.log( m_method, 0, "Value of MSG_CLAIM Response : "+claimReturnValue.intValue() );
						m_bClaimed = true;
					}
					else
					{
						if ( timeout >= 0 ) {
							bTimedOut = ((endTime - startTime) < timeout)?false:true;	
						}
					}
				}
			}

			if( false == m_bClaimed )
			{
				errTxt = "Could not claim device.";
				VFLog.log( m_method, 5, errTxt );
					throw new JposException( JposConst.JPOS_E_FAILURE, errTxt );
			}
		} catch( IOException e)	{
			errTxt = e.toString();
			throw new JposException( JposConst.JPOS_E_FAILURE, "Could not claim device - " + m_method + ", " + errTxt, e );
		} catch( InterruptedException e ) {
			VFLog.log( m_method, 6, "InterruptedException", e );
			if( false == m_bClaimed )
			{
				errTxt = "Could not claim device.";
				VFLog.log( m_method, 5, errTxt );
				throw new JposException( JposConst.JPOS_E_FAILURE, errTxt );
			}
		} finally	{
			m_deviceState.setDeviceState( JposConst.JPOS_S_IDLE);
			if( true == m_bClaimed )
			{
				VFLog.log( m_method, 4, "Device is Claimed Successfully" );
			}
		}
	}




	/**
	 * Releases the device exclusive access.  If device exclusive access is not
	 * claimed, then this method does nothing.
         *
	 * @exception JposException        if the release request cannot be sent
	 * @.jpos.deviceMethod
	 */
	
	
	public void release() throws JposException
	{
		VFLog.log( m_method, 1, "Inside release()" );	
		
		// The mutex keeps concurrent release calls from sending the release messages twice.
		synchronized(m_releaseMutex)
		{
			if (m_bClaimed == false)
			{
				return;
			}
		
			String errText = null;
	
			try 
			{
				m_deviceState.setDeviceState( JposConst.JPOS_S_BUSY);
	
				RouterMessage eventMsg = new RouterMessage();
				// Two messages are sent, 107 and then 104. Only the 121 reply to the second is
				// awaited, for up to 10 seconds.
				eventMsg.setValue( "MSGTYPE", new Integer(107) );
				eventMsg.setValue( "PROTOCOL",  m_protocolClassName );
				eventMsg.setValue( "LISTENERID", new Integer( m_nListenerID ));
				byte[] baRequest = m_messageComposer.serialize( eventMsg );
				m_dos.write( baRequest );
				
				m_deviceState.setDeviceState( JposConst.JPOS_S_BUSY);
				
				eventMsg = new RouterMessage();
				eventMsg.setValue("MSGTYPE", new Integer(104));
				eventMsg.setValue("PROTOCOL", m_protocolClassName);
				eventMsg.setValue("LISTENERID", new Integer(m_nListenerID));
				baRequest = m_messageComposer.serialize( eventMsg );
				m_dos.write( baRequest );
				// ---- WAIT FOR DEVICE RESPONSE ----
				RouterMessage deviceResponse = (RouterMessage)m_deviceProxyQueue.poll( 10000 );

				Integer msgType = null;
				if( null != deviceResponse ) {
					msgType = (Integer)deviceResponse.getValue("MSGTYPE");
					if( msgType.intValue() != 121 )
					{
						VFLog.log( m_method, 5, "Unexpected MsgType: "+msgType.intValue() );
					} 
					else 
					{
						VFLog.log( m_method, 4, "Received event: RELEASED DEVICE AND DISCONNECT_COMPLETE_EVENT" );
					}
				}
				
			} catch( IOException e) {
				errText = e.toString();  
				m_deviceState.setDeviceState( JposConst.JPOS_S_IDLE);
				throw new JposException( JposConst.JPOS_E_FAILURE, "Could not Release - " + m_method + ", " + errText, e );
			} catch( InterruptedException e1 ) {
				VFLog.log( m_method, 5, "InterruptedException caught while waiting for response from device.", e1 );
			}
			
			// The device counts as released even when no reply arrives or the wait is interrupted.
			// Only a write failure leaves it claimed.
			m_bClaimed = false;
			m_deviceState.setDeviceState( JposConst.JPOS_S_IDLE );
		}
	}

	/**
	 * Releases the device if claimed, stops the event threads and closes the
	 * connection to the device proxy.
	 *
	 * @exception JposException        if the connection cannot be closed
	 * @.jpos.deviceMethod
	 */
	public void close() throws JposException {
		VFLog.log( m_method, 1, "Inside close()" );		
		m_bLinkDisconnected = false;
		if( m_bOpened == false ) {
			// not opened...return.
			return;
		}
		
		String errTxt = null;

		try {
			// Release comes before the threads and socket are torn down, because it still needs
			// m_dos and the proxy queue.
			if( m_bClaimed ) {
				this.release();
			}

			m_deviceState.setDeviceState( JposConst.JPOS_S_BUSY );
		} finally {
			m_deviceState.setDeviceState( JposConst.JPOS_S_IDLE );
		
			// shutdown the event processing thread
			this.shutdown();
			
			// shutdown FireEventThread
			m_fet.shutdown();
			m_fet = new FireEventThread();
			
			if (m_sr != null) {
				m_sr.stop();
				m_sr = null;
			}
			
			m_checkHealthText = "Service not initialized.";
			m_deviceServiceDescription = "Service not initialized.";
			m_physicalDeviceName = "Service not initialized.";
			m_physicalDeviceDescription = "Service not initialized.";
			m_nState = JposConst.JPOS_S_CLOSED;

			try {
			try {
				// A failure to flush or close throws here, after releaseService and the socket
				// close below have run.
				m_dos.flush();
				m_dos.close();
				VFLog.log(m_method, 4, "Device Closed Sucessfully");
			} catch (IOException e) {
				errTxt = e.toString();
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not close - " + m_method + ", " + errTxt, e );				
			}

			} finally {
			// This decrements the process-wide count of open services. The last close also stops
			// the acquire listener and the device proxy.
			releaseService();
			
			m_dos = null;
			m_coCallback = null;
			
			if(m_deviceProxySocket != null) 
			{
				try {
					m_deviceProxySocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				m_deviceProxySocket = null;
			}
			
			m_nState = JposConst.JPOS_S_CLOSED;
			m_bOpened = false;
			m_bClaimed = false;
			m_bFreezeEvents = false;
			m_bDeviceEnabled =false;
			m_bJposErrContinueInput = false;
			}
		}
	}

	/**
	 * Checks that the device is enabled and that the requested check health
	 * level is supported; only the internal level is supported.
         *
	 * @param level                    check health level
	 * @exception JposException        if the device is not enabled or the level is not supported
	 * @.jpos.method name="checkHealth" async="true"
	 */
	public void checkHealth( int level ) throws JposException {
		VFLog.log( m_method, 1, "Inside checkHealth()" );

		/* Check if device is open, claimed and enabled */
		okToProceed( CHKLVL_ENABLED );
		
		/* check level... */
		if( level != JposConst.JPOS_CH_INTERNAL ) {
			throw new JposException( JposConst.JPOS_E_ILLEGAL, m_method
					+ " does not support check health level." );
		}
	}
	
	public void checkHealth( String cmd, boolean  respTo ) throws JposException {
		VFLog.log( m_method, 2, "Inside checkHealth()" );
		boolean bResult = true;
		okToProceed( CHKLVL_ENABLED );
		try
		{
			if(respTo)
			{
				// While this flag is set, the next device response signals 403 instead of going to
				// the event handler.
				m_bCheckHealthResponse = true;
				try {
					bResult = sendAndWaitForResponse(cmd);
				} finally {
					m_bCheckHealthResponse = false;
				}
			}
			else
			{
				sendDeviceCommand(cmd);
			}

			if(bResult)
			{
				m_checkHealthText = "CheckHealth Success";
				VFLog.log( m_method, 2, "CheckHealth Success" );
			}
			else 
			{
				m_checkHealthText = "CheckHealth Failed";
				VFLog.log( m_method, 2, "CheckHealth Failed" );
			}
		}
		catch( Exception e )
		{
			throw new JposException( JposConst.JPOS_E_FAILURE );
		}
		
	}

	/**
	 * Sends a command to the device through the device proxy and waits for the
	 * proxy's reply, resending on timeout.
	 * @param command
	 */
	public synchronized void sendDeviceCommand( String command ) throws Exception {
		
		// Pending wait-response state for this command is cleared first, so an earlier 403 or 404
		// is not mistaken for this command's answer.
		m_waitResponseEvent.clearLinkedQueue(command);
		
		byte[] baRequest = null;

		if (VFLog.logNeeded(m_method, 0) == true) {
			byte[] ba = command.getBytes("ISO-8859-1");
			String fmtCmd = Ascii.FormatBinaryData(ba);
			VFLog.log( m_method, 0, "Inside sendDeviceCommand(), command:["+fmtCmd+"]" );
		}
		
		try {
			
			// okToProceed throws instead of returning false, so an offline, busy, unclaimed or
			// disabled device aborts the send here.
			if( okToProceed( CHKLVL_ENABLED ) == false)
			{	
				VFLog.log(this.m_method, 4, "okToProceed Failed while sending: "+Ascii.Bracket(command)+" command");
			}
			
			m_deviceState.setDeviceState( JposConst.JPOS_S_BUSY );

			// System is ready to send OPOS data on specified port
			RouterMessage eventMsg = new RouterMessage();
			// With pass-through enabled, the data goes to the configured pass-through port under
			// message type 118. Otherwise it is sent as type 100.
			if (m_bPassThroughEnabled)	{
				eventMsg.setValue( "MSGTYPE", new Integer(118) );
				eventMsg.setValue( "PORTNUMBER", new Integer(m_nPassThroughPort) );
			} else	{
				eventMsg.setValue( "MSGTYPE", new Integer(100) );
			}
			eventMsg.setValue( "PROTOCOL",  m_protocolClassName );
			eventMsg.setValue( "LISTENERID", new Integer(m_nListenerID) );
			eventMsg.setValue( "BINARYDATA", command.getBytes("ISO-8859-1") );
			baRequest = m_messageComposer.serialize( eventMsg );

			m_dos.write( baRequest ) ;
			m_deviceState.setDeviceState( JposConst.JPOS_S_IDLE);
				
			int	defaultTimeout	= 1000 * 10;	// convert 10 seconds to milliseconds
			int timeout			= defaultTimeout;
			
			// CommTimeout must hold an Integer. Any other type fails the cast here, and the
			// exception propagates to the caller.
			if( m_jposEntry.hasPropertyWithName("CommTimeout") ) {
				timeout = ((Integer)m_jposEntry.getPropertyValue("CommTimeout")).intValue();
			}
			
			//
			//	WAIT FOR RESPONSE FROM DEVICE (a JposException of JPOS_E_TIMEOUT is thrown after the last attempt).
			//
			Integer msgType = null;

			boolean bContinue = true;
			// The command gets three waits of timeout ms each. After the first two timeouts the
			// same request is written again, and after the third JPOS_E_TIMEOUT is thrown. With
			// the default of 10000 ms, that is up to 30 seconds.
			LinkedQueue otherReplies = new LinkedQueue();
			try {
			for( int x=0; ((x<3)&&(bContinue==true)); x++ ) {
				// ---- WAIT FOR DEVICE RESPONSE ----
				RouterMessage deviceResponse = (RouterMessage)m_deviceProxyQueue.poll( timeout );
				if( null != deviceResponse ) {
					msgType = (Integer)deviceResponse.getValue("MSGTYPE");
					// Replies meant for other waiters are set aside and put back on the queue once
					// the wait ends. A foreign message still uses up one of the three attempts, without a resend.
					if( msgType.intValue() != 123 ) {
						otherReplies.put(deviceResponse);
						VFLog.log( m_method, 5, "Unexpected MsgType: "+msgType.intValue() );
					} else {
						Integer errCode = (Integer)deviceResponse.getValue("ERRORCODE");

						if (errCode != null) {
							// A 123 reply with no ERRORCODE is treated as success. Only a non-zero
							// code fails the command.
							if (errCode.intValue() != 0 ) {
								throw new JposException( JposConst.JPOS_E_FAILURE, "sendDeviceCommand - error sending command" );
							} else {
								VFLog.log( m_method, 0, "Command sent successfully" );
							}
						}
						bContinue = false;
					}
				} else {
					// timed out
					VFLog.log( m_method, 5, "sendDeviceCommand - timed out" );
					if( x < 2 ) {
						m_dos.write( baRequest );
					}
					if( x >= 2 ) {
						throw new JposException( JposConst.JPOS_E_TIMEOUT, "sendDeviceCommand - timed out" );
					}						
				}
			}
			} finally {
				// replies set aside for other waiters go back on the queue
				while( !otherReplies.isEmpty() ) {
					m_deviceProxyQueue.put( otherReplies.take() );
				}
			}
			if( bContinue ) {
				throw new JposException( JposConst.JPOS_E_TIMEOUT, "sendDeviceCommand - timed out" );
			}
		} catch( IOException e ) {
			VFLog.log( m_method, 0, "SendDeviceCommand Failed - IOException: "+command, e );
			throw e;
		} catch( JposException e ) {
			VFLog.log( m_method, 5, "sendDeviceCommand() caught JposException: "+command, e );
			throw e;
		} finally {
			m_deviceState.setDeviceState( JposConst.JPOS_S_IDLE);
		}
	}

	
	private void clearProxyMsgQueue()
	{
		VFLog.log(m_method,  2, "Inside clearProxyMsgQueue" );
		Object o = new Object();
		
		synchronized (o) 
		{
			while (!(m_deviceProxyQueue.isEmpty())) 
			try 
			{
				m_deviceProxyQueue.take();
			} 
			catch (InterruptedException e) 
			{
						e.printStackTrace();
			}
		}
	}
	
	/**
	 * Directs the DeviceService to perform a device-dependent operation.
	 * Except for command 103 the method waits for the device proxy's reply.
         *
	 * @param command                  direct IO command
	 * @param data                     not used
	 * @param obj                      command data as a String
	 * @exception JposException        if the device is not ready or the command fails
	 * @.jpos.method name="directIO"
	 */


	public void directIO( int command, int[] data, Object obj ) throws JposException {
		byte[] baRequest = null;
		String commandToDevice = null;

		VFLog.log( m_method, 2, "Inside DeviceService.directIO()" );
		try {
			// obj must be a String. A null or other object ends up in the generic Exception
			// handler and fails the call.
			commandToDevice = (String)obj;
			okToProceed( CHKLVL_ENABLED );
			
			m_deviceState.setDeviceState( JposConst.JPOS_S_BUSY );

			RouterMessage eventMsg = new RouterMessage();
			eventMsg.setValue( "MSGTYPE", new Integer(122) );
			eventMsg.setValue( "DIOCOMMAND", new Integer(command) );
			eventMsg.setValue( "PROTOCOL",  m_protocolClassName );
			eventMsg.setValue( "LISTENERID", new Integer(m_nListenerID) );
			eventMsg.setValue( "BINARYDATA", commandToDevice.getBytes("ISO-8859-1") );
			
			baRequest = m_messageComposer.serialize( eventMsg );
			m_dos.write( baRequest );
			boolean dontWaitForResponse = false;
			// Command 103 is written without waiting for any proxy reply.
			if (command == 103) dontWaitForResponse = true;

			if (!dontWaitForResponse ) {
				int	defaultTimeout	= 1000 * 10;	// convert 10 seconds to milliseconds
				int timeout			= defaultTimeout;
				
				if( m_jposEntry.hasPropertyWithName("CommTimeout") ) {
					timeout = ((Integer)m_jposEntry.getPropertyValue("CommTimeout")).intValue();
				}
				
				Integer msgType = null;
				boolean bContinue = true;
				// The queue is emptied after the write, before the wait. Any reply that has
				// already arrived at this point is discarded too.
				clearProxyMsgQueue();
				for( int x=0; ((x<3)&&(bContinue==true)); x++ ) {
					// ---- WAIT FOR DEVICE RESPONSE ----
					RouterMessage deviceResponse = (RouterMessage)m_deviceProxyQueue.poll( timeout );
					if( null != deviceResponse ) {
						msgType = (Integer)deviceResponse.getValue("MSGTYPE");
						if( msgType.intValue() != 126 ) {
							m_deviceProxyQueue.put(deviceResponse);
							VFLog.log( m_method, 5, "Unexpected MsgType: "+msgType.intValue() );
						} else {
							Integer errCode = (Integer)deviceResponse.getValue("ERRORCODE");
	
							if (errCode != null) {
								if (errCode.intValue() != 0 ) {
									throw new JposException( JposConst.JPOS_E_FAILURE, "sendDirectIO DeviceCommand - error sending command" );
								} else {
									VFLog.log( m_method, 0, "Direct IO Command sent successfully" );
								}
							}
							bContinue = false;
						}
					} else {
						// timed out
						VFLog.log( m_method, 5, "sendDirectIO DeviceCommand - timed out" );
						if( x < 2 ) {
							m_dos.write( baRequest );
						}
						if( x >= 2 ) {
							throw new JposException( JposConst.JPOS_E_TIMEOUT, "sendDirectIO DeviceCommand - timed out" );
						}						
					}
				}
			}
		} catch( IOException e ) {
			// IOException and other non-Jpos exceptions are logged here and reported to the
			// caller as JPOS_E_FAILURE.
			VFLog.log( m_method, 5, "IOException caught in directIO while sending command to device.", e );
			throw new JposException( JposConst.JPOS_E_FAILURE, "directIO failed - " + m_method + ", " + e.toString(), e );
		} catch( JposException e ) {
			VFLog.log( m_method, 5, "JposException occured in directIO", e );
			throw e;
		} catch( Exception e ) {
			VFLog.log( m_method, 6, "Exception occurred in directIO", e );
			throw new JposException( JposConst.JPOS_E_FAILURE, "directIO failed - " + m_method + ", " + e.toString(), e );
		} finally {
			m_deviceState.setDeviceState( JposConst.JPOS_S_IDLE );
		}
	}

	/**
	 * Deletes an instance of a JavaPOS Control.
         *
	 * @exception JposException        if closing the service fails
	 * @.jpos.method name="deleteInstance"
	 */
	public void deleteInstance() throws JposException {
		if( m_bOpened ) {
			this.close();
		}
		
		try 
		{
			if(m_bVFLogClose == true)
			{
				m_bVFLogClose = false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
/******************************************************************************
 *                                                                            *
 *                          PACKAGE ROUTINES                                  *
 *                                                                            *
 *****************************************************************************/
	/**
	 * Sets the jposEntry attribute of the DeviceService object
	 *
	 * @param jposEntry The new jposEntry value
	 */
	void setJposEntry( JposEntry jposEntry ) {
		VFLog.log( m_method, 1, "Inside setJposEntry()" );
		
		m_jposEntry = jposEntry;
		// Without PROTCLASSNAME, the proxy loader uses its defaults and the protocol name stays
		// null. The loader is static, so the latest entry set decides the proxy address for all
		// instances.
		if( m_jposEntry.hasPropertyWithName("PROTCLASSNAME") == false )
		{
			m_devProxyLoader = new DeviceProxyLoader();
			VFLog.log( m_method, 6, "The JposEntry does not contain the 'protocol class' property (PROTCLASSNAME)" );
		}
		else
		{
			m_protocolClassName = (String)m_jposEntry.getPropertyValue("PROTCLASSNAME");
			m_devProxyLoader = new DeviceProxyLoader( m_jposEntry );
		}

		if( m_jposEntry.hasPropertyWithName("TERMTYPE") == true ) 
		{
			m_physicalDeviceName = (String)m_jposEntry.getPropertyValue("TERMTYPE");
		}

		// Pass-through is on only when PASSTENABLE equals TRUE, in any letter case. PASSTPORT must
		// then be an Integer.
		if( m_jposEntry.hasPropertyWithName("PASSTENABLE") == true
								&& 0 == ((String)m_jposEntry.getPropertyValue("PASSTENABLE")).compareToIgnoreCase("TRUE") ) 
		{
			m_bPassThroughEnabled = true;
			if( m_jposEntry.hasPropertyWithName("PASSTPORT") ) {
				m_nPassThroughPort = (Integer)m_jposEntry.getPropertyValue("PASSTPORT");
			}
		}
		
		if( m_jposEntry.hasPropertyWithName("SERVICEPORT") ) 
		{
			Integer servicePort = (Integer)m_jposEntry.getPropertyValue("SERVICEPORT");
			int port = servicePort.intValue();
			// A SERVICEPORT of zero or below falls back to 9801. Since the port is static, it
			// affects the next first open by any instance.
			if(port > 0)
				m_nServiceAquirePort = port;
			else
				m_nServiceAquirePort = 9801;
		}
		
		if( m_jposEntry.hasPropertyWithName("LOG_LEVEL") ) 
		{
			Integer LogLevel = (Integer)m_jposEntry.getPropertyValue("LOG_LEVEL");
			m_log.setLogLevel(LogLevel);
		}
		
	}

	/**
	 * Gets the jposEntry attribute of the DeviceService object
	 *
	 * @return The jPOSEntry value
	 */
	protected JposEntry getJposEntry() {
		return m_jposEntry;
	}



	protected LinkedQueue m_eventDataQueue	= new LinkedQueue();

	/**
	 * append message to Data/Error event queue
	 */
	protected boolean updateEventQueue( RouterMessage rmEvent ) {
		boolean	bReturn = true;
		
		try
		{			
				// Event 400 wakes the event loop so it can take the message from this queue.
				m_eventDataQueue.put(rmEvent);
				VFLog.log( m_method, 0, "updateEventQueue - put eventMsg in eventDataQueue" );
				m_eventThread.setEvent(400);
		} catch( InterruptedException e ) {
			bReturn = false;
			VFLog.log( m_method, 6, "Exception occurred while posting data to event queue.", e );
		}
		return bReturn;
	}


	/**
	 * check state to see if it's ok to proceed with requested operation
	 * 
	 * @return true, otherwise a JposException is thrown
	 */
	protected boolean okToProceed( int level ) throws JposException {
		boolean bReturn = true;
		
		// Link loss is checked first, so an offline device reports JPOS_E_OFFLINE whatever level
		// is requested.
		if( true == m_bLinkDisconnected )
		{
			throw new JposException( JposConst.JPOS_E_OFFLINE, "Link Disconnected");
		}
		
		if( JposConst.JPOS_S_ERROR == m_nState ) {
			String msg = "Invalid service state: JPOS_S_ERROR";
			VFLog.log( m_method, 5, msg );
			throw new JposException( JposConst.JPOS_E_ILLEGAL, msg ); 
		} 
		else if( JposConst.JPOS_S_BUSY == m_deviceState.getDeviceState() ) {
			String msg = "Invalid device state: JPOS_S_BUSY";
			VFLog.log( m_method, 5, msg );
			throw new JposException( JposConst.JPOS_E_ILLEGAL, msg );
		}
               
		// check level...
		if (level >= CHKLVL_OPEN) {
			// make sure HHLC is open
			if( m_bOpened == false ) {
				String msg = m_deviceServiceDescription + " is not opened.";
				VFLog.log( m_method, 5, msg );
				throw new JposException( JposConst.JPOS_E_CLOSED, msg );
			}
		}
		
		if (level >= CHKLVL_CLAIMED) {
			if( m_bClaimed == false ) {
				String msg = m_deviceServiceDescription + " is not claimed.";
				VFLog.log( m_method, 5, msg );
				throw new JposException( JposConst.JPOS_E_NOTCLAIMED, msg );
			}
		}
	
		if (level >= CHKLVL_ENABLED) {
			// check if device is disabled...
			if( m_bDeviceEnabled != true ) {
				String msg = m_deviceServiceDescription + " is not enabled.";
				VFLog.log( m_method, 5, msg );
				throw new JposException( JposConst.JPOS_E_DISABLED, msg );
			}
		}

		// The method either returns true or throws; it never returns false.
		return bReturn;
	}


	/**
	 * startup the thread processing incoming events
	 * @return boolean success
	 */
	private boolean startup() {
		boolean	bReturn = true;
		VFLog.log( m_method, 1, "Inside startup()" );
		
		if( true == m_bKeepRunning ) {
			return bReturn;
		}

		m_thread = new Thread( this );
		m_StartupLatch = new Latch();
		m_ShutdownLatch = new Latch();

		try {
			m_bKeepRunning = true;
			m_thread.start();
			// This blocks until run() releases the latch, so open() does not go on before the
			// event loop is running.
			m_StartupLatch.acquire();
		} catch( InterruptedException  e )	 { 
			bReturn = false;
			VFLog.log( m_method, 6, "InterruptedException during start up.", e );
		} 

		return bReturn;
	}


	/**
	 * shutdown the thread processing incoming events
	 * @return boolean success
	 */
	private boolean shutdown() {
		boolean	bReturn = true;
		VFLog.log( m_method, 1, "Inside shutdown()" );

		if( false == m_bKeepRunning ) {
			return bReturn;
		}

		try {
			m_bKeepRunning = false;
			if( null != m_eventThread )
			{
				
				// Event 999 wakes WaitForMultipleObjects so the loop can see the cleared flag.
				// acquire then blocks until run() reaches its end.
				m_eventThread.setEvent(999);
				
			}
			
			if( null != m_ShutdownLatch )
			{
				m_ShutdownLatch.acquire();
			}

		} catch( Exception e )	{ 
			bReturn = false;
			VFLog.log( m_method, 6, "Exception occurred during shut down.", e );
		}
		
		return bReturn;
	}


	/**
	 * thread that listens for incoming data events and Device events 
	 * passes data in a RouterMessage on the m_eventDataQueue for further processing
	 */
	public void run() {
		Thread.currentThread().setName("DeviceService");
		VFLog.log( m_method, 1, "Starting DeviceService thread." );
		// Releasing this latch lets startup() return, but only once this thread is running.
		m_StartupLatch.release();

		while( true == m_bKeepRunning ) {
			
			try {
				
				// The wait ends after 5000 ms even with no event signalled, so a cleared
				// m_bKeepRunning is noticed within about five seconds.
				int timeOut = m_eventThread.WaitForMultipleObjects(5000);
				
				switch( timeOut ) 
				{
					case 300  :	// TCP/IP data available
					{
						VFLog.log(m_method,0,"Inside TCPIP_DATAAVAILABLE");
						RouterMessage rmEvent = (RouterMessage)m_deviceManagerEventQueue.poll(250 /*ms*/);
						if( null == rmEvent ) 
						{
							VFLog.log( m_method, 5, "SocketReader fired device proxy data event, however, queue is empty." );
							continue;
						}
						Integer nMsgType = (Integer)rmEvent.getValue("MSGTYPE");
						
						if( null == nMsgType ) 
						{
							VFLog.log( m_method, 5, "GetValue MSGTYPE returned NULL." );
							continue;
						}
	
						VFLog.log( m_method, 2, "Events.TCPIP_DATAAVAILABLE - msgType:"+nMsgType );
					
						byte[] deviceResponse = null;
						switch( nMsgType.intValue() ) 
						{
							// These replies answer a thread blocked in claim, release,
							// sendDeviceCommand or directIO. They are handed to m_deviceProxyQueue
							// and never reach the application event queues.
							case 102  :	// event expected by DeviceService
							case 119  :	// event expected by DeviceService
							case 121  :	// event expected by DeviceService
							case 123  :	// event expected by DeviceService
							case 126  :	// event expected by DeviceService
								m_deviceProxyQueue.put( rmEvent );
								continue;
								
							case 103  :	// device response
								VFLog.log( m_method, 5, "Device Response queue..." );

								try 
								{
									m_deviceState.acquireDeviceIdleState();
									
									deviceResponse = (byte[])rmEvent.getValue("BINARYDATA");
									String stringResponse = new String(deviceResponse);
									
									// LINKCONNECT and LINKDISCONNECT change state only when they
									// reverse the current link state, so repeats are ignored. A
									// StatusUpdateEvent is fired only while the device is enabled,
									// power reporting is standard and PowerNotify is enabled.
									if( stringResponse.equals("LINKCONNECT") )
									{
										if( false == m_bLinkDisconnected )
										{
											continue;
										}
										
										m_bLinkDisconnected = false;
										m_nPowerState = JposConst.JPOS_PS_ONLINE;
										if(getDeviceEnabled() && m_nCapPowerReporting == JposConst.JPOS_PR_STANDARD && m_nPowerNotify == JposConst.JPOS_PN_ENABLED)
										{
											BaseControl source = (BaseControl) m_coCallback.getEventSource();
											StatusUpdateEvent statusUpdateEvent = new StatusUpdateEvent(source,JposConst.JPOS_SUE_POWER_ONLINE);
											m_coCallback.fireStatusUpdateEvent(statusUpdateEvent);
										}
										continue;
									}
									else if( stringResponse.equals("LINKDISCONNECT") )
									{
										VFLog.log( m_method, 2, "Firing Link Disconnect from Device Service" );
										if( true == m_bLinkDisconnected )
										{
											continue;
										}

										m_bLinkDisconnected = true;
										m_nPowerState = JposConst.JPOS_PS_OFF_OFFLINE;
										if(getDeviceEnabled() && m_nCapPowerReporting == JposConst.JPOS_PR_STANDARD && m_nPowerNotify == JposConst.JPOS_PN_ENABLED)
										{
											BaseControl source = (BaseControl) m_coCallback.getEventSource();
											StatusUpdateEvent statusUpdateEvent = new StatusUpdateEvent(source,JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
											m_coCallback.fireStatusUpdateEvent(statusUpdateEvent);
										}
										VFLog.log( m_method, 5, "Link Disconnected." );
										continue;
									}
									
									// Any other device response is dropped unless the device is
									// open, claimed and enabled. When okToProceed throws, the
									// catch below logs the response and skips it.
									if( okToProceed( CHKLVL_ENABLED ) )
									{

										// A firmware update in progress takes priority over a
										// pending check-health wait, and both take priority over
										// the normal event handler.
										if(m_bUpdateFirmwareOnProgress == true)
										{
											handleUpdateFirmwareEvent(rmEvent);
											continue;
										}
										else if(m_bCheckHealthResponse == true)
										{
											m_waitResponseEvent.setEvent(403);
											continue;
										}
										else
										{
											m_eventHandler.handleEvent(rmEvent);
										}
									}
									
									continue;
									
								} 
								catch( JposException e ) 
								{
									VFLog.log( m_method, 5, "Unable to enqueue event.", e );
									continue;
								}

							case 110  :
								// re-tag as data event while a listener is active
								if (null != m_deviceState.getActiveListener(m_nListenerID)) {
									rmEvent.setValue( "MSGTYPE", new Integer(111) );
									this.updateEventQueue( rmEvent );
								}
								continue;
	
							case 113  :	// direct IO
							{
								VFLog.log(m_method, 2, "DIRECTIO_EVENT");
								this.handleDirectIOEvent(rmEvent );
								continue;
							}
							default :
								// Ignore...
								continue;
						}
					}


					// handle Events thrown from SO and passed in RM on m_eventDataQueue
					case 400  :	// data event
					case 402  :	// events unfrozen
					{
						// Data and unfreeze wakeups need DataEventEnabled, except for the service
						// whose m_method is LineDisp_SO. Control then falls through to the freeze
						// check shared with 401.
						if( (m_bDataEventEnabled == false) && !m_method.equals("LineDisp_SO")) {
							VFLog.log( m_method, 5, "Unable to fire event, 'DataEventEnable' is false.");
							break;
						}
					}
						// else fall through to handle the event below...  
					case 401  :	// thread available
					{
						if( true == this.m_bFreezeEvents ) 
						{
							VFLog.log( m_method, 5, "Unable to fire event, events are frozen.");
							break;
						}

						RouterMessage rm = (RouterMessage)m_eventDataQueue.poll(250 /*ms*/);
						// When the queue is empty after an error that asked for continued input, a
						// synthetic input error event (112) is sent to the FireEventThread.
						if( (null==rm) && (true==m_bJposErrContinueInput) ) {
							// poll timed out and ErrorEvent was thrown with ErrorResponse == JPOS_ER_CONTINUEINPUT					
							// fake rm to indicate error and let FireEventThread handle it...

							m_bJposErrContinueInput = true;							

							// fake a data error event...
							rm = new RouterMessage();
							rm.setValue("MSGTYPE", new Integer(112));
							rm.setValue("ERRORCODE", new Integer(JposConst.JPOS_E_FAILURE));
							rm.setValue("ERRORCODEEX", new Integer(114));
							rm.setValue("ERRORLOCUS", new Integer(JposConst.JPOS_EL_INPUT));
							VFLog.log( m_method, 5, "DeviceService - run() - forwarding event ["+timeOut+"] to control event queue...");
							m_fet.m_controlEventQueue.put(rm);
						} 

						else if( null != rm ) 
						{
							// Forwarding any queued event clears DataEventEnabled. The application
							// has to enable it again before the next queued event is delivered,
							// and until then events stay on m_eventDataQueue.
							this.m_bDataEventEnabled = false;

							// check type...
							Integer nMsgType = (Integer)rm.getValue("MSGTYPE");
							if( null == nMsgType )
							{
								VFLog.log( m_method, 5, "null event type in queue." );
							} 
							else 
							{
								switch( nMsgType.intValue() ) 
								{
							
									case 111 :	// data event
									case 112 :	// error event
									case 113 :	// direct IO event
									case 114 :	// status update event
										VFLog.log( m_method, 0, "DeviceService - run() - forwarding event ["+nMsgType.intValue()+"] to control event queue..." );
										m_fet.m_controlEventQueue.put(rm);
										break;
										
									case 120 :	// thread shutdown
										VFLog.log( m_method, 4, "Received THREAD_SHUTDOWN event in FET queue." );
										break;

									default :
										VFLog.log( m_method, 5, "Unknown event in queue."+nMsgType.intValue() );
										break;
				
								} // END switch ( nMsgType.intValue() )
								
								rm = null;
							} // END else...
						}
	
						break;
					}
				
				} // end of SWITCH(m_eventThread.WaitForMultipleObjects())
			
			} // END TRY
			catch( InterruptedException  e ) {
				VFLog.log( m_method, 6, "Exception occurred while reading/writing to message queues.", e );
			} // END CATCH INTERRUPTEDEXCEPTION
		} // END while( true == m_bKeepRunning )


// thread shutting down...
	  	VFLog.log( m_method, 1, "Ending main thread.");
		
	  	// The shared EventThread is shut down and cleared here. The ShutdownLatch release that
	  	// follows is what unblocks shutdown().
	  	m_eventThread.shutdown();
	  	m_eventThread = null;
	  	
		m_ShutdownLatch.release();
		m_StartupLatch = null;
		m_ShutdownLatch = null;
		m_thread = null;
	}

	
	/**
	 * CompareFirmwareVersion
	 * Not supported by this service.
	 *
	 * @param firmwareFileName                  firmware file name
	 * @param firmwareResult                    comparison result
	 * @exception JposException always
	 * @jpos.method name="compareFirmwareVersion"
	 */
	public void compareFirmwareVersion( String firmwareFileName,
			int[] firmwareResult ) throws JposException {
		throw new JposException( JposConst.JPOS_E_ILLEGAL,
				m_deviceServiceDescription + " does not support compareFirmwareVersion." );
	}

	/**
	 * ResetStatistics
	 * Not supported by this service.
	 * 	     
	 * @param statisticBuffer                  statistics names
	 * @exception JposException always
	 * @jpos.method name="resetStatistics"
	 */
	public void resetStatistics( String arg0 ) throws JposException {
		throw new JposException( JposConst.JPOS_E_ILLEGAL,
				m_deviceServiceDescription + " does not support resetStatistics." );
	}

	/**
	 * RetrieveStatistics
	 * Not supported by this service.
	 *
	 * @param statisticsBuffer                 statistics buffer
	 * @exception JposException always
	 * @jpos.method name="retrieveStatistics"
	 */
	public void retrieveStatistics( String[] statisticsBuffer ) throws JposException {
		throw new JposException( JposConst.JPOS_E_ILLEGAL,
				m_deviceServiceDescription + " does not support retrieveStatistics." );
	}


	/**
	 * UpdateFirmware
	 * Sends the firmware image in the file firmwareFileName to the device:
	 * an SFL header followed by XDAT data blocks.
	 *    
	 * @param firmwareFileName                  firmware file name, optionally followed by a field separator and a label
	 * @exception JposException if the update fails
	 * @jpos.method name="updateFirmware"
	 * @jpos.method.state claim="true"
	 */
	public void updateFirmware( String firmwareFileName ) throws JposException {

		if(!this.m_bCapUpdateFirmware)
		{
			throw new JposException( JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support updateFirmware." );
		}

		try
		{
			if (m_jposEntry != null )
			{
				if( m_jposEntry.hasPropertyWithName("SFLBLOCKSIZE") )
				{
					// SFLBLOCKSIZE is read as a String and parsed, so a non-numeric value goes to
					// the generic Exception handler as JPOS_E_FAILURE. Without the property,
					// blocks are 480 bytes. The value is static, so it is shared by every service
					// instance.
					m_nBlockSize = new Integer((String)m_jposEntry.getPropertyValue("SFLBLOCKSIZE")).intValue();
				}
				else
				{
					m_nBlockSize = 480;
				}
			}
			else
			{
				m_nBlockSize = 480;
			}

			// While this flag is set, the event thread sends device responses to
			// handleUpdateFirmwareEvent instead of the normal event handler.
			m_bUpdateFirmwareOnProgress = true;
			
			// An optional label may follow a 0x1C separator in the argument. The name is cut there
			// only if a character follows the separator. When 0x1C is the last character, charAt
			// throws and the full string is kept.
			int i = firmwareFileName.indexOf(0x1C);
			
			try {
				if( -1 != i ) {
					// the name is cut at the separator only if a character follows it
					firmwareFileName.charAt(i+1);
					firmwareFileName = firmwareFileName.substring(0, i);
				}
			} catch( Exception e ) {
				// keep the full name
			}

			String strControlFieldContent = "";

			// The file name sent in the SFL header is the part after the last path separator. On
			// Windows that separator is a backslash; elsewhere it is a forward slash.
			if (System.getProperty("os.name").startsWith("Windows") )
			{
				i = firmwareFileName.lastIndexOf( "\\" );
			}
			else
			{
				i = firmwareFileName.lastIndexOf( "/" );
			}
			
			String def = firmwareFileName.substring(i + 1);
			File f = new File(firmwareFileName);

			m_fis = new FileInputStream(f);
			m_bis = new BufferedInputStream(m_fis);
			m_dis = new DataInputStream(m_bis);
			
			m_lFileSize = f.length();
			// The whole file is read into memory, and its size is cast to int. The SFL header
			// announces the total size, the block size and 1.
			m_baFileData = new byte[(int)m_lFileSize];
			
			m_dis.readFully(m_baFileData, 0, (int)m_lFileSize);

			
			m_nBytesSent = 0;
			m_nSeqNum = 0;
			
			// After this point m_nBlockSize can shrink for the final block. A later update reloads
			// it from the entry, or from 480 when the entry has no SFLBLOCKSIZE.
			String blockSize = new Integer(m_nBlockSize).toString();
			strControlFieldContent = "SFL<FS>"+def+"<FS>"+m_lFileSize+"<FS>"+blockSize+"<FS>1" ;
			String strUnbracket = Ascii.UnBracket(strControlFieldContent);
			boolean bSuccessful = false;
			
			bSuccessful = sendAndWaitForResponse(strUnbracket);
			if(!bSuccessful)
			{
				throw new JposException( JposConst.JPOS_E_FAILURE, "UpdateFirmware Failed" );
			}
			else
			{
				boolean bContinue = false;
				while (bContinue == false)
				{
					// Here "Y" means more blocks follow and "N" marks the final block. For a
					// 1000-byte file with a block size of 480, the blocks are 480 "Y", 480 "Y" and
					// 40 "N". The loop ends once bContinue is set by an "N" block.
					String strIsLastBlock = "Y";
					if( m_nBytesSent < m_lFileSize)
					{
						// When the whole file is smaller than one block, it goes as a single "N"
						// block that holds the full file.
						if( m_lFileSize < m_nBlockSize)
						{
							strIsLastBlock = "N";
							m_nBlockSize = (int)m_lFileSize;
						}
						else if( (m_nBytesSent + m_nBlockSize) >= m_lFileSize)
						{
							strIsLastBlock = "N";
							m_nBlockSize = (int)(m_lFileSize-m_nBytesSent);
						}
						
						blockSize = pad(String.valueOf(m_nBlockSize), 4, '0', true);
					
						m_nSeqNum++;
						String seqNum = pad(String.valueOf(m_nSeqNum), 4, '0', true);
						strControlFieldContent = "XDAT<FS>" + strIsLastBlock + blockSize + seqNum;
						strUnbracket = Ascii.UnBracket(strControlFieldContent);
						
						// The sequence number is printed as four digits. After block 9999 it
						// restarts, so the next block is numbered 0001.
						if(m_nSeqNum == 9999)
						{
							VFLog.log(m_method, 4, "sequence number crossed 9999 we reset here" );
							m_nSeqNum = 0;
						}
						
						// The buffer reserves 14 bytes for the unbracketed XDAT header: XDAT, one
						// separator, one flag character, four digits of block size and four of
						// sequence number. The file data is copied in right after the header.
						byte[] baXDAT = new byte[14+m_nBlockSize];
						byte[] baContentData = strUnbracket.getBytes("ISO-8859-1");
						System.arraycopy(baContentData, 0, baXDAT, 0, baContentData.length);
							
						System.arraycopy(m_baFileData, m_nBytesSent, baXDAT, baContentData.length, m_nBlockSize);
						// This compares references, not contents. It works because strIsLastBlock
						// is only ever assigned the literals "Y" and "N".
						if(strIsLastBlock == "N")
							bContinue = true;
					
					
						String value =  new String(baXDAT, "ISO-8859-1");
						JposEntry jposEntry = m_jposEntry;
						// SFLXDAT decides how each block is sent. When it is true or absent, the
						// code waits for the device's XDAT acknowledgement. When it is false, the
						// block goes out as a plain command, with only the proxy's 123 reply
						// checked.
						Boolean bXDAT = (Boolean)jposEntry.getPropertyValue("SFLXDAT");
						if( bXDAT == null )
						bXDAT = true;
						 
						if (bXDAT == true)
						{
							bSuccessful = sendAndWaitForResponse(value);
							if(!bSuccessful)
							{
								m_bUpdateFirmwareOnProgress = false;
								throw new JposException( JposConst.JPOS_E_FAILURE, "UpdateFirmware Failed" );
							}
						}
						else if(bXDAT == false)
							sendDeviceCommand(value);
						
						m_nBytesSent = m_nBytesSent + m_nBlockSize;
						
					}
					else
					{
						
						break;
					} 
				}	
			}
		}

		catch( IOException e ) 
		{
			m_bUpdateFirmwareOnProgress = false;
			VFLog.log( m_method, 5, "IOException caught while sending command to device.",e );
			throw new JposException(JposConst.JPOS_E_FAILURE);
		}
		catch( JposException e ) 
		{
			m_bUpdateFirmwareOnProgress = false;
			VFLog.log( m_method, 5, "sendDeviceCommand() caught JposException: ", e);
			throw e;
		}
		catch( Exception e ) 
		{
			m_bUpdateFirmwareOnProgress = false;
			VFLog.log( m_method, 5, "sendDeviceCommand() caught Exception: ",  e);
			throw new JposException(JposConst.JPOS_E_FAILURE);
		}
		finally 
		{
			// This runs on every exit from updateFirmware, including failures. The finally block
			// can throw its own JposException, which then replaces any exception raised above.
			// Link loss is reported ahead of a missing or failed SFL response.
			boolean bSendResponseResult = waitForSFLResponse();
 		
			m_deviceState.setDeviceState( JposConst.JPOS_S_IDLE );						
				
			m_bUpdateFirmwareOnProgress = false;
			if(m_bLinkDisconnected == true)
			{
				throw new JposException( JposConst.JPOS_E_OFFLINE, "Link Disconnected");
			}
			else if(bSendResponseResult == false)
			{	
				throw new JposException( JposConst.JPOS_E_FAILURE );
			}
		}
	}


	/**
	 * Not supported by this service.
	 * @param statisticBuffer                  statistics to update
	 * @exception JposException always
	 * @jpos.method name="updateStatistics"
	 */
	public void updateStatistics( String arg0 ) throws JposException {
		throw new JposException( JposConst.JPOS_E_ILLEGAL );
	}

	/**
	 * Sends a command and waits up to 5 seconds for the device response.
	 * @param command                  command to send
	 * @return true if a valid response was received
	 * @exception Exception if the command cannot be sent
	 */
	
	public boolean sendAndWaitForResponse( String command ) throws Exception 
	{
		
		boolean returnValue = false;
		
		try
		{
			VFLog.log(m_method, 4, "sendAndWaitForResponse");
			sendDeviceCommand( command );
			
			// Registering the listener lets device responses reach the firmware or check-health
			// path. The 5000 ms wait starts only after sendDeviceCommand has had its proxy
			// acknowledgement.
			m_deviceState.setActiveListener( m_nListenerID );
	    	int timerStatus = m_waitResponseEvent.WaitForMultipleObjects(5000);
	    		
	    	switch(timerStatus)
	    	{
	    		case 403:	// response received
	    			VFLog.log(m_method, 4, "RESPONSE RECEIVED");
	    			returnValue = true;
	    			break;
	    			
	    		case 404:	// error response received
	    			VFLog.log(m_method, 4, "ERROR RESPONSE RECEIVED");
	    			returnValue = false;
	    			break;
	    			
	    		default:
	    			returnValue = false;
	    			VFLog.log(m_method, 4, "TIMEOUT");
	    			break;
	    	}
		
		}
		catch( Exception e ) 
		{
			throw e;
		}
		
		return returnValue;
	}

	/**
	 * Width 4 on a longer string returns it unchanged, so a block size of 10000 would print as
	 * five digits.
	 */
	private static String pad(String s, int width, char padChar, boolean padLeft) 
	{
		if (s.length() >= width) {
			return s;
		}
		StringBuffer str = new StringBuffer(s);
		int strLen = str.length();
		if ((width > 0) && (width > strLen)) {
			// This pads to exactly width characters. For example, pad("7", 4, '0', true) gives
			// "0007". A string already width long or longer is returned unchanged.
			for (int i = 0; i <= width; i++) {
				if (padLeft) {
					if (i < width - strLen) {
						str.insert(0, padChar);
					}
				} else {
					if (i > strLen) {
						str.append(padChar);
					}
				}
			}
		}
		return str.toString();
	}
	
	private void handleUpdateFirmwareEvent(RouterMessage rmDeviceEvent)
	{
		String stringData 	= (String)rmDeviceEvent.getValue("STRINGDATA");
		byte[] binaryData = null;
		VFLog.log(m_method, 4, "handleUpdateFirmwareEvent");
		
		if( null != stringData ) {
			binaryData = stringData.getBytes();
		} else {
			binaryData = (byte[])rmDeviceEvent.getValue("BINARYDATA");
			if( null == binaryData ) {
				VFLog.log( m_method, 5, "handleEvent called, however, there is no event data." );
				return;
			}
		}
		
		String strfmtContents = Ascii.FormatBinaryData(binaryData);
		
		// Only replies that begin SFL<FS>1 or XDAT<FS>1 count as acceptance. Any other reply,
		// including a refusal, signals 404 and makes the waiting send return false.
		if( (strfmtContents.startsWith("SFL<FS>1") == true) || (strfmtContents.startsWith("XDAT<FS>1") == true) )
		{
			VFLog.log(m_method, 4, "handleUpdateFirmwareEvent : SFL|XDAT response received");
			m_waitResponseEvent.setEvent(403);
		}
		else
		{
			VFLog.log(m_method, 4, "handleUpdateFirmwareEvent : invalid response received");
			m_waitResponseEvent.setEvent(404);
		}
	}
	protected void clearMSRRequest() throws JposException
	{
		
		
		String strIO_Command ="";
		
		JposEntry jposEntry = getJposEntry();
		// The RSA_ENCRYPT value is read but not used; Q3 is always the command sent.
		String strUseVSD = (String)jposEntry.getPropertyValue("RSA_ENCRYPT");
		
		strIO_Command = "Q3";
		
		try 
		{
			sendDeviceCommand(strIO_Command);
		} catch (Exception e) 
		{
			throw new JposException( JposConst.JPOS_E_FAILURE );	
		}
		
	}
	
	protected void handleDirectIOEvent(RouterMessage rmDirectIO )
	{
		
		VFLog.log( m_method, 2, "handleDirectIOEvent - ListenerID="+m_nListenerID );
		
		// The active listener is released before the data is queued, so the next 110 message is no
		// longer re-tagged.
		m_deviceState.releaseActiveListener(m_nListenerID);
		String sDirectIOData	= (String)rmDirectIO.getValue("STRINGDATA");
		byte[] binaryData = null;
		
		
		if( null != sDirectIOData )
		{
			binaryData = sDirectIOData.getBytes();
		} 
		else 
		{
			binaryData = (byte[])rmDirectIO.getValue("BINARYDATA");
			if( null == binaryData ) 
			{
				VFLog.log( m_method, 5, "handleDirectIOEvent called, however, there is no event data." );
				return;
			}
		}
		
		VFLog.log( m_method, 2, "handleDirectIOEvent - data:["+Ascii.FormatBinaryData(binaryData)+"]" );
		
		RouterMessage rm = new RouterMessage();
		rm.setValue("MSGTYPE", new Integer(113));
		rm.setValue("BINARYDATA", binaryData);
		
		try 
		{
			// Form services turn DataEventEnabled on here, so this DirectIO event is not held back
			// by the DataEventEnabled check in the event loop.
			if (this instanceof VFFormService) {
				m_bDataEventEnabled = true;
			}	
			
		} 
		catch (Exception e) 
		{
			VFLog.log( m_method, 5, "Unable to setDataEventEnabled(true)." );
		}	

		if( updateEventQueue( rm ) == true ) 
		{
			m_nDataCount +=1;
		}
		rm = null;
	}
	
	
	/**
	 * Waits for the device's answer to the last firmware block. Each wait lasts 5000 ms and there
	 * are up to three, so the longest wait is about 15 seconds. A 403 or 404 ends the wait at
	 * once, and only 403 counts as success.
	 */
	private boolean waitForSFLResponse()
	{
		final int NUMTIMEOUT = 3;
		int nRetries = 0;
    	int timerStatus;
    	boolean bFwUpdateSuccessful = false;
    	
		while ( nRetries < NUMTIMEOUT ) 
		{
    		timerStatus = m_waitResponseEvent.WaitForMultipleObjects(5000);
    		switch(timerStatus)
    		{
    			case 403:	// response received
    				VFLog.log(m_method, 4, "RESPONSE RECEIVED");
    				bFwUpdateSuccessful = true;
    				break;
    			case 404:	// error response received
    				VFLog.log(m_method, 4, "ERROR RESPONSE RECEIVED");
    				bFwUpdateSuccessful = false;
    				break;
    			default:
    				timerStatus = -1;
    				VFLog.log(m_method, 4, "TIMEOUT");
    				nRetries++;
    				break;
    		}
    		if(timerStatus >= 0)
    			break;
    		if(nRetries >= NUMTIMEOUT)
    		{
    			bFwUpdateSuccessful = false;
    			break;
    		}
    	}
		return bFwUpdateSuccessful;
	}	
	
	private boolean acquireService()
	{
		boolean status = true;
		//Start the socket if it is the first time or if all were closed before
		if(m_nNoOfSOs == 0)
		{
			//Opening the socket for the first time or reopening after close
			m_ServiceAcquire = new SocketListener(m_nServiceAquirePort,null);
			status = m_ServiceAcquire.startup();
		}
		
		if(status)//incr no of open calls
		{
			m_nNoOfSOs++;
		}
		
		return status;
	}
	
	private boolean releaseService()
	{
		boolean status = true;

		// A count of zero or below is clamped back to zero, so an extra release neither goes
		// negative nor shuts anything down twice.
		if(m_nNoOfSOs <= 0)
		{
			m_nNoOfSOs = 0;
			return status;
		}
		
		m_nNoOfSOs--;
		
		if(m_nNoOfSOs == 0)
		{
			//close the socket
			if(m_ServiceAcquire != null)
			{
				m_ServiceAcquire.shutdown();
				m_ServiceAcquire = null;
			}
			shutdownDeviceProxy();
		}
		return status;
	}
	
	private void shutdownDeviceProxy()
	{
		// Only the proxy's current instance is closed. When there is none, nothing happens.
		DeviceProxy pDP = DeviceProxy.getCurrentInstance();
		if(pDP != null)
		{
			pDP.closeProxy();
			pDP = null ;
		}
	}
	
	protected String[] splitString( String theString, String delimiter )
	{
		StringTokenizer tokenizer = new StringTokenizer(theString,delimiter,true);
		String token = "";
		String prevToken = "";
		ArrayList <String> al = new ArrayList <String> ();
		
		for(int iLoopGuard = 0, iTokens = tokenizer.countTokens(); iLoopGuard < iTokens; iLoopGuard++)
		{
			token = tokenizer.nextToken();
			
			// Each token is either text or the delimiter. Leading or repeated delimiters add empty
			// strings. For example, ";a;;b" gives ["", "a", "", "b"].
			if( token.equals(delimiter) )
			{
				if(iLoopGuard == 0)
				{
					al.add("");
				}
				else if( prevToken.equals(delimiter) )
				{
					al.add("");
				}
			}
			else
			{
				al.add(token);
			}
			prevToken = token;
		}
		
		// A trailing empty field is added only when the last token is ";". With "a;b;" and ";",
		// the result is ["a", "b", ""].
		if(prevToken.equals(";"))
		{
			al.add("");
		}
		
		return (String[]) al.toArray(new String[al.size()]);
	}
	

	private class FireEventThread extends Thread {

		private String m_method = "SO_EventThread";
		public LinkedQueue m_controlEventQueue = new LinkedQueue();
		private Latch m_StartupLatch = new Latch();
		private Latch m_ShutdownLatch = new Latch();
		private boolean m_bKeepRunning = false;
		
		public FireEventThread() {
			super();
		}
		
		/**
		 * startup thread to process event queue
		 * @return boolean success
		 */
		public boolean startup() {
			boolean	bReturn = true;
			if( true == m_bKeepRunning ) {
				return bReturn;
			}
		
			try {
				m_bKeepRunning = true;
				this.start();
				m_StartupLatch.acquire();
			} catch( InterruptedException  e )	 { 
				bReturn = false;
				VFLog.log( m_method, 6, "InterruptedException during start up.", e );
			} 
		
			return bReturn;
		}
		
		
		/**
		 * shutdown thread that processes the event queue
		 * @return boolean success
		 */
		public boolean shutdown() {
			boolean	bReturn = true;
			if( false == m_bKeepRunning ) {
				return bReturn;
			}
		
			try {
				m_bKeepRunning = false;
	
				// put a 'dummy' event in queue to wake the polling loop
				RouterMessage rmEventMsg = new RouterMessage();
				rmEventMsg.setValue( "MSGTYPE", new Integer(120) );
				m_controlEventQueue.put(rmEventMsg);
				// This waits at most one second for the thread to end, then returns even if the
				// thread is still running.
				m_ShutdownLatch.attempt(1000);
			} catch( Exception e )	{ 
				bReturn = false;
				VFLog.log( m_method, 6, "Exception occurred during shut down.", e );
			}
			return bReturn;
		}
	
	
		public void run()  {
			Thread.currentThread().setName("FireEventThread");
			
			m_StartupLatch.release();
			while( true == m_bKeepRunning ) {
				try {							
					RouterMessage rm = (RouterMessage)m_controlEventQueue.poll(5000);  
					if(null != rm) {
							// check type...
						Integer nMsgType = (Integer)rm.getValue("MSGTYPE");
						if( null == nMsgType ) {
							VFLog.log( m_method, 5, "null event type in queue." );
						} else {
							switch( nMsgType.intValue() ) {
								case 111 :	// data event
									m_eventHandler.FireDataEvent(rm);
									break;

								case 112 :	// error event
									m_eventHandler.FireErrorEvent( rm );
									break;
									
								case 113 :	// direct IO event
									VFLog.log( m_method, 2, "Firing DirectIO Event" );
									m_eventHandler.FireDirectIOEvent(rm);
									break;
									
								case 114 :	// status update event
									m_eventHandler.FireStatusUpdateEvent(rm);
									break;
										
								case 120 :	// thread shutdown
									VFLog.log( m_method, 4, "Received THREAD_SHUTDOWN event in FET queue." );
									break;
									
								default :
									VFLog.log( m_method, 5, "Unknown event in FET queue."+nMsgType.intValue() );
									break;
							}
						}
					}
				} catch( InterruptedException e ) {
					VFLog.log( m_method, 6, "InterruptedException", e );
				} 
			}
			m_ShutdownLatch.release();
		}
	}	
	
}
