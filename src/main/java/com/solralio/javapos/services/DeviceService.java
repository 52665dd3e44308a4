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
 * DeviceService - the common framework for all the device services.
 */
public abstract class DeviceService implements Runnable, BaseService, JposServiceInstance, JposConst {

	/**
	 * Method name used for logging.
	 */
	protected String m_method = "DeviceService";

	/**
	 * The instance of the DeviceState class.
	 */
	protected DeviceState m_deviceState = DeviceState.getInstance();

	/**
	 * The DeviceEventHandler specific to each of the device services.
	 */
	protected DeviceEventHandler m_eventHandler = null;

	/**
	 * The JposEntry for this service instance.
	 */
	protected JposEntry m_jposEntry = null;

	/**
	 * The event callbacks object.
	 */
	protected EventCallbacks m_coCallback = null;

	/**
	 * Used to store information from the checkHealth method and returned when
	 * getCheckHealthText() is called.
	 */
	protected String m_checkHealthText = "Service not initialized.";

	/**
	 * The physical device name returned from getPhysicalDeviceName() method.
	 */
	protected String m_physicalDeviceName = "Service not initialized.";

	/**
	 * The physical device description returned from
	 * getPhysicalDeviceDescription() method.
	 */
	protected String m_physicalDeviceDescription = "Service not initialized.n";

	/**
	 * The description of this DeviceService returned from
	 * getDeviceServiceDescription() method.
	 */
	protected String m_deviceServiceDescription = "Service not initialized.";

	/**
	 * The name of the protocol class, read from the JposEntry.
	 */
	protected String m_protocolClassName = null;

	/**
	 * The version of this DeviceService returned from getDeviceServiceVersion()
	 * method.
	 */
	protected int m_deviceServiceVersion;

	/**
	 * The ListenerID to use when issuing commands to the DeviceProxy.
	 */
	protected int m_nListenerID = 0;

	/**
	 * The port that pass through commands are sent on.
	 */
	protected int m_nPassThroughPort = 0;

	/**
	 * Flag used to enable or disable pass through commands.
	 */
	protected boolean m_bPassThroughEnabled = false;

	/**
	 * The state of this DeviceService.
	 */
	protected int m_nState = JposConst.JPOS_S_CLOSED;

	/**
	 * Flag which tracks the open state of this DeviceService. False = the
	 * device is not open, true = the device is open.
	 */
	protected boolean m_bOpened = false;

	/**
	 * Flag which tracks the claimed state of this DeviceService. False = the
	 * device is not claimed, true = the device is claimed.
	 */
	protected boolean m_bClaimed = false;

	/**
	 * Flag which tracks the enable state of this DeviceService. False = the
	 * device is not enabled, true = the device is enabled.
	 */
	protected boolean m_bDeviceEnabled = false;

	/**
	 * Events setting (freeze or not). False = events are delivered, true =
	 * events are frozen.
	 */
	protected boolean m_bFreezeEvents = false;

	/**
	 * Flag used for error reporting.
	 */
	protected boolean m_bJposErrContinueInput = false;

	/**
	 * Number of data events currently available for this service.
	 */
	protected int m_nDataCount = 0;

	/**
	 * Enables data events to fire for this device service. (used with Scanner,
	 * MSR, etc)
	 */
	protected boolean m_bDataEventEnabled = false;
	/**
	 * Auto disable flag, set when the service is opened.
	 */
	protected boolean m_bAutoDisable = false;

	// Constants used for checking service states.
	/**
	 * The open check level.
	 */
	protected static int CHKLVL_OPEN = 0;
	/**
	 * The claimed check level.
	 */
	protected static int CHKLVL_CLAIMED = 1;
	/**
	 * The enabled check level.
	 */
	protected static int CHKLVL_ENABLED = 2;
	/**
	 * The state check level.
	 */
	protected static int CHKLVL_STATE = 3;
	/**
	 * The freeze check level.
	 */
	protected static int CHKLVL_FREEZE = 4;
	/**
	 * The full check level.
	 */
	protected static int CHKLVL_FULL = 10;

	// Capability flags.

	/**
	 * Flag which indicates the DeviceService allows firmware versions to be
	 * compared (used for download).
	 */
	protected boolean m_bCapCompareFirmwareVersion = false;

	/**
	 * Flag which indicates the DeviceService allows statistics reporting (not
	 * used).
	 */
	protected boolean m_bCapStatisticsReporting = false;

	/**
	 * Flag which indicates the DeviceService allows firmware to be updated.
	 */

	protected boolean m_bCapUpdateFirmware = true; /* true API dl supported */

	/**
	 * Flag which indicates the DeviceService allows statistics updates (not
	 * used).
	 */
	protected boolean m_bCapUpdateStatistics = false;

	/**
	 * Flag which indicates the DeviceService supports power state reporting.
	 */
	protected int m_nCapPowerReporting = 0;

	/**
	 * The current power state of the device - used with power management
	 * functions.
	 */
	protected int m_nPowerState;

	/**
	 * Flag used with power management methods to report device power state to
	 * the application (or not).
	 */
	protected int m_nPowerNotify;

	/**
	 * Loader holding the address and port of the DeviceProxy.
	 */
	private static DeviceProxyLoader m_devProxyLoader = null;

	/**
	 * MessageComposer object which is used to serialize/deserialize messages
	 * used between the client and the service.
	 */
	protected static RouterMessageComposer m_messageComposer = new RouterMessageComposer();

	/**
	 * Object output stream used to send commands to the DeviceProxy.
	 */
	protected DataOutputStream m_dos = null;

	/**
	 * The Socket object used for all communication between the client and the
	 * DeviceProxy. Instance of SocketReader passed into the class constructor in
	 * the call to open().
	 */
	protected Socket m_deviceProxySocket = null;

	/**
	 * Messages read from the DeviceProxy socket are placed into this queue.
	 */
	protected LinkedQueue m_deviceManagerEventQueue = new LinkedQueue();

	/**
	 * Response messages (connect, claim, disconnect, command) are placed into
	 * this queue by the main thread.
	 */
	private LinkedQueue m_deviceProxyQueue = new LinkedQueue();

	/**
	 * The container object used to hold all the events for this DeviceService
	 * object.
	 */
	protected EventContainer m_dataEventContainer = new EventContainer();

	/**
	 * Our custom EventThread.
	 */
	protected EventThread m_eventThread = null; // must allow for derived
												// classes access

	/**
	 * External latches are used to control startup and shutdown of the thread.
	 */
	private Latch m_StartupLatch = null;
	/**
	 * External latches are used to control startup and shutdown of the thread.
	 */
	private Latch m_ShutdownLatch = null;

	/**
	 * This is the main thread used to process events.
	 */
	private Thread m_thread = new Thread(this);

	/**
	 * This flag is used to signal the main thread to terminate.
	 */
	private boolean m_bKeepRunning = false;

	/**
	 * This is the thread used to fire events.
	 */
	private FireEventThread m_fet = new FireEventThread(this);

	/**
	 * Reads messages from TCP/IP socket and forwards messages to DeviceManager.
	 */
	private SocketReader m_sr = null;

	/**
	 * Flag indicating if the driver has disconnected from the actual device
	 */
	protected boolean m_bLinkDisconnected = false;

	/**
	 * Input stream for firmware files.
	 */
	private FileInputStream m_fis = null;
	/**
	 * Input stream for firmware files.
	 */
	private BufferedInputStream m_bis = null;
	/**
	 * Input stream for firmware files.
	 */
	private DataInputStream m_dis = null;
	/**
	 * Firmware update total bytes sent.
	 */
	static int m_nBytesSent = 0;

	/**
	 * Sequence number.
	 */
	static int m_nSeqNum = 0;

	/**
	 * Firmware file size.
	 */
	static long m_lFileSize = 0;

	/**
	 * Firmware block size.
	 */
	static int m_nBlockSize = 500;

	/**
	 * byte array which will have the contents of the image file
	 */
	private byte m_baFileData[] = null;

	/**
	 * flag to indicate that firmware update is currently in progress
	 */
	private boolean m_bUpdateFirmwareOnProgress = false;

	/**
	 * flag to indicate response for checkhealth command
	 */
	private boolean m_bCheckHealthResponse = false;

	/**
	 * Event Thread used in sendAndWaitForResponse and updateFirmware method to
	 * wait for the response from Device
	 */

	protected EventThread m_waitResponseEvent = null;

	protected EventContainer m_waitResponseEventContainer = new EventContainer();

	static private boolean m_bVFLogClose = false;

	/**
	 * The logger is shared by all instances; LOG_LEVEL from any entry changes it for all.
	 */
	static protected VFLog m_log = new VFLog();
	static {
		m_bVFLogClose = true;
	}

	/**
	 * The listener and count are static, because the port guard is shared by every service object
	 * in this JVM.
	 */
	private static SocketListener m_ServiceAcquire = null;
	protected static int m_nNoOfSOs = 0;
	private static int m_DEFAULT_SERVICE_PORT = 9801;
	private static int m_nServiceAquirePort = m_DEFAULT_SERVICE_PORT;

	protected Object m_releaseMutex = new Object();

	/**
	 * The queue which will contain the fully marshalled JposData, ready for
	 * delivery on the client side
	 */
	protected LinkedQueue m_eventDataQueue = new LinkedQueue();

	/**
	 * DeviceService constructor - called by driver constructors.
	 */
	public DeviceService() {

		// Reported through getDeviceServiceVersion.
		m_deviceServiceVersion = 1013000;
		// NOTE: certain high-level JavaPOS devices will override this event
		// container
		m_dataEventContainer.CreateEvent(300, true);
		// These are the wake-up events for run(): 300 for socket data, 400 to 402 for event
		// delivery, and 999 to stop.
		m_dataEventContainer.CreateEvent(401, true);
		m_dataEventContainer.CreateEvent(402, true);
		m_dataEventContainer.CreateEvent(400, true);
		m_dataEventContainer.CreateEvent(999, true);

		if (m_eventThread == null) {
			m_eventThread = new EventThread(m_dataEventContainer);
		}

		// Event Thread used for the update firmware method

		m_waitResponseEventContainer.CreateEvent(403,
				true);
		// 403 marks a good device reply and 404 an error reply. Both sendAndWaitForResponse and
		// the firmware download wait on them.
		m_waitResponseEventContainer.CreateEvent(404,
				true);

		m_waitResponseEvent = new EventThread(m_waitResponseEventContainer);

	}

	/**
	 * JavaPOS checkHealth method
	 * 
	 * @return the current value of the checkHealth text, see JavaPOS
	 *         documentation
	 * @throws jpos.JposException
	 */
	public String getCheckHealthText() throws JposException {
		return m_checkHealthText;
	}

	/**
	 * JavaPOS claimed property
	 * 
	 * @return the current value of the claimed property, see JavaPOS
	 *         documentation
	 * @throws jpos.JposException
	 */
	public boolean getClaimed() throws JposException {
		return m_bClaimed;
	}

	/**
	 * JavaPOS DeviceEnabled property
	 * 
	 * @return the current value of the deviceEnabled property, see JavaPOS
	 *         documentation
	 * @throws jpos.JposException
	 */
	public boolean getDeviceEnabled() throws JposException {
		return m_bDeviceEnabled;
	}

	/**
	 * JavaPOS DeviceEnabled property. If the device is enabled and PowerNotify
	 * is set to JPOS_PN_ENABLED, the power state is updated to online, or to
	 * off/offline if the link is disconnected.
	 * 
	 * @param deviceEnabled
	 *            New value for the property. false = disabed, true = enabled.
	 * @throws jpos.JposException
	 */
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException {

		VFLog
				.log(m_method, 1,
						"Inside setDeviceEnabled()");

		// Check to see if we are in a state which will allow this property to
		// be modified.
		if (okToProceed(CHKLVL_CLAIMED)) {
			VFLog.log(m_method, 4,
					"Device is SUCCESSFULLY Enabled");
			// If okToProceed throws, the flag stays unchanged and no power update happens.
			m_bDeviceEnabled = deviceEnabled;
		}

		// If the device is enabled, the Link is disconnected update the power
		// state to offline
		if (m_bDeviceEnabled && m_nPowerNotify == JposConst.JPOS_PN_ENABLED) {
			if (m_bLinkDisconnected) {
				VFLog.log(m_method, 4,
						"Device is Disconnected");
				m_nPowerState = JposConst.JPOS_PS_OFF_OFFLINE;
			} else {
				m_nPowerState = JposConst.JPOS_PS_ONLINE;
			}
		}
	}

	/**
	 * JavaPOS DeviceServiceDescription property
	 * 
	 * @return the current value of the deviceServiceDescription property, see
	 *         JavaPOS documentation
	 * @throws jpos.JposException
	 */
	public String getDeviceServiceDescription() throws JposException {
		return m_deviceServiceDescription;
	}

	/**
	 * JavaPOS DeviceServiceVersion property
	 * 
	 * @return the current value of the deviceServiceVersion property, see
	 *         JavaPOS documentation
	 * @throws jpos.JposException
	 */
	public int getDeviceServiceVersion() throws JposException {
		return m_deviceServiceVersion;
	}

	/**
	 * JavaPOS FreezeEvents property.
	 * 
	 * @return the current value of the freezeEvents property, see JavaPOS
	 *         documentation
	 * @throws jpos.JposException
	 */
	public boolean getFreezeEvents() throws JposException {
		return m_bFreezeEvents;
	}

	/**
	 * JavaPOS FreezeEvents property. When events are unfrozen, the main thread
	 * is signaled so that queued events get delivered.
	 * 
	 * @param freezeEvents
	 *            New value for property. true = freeze events, false = do not
	 *            freeze events.
	 * @throws jpos.JposException
	 */
	public void setFreezeEvents(boolean freezeEvents) throws JposException {

		VFLog.log(m_method, 1,
				"Inside setFreezeEvents()");

		m_bFreezeEvents = freezeEvents;
		if (m_bFreezeEvents) {
			VFLog
					.log(m_method, 4,
							"FreezeEvents is Enabled ");
		} else {
			VFLog.log(m_method, 4,
					"FreezeEvents is NOT ENABLED");
		}

		// Raising 402 lets run() deliver events queued while events were frozen.
		if (!m_bFreezeEvents) {
			m_eventThread.setEvent(402);
		}
	}

	/**
	 * JavaPOS PhysicalDeviceDescription property.
	 * 
	 * @return the current value of the physicalDeviceDescription property, see
	 *         JavaPOS documentation
	 * @throws jpos.JposException
	 */
	public String getPhysicalDeviceDescription() throws JposException {
		return m_physicalDeviceDescription;
	}

	/**
	 * JavaPOS PhysicalDeviceName property.
	 * 
	 * @return the current value of the physicalDeviceName property, see JavaPOS
	 *         documentation
	 * @throws jpos.JposException
	 */
	public String getPhysicalDeviceName() throws JposException {
		return m_physicalDeviceName;
	}

	/**
	 * JavaPOS state property. Check the device state. If the device is busy
	 * JPOS_S_BUSY, then return that value. If the device is NOT busy then
	 * return the current state of the device.
	 * 
	 * @return the current state value of the JPOS state property, see JavaPOS
	 *         documentation
	 * @throws jpos.JposException
	 */
	public int getState() throws JposException {
		// A busy device state takes precedence over the service state.
		return JposConst.JPOS_S_BUSY == m_deviceState.getDeviceState() ? JposConst.JPOS_S_BUSY
				: m_nState;
	}

	/**
	 * JavaPOS CapCompareFirmwareVersion property.
	 * 
	 * @return the current value of the CapCompareFirmwareVersion property, see
	 *         JavaPOS documentation
	 * @throws jpos.JposException
	 */
	public boolean getCapCompareFirmwareVersion() throws JposException {
		return m_bCapCompareFirmwareVersion;
	}

	/**
	 * JavaPOS CapStatisticsReportingproperty.
	 * 
	 * @return the current value of the CapStatisticsReporting property, see
	 *         JavaPOS documentation
	 * @throws jpos.JposException
	 */
	public boolean getCapStatisticsReporting() throws JposException {
		return m_bCapStatisticsReporting;
	}

	/**
	 * JavaPOS CapUpdateFirmware property.
	 * 
	 * @return the current value of the CapUpdateFirmware property, see JavaPOS
	 *         documentation
	 * @throws jpos.JposException
	 */
	public boolean getCapUpdateFirmware() throws JposException {
		return m_bCapUpdateFirmware;
	}

	/**
	 * JavaPOS CapUpdateStatistics property.
	 * 
	 * @return the current value of the CapUpdateStatistics property, see JavaPOS
	 *         documentation
	 * @throws jpos.JposException
	 */
	public boolean getCapUpdateStatistics() throws JposException {
		return m_bCapUpdateStatistics;
	}

	/**
	 * JavaPOS CapPowerReporting property.
	 * 
	 * @return the current value of the capPowerReporting property, see JavaPOS
	 *         documentation
	 */
	public int getCapPowerReporting() throws JposException {
		return m_nCapPowerReporting;
	}

	/**
	 * JavaPOS PowerState property.
	 * 
	 * @return the current value of the PowerState property, see JavaPOS
	 *         documentation
	 */
	public int getPowerState() throws JposException {
		// With notification off the real state is hidden and JPOS_PS_UNKNOWN is returned.
		if (m_nPowerNotify == JposConst.JPOS_PN_ENABLED)
			return m_nPowerState;
		else
			return JposConst.JPOS_PS_UNKNOWN;
	}

	/**
	 * JavaPOS PowerNotify property.
	 * 
	 * @return the current value of the powerNotify property, see JavaPOS
	 *         documentation
	 */
	public int getPowerNotify() throws JposException {
		return m_nPowerNotify;
	}

	/**
	 * JavaPOS PowerNotify property. If the device is enabled, then the property
	 * cannot be set. If capPowerReporting is none, then you cant set the
	 * property.
	 * 
	 * @param powerNotify
	 *            New value for the property. 0 = disabled, 1 = enabled.
	 * @throws jpos.JposException
	 */
	public void setPowerNotify(int powerNotify) throws JposException {

		// PowerNotify can only change while disabled and when power reporting is supported. It is
		// not range-checked.
		if (getDeviceEnabled() == true) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Cannot set property while device is enabled ");
		}
		if (m_nCapPowerReporting == JposConst.JPOS_PR_NONE) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Cap Power Reporting is none");
		}
		this.m_nPowerNotify = powerNotify;

	}

	/**
	 * JavaPOS open method - performs all the initialization work required for
	 * opening a JavaPOS device.
	 * 
	 * Acquires the service port, opens a socket connection to the DeviceProxy
	 * using the address and port of the DeviceProxyLoader, starts the
	 * SocketReader thread which reads all incoming messages, and starts our own
	 * event threads. This code protects against multiple opens (throws
	 * JPOS_E_EXISTS). All attributes are initialized to default values and
	 * finally the Service state is set to JPOS_S_IDLE.
	 * 
	 * @see close
	 * @param logicalDeviceName
	 *            The logical name used in the jpos.xml file used wit the Jpos
	 *            interfaces
	 * @param eventCallbacks
	 *            The callback interface implemented by the JavaPOS
	 *            APInstanceFactory.
	 * @throws jpos.JposException
	 */
	public void open(String logicalDeviceName, EventCallbacks eventCallbacks)
			throws JposException {

		VFLog.log(m_method, 1,
				"Inside open()" + Version.getVersionString());

		// Power reporting is standard, except on Unix and Linux.
		m_nCapPowerReporting = JposConst.JPOS_PR_STANDARD;
		String osName = System.getProperty("os.name").toLowerCase();

		if (osName.indexOf("uni") >= 0 || osName.indexOf("lin") >= 0) {
			m_nCapPowerReporting = JposConst.JPOS_PR_NONE;
		}

		m_nPowerNotify = JposConst.JPOS_PN_DISABLED;
		m_nPowerState = JposConst.JPOS_PS_UNKNOWN;

		// If the device has already started, throw an already open exception.
		if (m_bOpened) {
			throw new JposException(JposConst.JPOS_E_EXISTS, m_method
					+ " is already opened.");
		}

		Socket d_socket = null;

		try {

			if (!acquireService()) {
				throw new JposException(JposConst.JPOS_E_EXISTS,
						"VFJavaPOS is already opened by a different application.");
			}

			// While connecting, the shared device state reads busy, so getState() and okToProceed
			// on other services report or reject the busy state.
			m_deviceState.setDeviceState(JposConst.JPOS_S_BUSY);

			// Connect to the DeviceProxy and start the worker threads.
			if (false == m_bKeepRunning) {
				if (m_eventThread == null) {
					m_eventThread = new EventThread(m_dataEventContainer);
				}
				if (VFLog.logNeeded(m_method, 1)) {
					VFLog.log(m_method, 1,
							"Attempting to open port "
									+ m_devProxyLoader.m_nPort + " on IP "
									+ m_devProxyLoader.m_strIPAddress);
				}

				if (m_deviceProxySocket == null) {
					m_deviceProxySocket = new Socket(
							m_devProxyLoader.m_strIPAddress,
							m_devProxyLoader.m_nPort);

				}

				if (m_sr == null) {
					m_sr = new SocketReader(m_deviceProxySocket,
							m_deviceManagerEventQueue,
							new RouterMessageComposer(),
							new RouterMessageProtocol(), m_eventThread);

					m_sr.start();
				}

				// Startup our event thread.
				startup();

				m_fet.startup();

				// We are now ready to create an output stream in order to send
				// commands to the device proxy.
				if (m_dos == null) {
					m_dos = new DataOutputStream(m_deviceProxySocket
							.getOutputStream());
				}
			}

			// Assign the Jpos callback from the client (which will fire events
			// who in turn talk to the DeviceEventHandler).
			m_coCallback = eventCallbacks;

		} catch (IOException e) {
			// Only the socket reference is cleared; a reader that already started keeps its own
			// reference.
			m_deviceProxySocket = null;
			releaseService();
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not open service - "
					+ m_method + ", " + e.toString(), e);
		} finally {
			// This runs even when open throws; m_bOpened is only set once the output stream
			// exists, so close() runs its cleanup only for a service that really opened.
			m_deviceState.setDeviceState(JposConst.JPOS_S_IDLE);
			d_socket = null;
			// Initialize vars
			m_nDataCount = 0;
			m_bClaimed = false;
			m_bDeviceEnabled = false;
			m_bFreezeEvents = false;
			m_bAutoDisable = true;
			m_bOpened = (m_dos != null);
			m_nState = JposConst.JPOS_S_IDLE;
			m_bCapUpdateFirmware = true; /* true API dl supported */

		}
	}

	/**
	 * Claims the device for use by this application: connects to the device
	 * through the DeviceProxy and waits for the claim response.
	 * 
	 * @param timeout
	 *            Time in milliseconds to wait for each claim response (0 means
	 *            1000). If the device cannot be claimed, JPOS_E_FAILURE is
	 *            thrown.
	 * @throws jpos.JposException
	 */
	public void claim(int timeout) throws JposException {

		int eventId = 0;
		int elapsed = 0;
		int connectResId = 0;
		int endCondition = 0;

		// Is the device opened? If not, throw an appropriate exception.
		VFLog.log(m_method, 1,
				"Inside claim() Timeout = " + timeout);
		if (false == m_bOpened) {
			String message = m_deviceServiceDescription + " is not opened.";
			VFLog.log(m_method, 5, message);
			throw new JposException(JposConst.JPOS_E_CLOSED, message);
		}

		// If the device is already claimed, then do nothing and exit the
		// method.
		if (m_bClaimed) {
			return;
		}

		RouterMessage message_to_send = null;

		// Send the connect message to the DeviceProxy.
		message_to_send = new RouterMessage();
		message_to_send.setValue("MSGTYPE", new Integer(105));
		message_to_send.setValue("PROTOCOL", m_protocolClassName);
		message_to_send.setValue("LISTENERID", new Integer(
				m_nListenerID));
		message_to_send.setValue("JPOSENTRY", m_jposEntry);

		byte[] data = m_messageComposer.serialize(message_to_send);

		try {
			// Post the message out to the device proxy.
			m_dos.write(data);
			message_to_send = null;

			// Wait for a response from the DeviceProxy. This response should be
			// a CONNECT_RESPONSE if everything is working as expected.
			RouterMessage eventMsg = (RouterMessage) m_deviceProxyQueue
					.poll(25000L);

			// Check the response to see if the request to open a device was
			// successful.
			if (null != eventMsg) {
				Integer MsgType = (Integer) eventMsg
						.getValue("MSGTYPE");
				if (MsgType.intValue() != 102) {
					VFLog.log(m_method, 5,
							"Unexpected MsgType: " + MsgType.intValue());
				} else {
					Integer Connect = (Integer) eventMsg
							.getValue("CONNECT");

					if (Connect == null) {
						VFLog.log(m_method, 0,
								"The return value of CONNECT : NULL");
					} else {
						VFLog.log(m_method, 0,
								"The return value of connect: "
										+ Connect.intValue());
					}
					if (null != Connect && 1 == Connect.intValue()) {
						connectResId = 1;
						m_nState = JposConst.JPOS_S_IDLE;
						VFLog.log(m_method, 4,
								"Device Connect is successfull.");
					}

					Integer LinkDisconnect = (Integer) eventMsg
							.getValue("LINKDISCONNECT");

					// LINKDISCONNECT is read without a null test, so a 102 reply must always carry
					// it. A value of 1 marks the link down and makes okToProceed reject calls
					// until a connect clears it.
					if (LinkDisconnect.intValue() == 1) {
						VFLog.log(m_method, 5,
								"Disconnected received.");
						m_bLinkDisconnected = true;
						throw new JposException(JposConst.JPOS_E_OFFLINE,
								"Link Disconnected");
					}

					// Reset it to false..Otherwise the getDeviceEnabled fails
					// if someone calls it after release()
					m_bLinkDisconnected = false;
				}
			}

			if (0 == connectResId) {
				VFLog.log(m_method, 4, "Device failed to open COM port.");
				throw new JposException(JposConst.JPOS_E_FAILURE,
						"Could not claim service - " + m_method);
			}

			// change the device to busy
			m_deviceState.setDeviceState(JposConst.JPOS_S_BUSY);

			// Set the device state the DeviceManager keeps track of.
			message_to_send = new RouterMessage();
			message_to_send.setValue("MSGTYPE", new Integer(106));
			message_to_send.setValue("LISTENERID", new Integer(
					m_nListenerID));
			message_to_send.setValue("PROTOCOL", this.m_protocolClassName);

			// Post the message to the DeviceProxy.
			byte[] message_arr = m_messageComposer
					.serialize(message_to_send);

			m_dos.write(message_arr);

			// initialize the starting "mark" for measuring the wait delay.
			int start = Calendar.getInstance().get(Calendar.MILLISECOND);

			while (false == m_bClaimed && 0 == endCondition) {
				elapsed = elapsed
						+ Calendar.getInstance().get(Calendar.MILLISECOND);
				int timeout_value = timeout;
				// A timeout of 0 is treated as 1000 ms per wait. A reply of another type does not
				// end the loop; it just waits again.
				if (0 == timeout_value) {
					timeout_value = 1000;
				}

				// Wait for the device claim response from the DeviceProxy; a negative timeout
				// (JPOS_FOREVER) waits until it comes.
				eventMsg = (RouterMessage) (timeout < 0 ? m_deviceProxyQueue.take()
						: m_deviceProxyQueue.poll(timeout_value));

				if (null == eventMsg) {
					endCondition = 1;
					continue;
				}

				Integer MsgType = (Integer) eventMsg
						.getValue("MSGTYPE");
				if (MsgType.intValue() != 119) {
					VFLog.log(m_method, 5,
							"Unexpected MsgType: " + MsgType);
					continue;
				}

				Integer ClaimResult = (Integer) eventMsg
						.getValue("CLAIM");

				if (null != ClaimResult
						&& 0 != ClaimResult.intValue()) {
					VFLog.log(m_method, 0,
							"Value of MSG_CLAIM Response : "
									+ ClaimResult.intValue());
					m_bClaimed = true;
					continue;
				}

				if (timeout >= 0) {
					// Stop once the measured wait reaches the timeout.
					endCondition = (elapsed - start) < timeout ? 0 : 1;
				}
			}

			// Make sure the device is actually claimed.
			if (false == m_bClaimed) {
				String message = "Could not claim device.";
				VFLog.log(m_method, 5, message);
				throw new JposException(JposConst.JPOS_E_FAILURE, message);
			}
		} catch (IOException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"Could not claim device - " + m_method + ", "
							+ e.toString(), e);
		} catch (InterruptedException e) {

			VFLog.log(m_method, 6, "InterruptedException", e);

			if (false == m_bClaimed) {
				String message = "Could not claim device.";
				VFLog.log(m_method, 5, message);
				throw new JposException(JposConst.JPOS_E_FAILURE, message);

			} else {
				return;
			}

		} finally {

			message_to_send = null;
			// The shared device state is returned to idle on every exit path, including failures.
			m_deviceState.setDeviceState(JposConst.JPOS_S_IDLE);
			if (m_bClaimed == true) {
				VFLog.log(m_method, 4,
						"Device is Claimed Successfully");
			}
		}
	}

	/*
	 * Releases this service from the claims and resets any privileges on the
	 * device granted by the claim method.
	 * 
	 * 
	 * @throws jpos.JposException
	 */
	public void release() throws JposException {

		VFLog.log(m_method, 1, "Inside release()");

		// The mutex keeps two releases, for example from close() and the application, from both
		// sending the release messages.
		synchronized (m_releaseMutex) {
			if (false == m_bClaimed) {
				return;
			}

			try {
				// release the device at DM level
				m_deviceState.setDeviceState(JposConst.JPOS_S_BUSY);
				RouterMessage message = new RouterMessage();
				message.setValue("MSGTYPE", new Integer(107));
				message.setValue("PROTOCOL", m_protocolClassName);
				message.setValue("LISTENERID", new Integer(
						m_nListenerID));

				byte[] release_arr = m_messageComposer.serialize(message);

				m_dos.write(release_arr);

				m_deviceState.setDeviceState(JposConst.JPOS_S_BUSY);

				RouterMessage message_to_send = new RouterMessage();
				message_to_send.setValue("MSGTYPE", new Integer(104));
				message_to_send.setValue("PROTOCOL", m_protocolClassName);
				message_to_send.setValue("LISTENERID", new Integer(
						m_nListenerID));

				byte[] message_arr = m_messageComposer
						.serialize(message_to_send);

				m_dos.write(message_arr);

				RouterMessage eventMsg = (RouterMessage) m_deviceProxyQueue
						.poll(10000L);

				if (null != eventMsg) {

					Integer MsgType = (Integer) eventMsg
							.getValue("MSGTYPE");
					if (MsgType.intValue() != 121) {
						VFLog.log(m_method, 5,
								"Unexpected MsgType: " + MsgType.intValue());
					} else {
						VFLog
								.log(m_method, 4,
										"Received event: RELEASED DEVICE AND DISCONNECT_COMPLETE_EVENT");
					}

					eventMsg = null;
				}

			} catch (IOException e) {
				m_deviceState.setDeviceState(JposConst.JPOS_S_IDLE);
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not Release - "
						+ m_method + ", " + e.toString(), e);
			} catch (InterruptedException e1) {
				VFLog.log(m_method, 5,
						"InterruptedException caught while waiting for response from device.", e1);
			}

			m_bClaimed = false;
			m_deviceState.setDeviceState(JposConst.JPOS_S_IDLE);

		}
	}

	/**
	 * JavaPOS close method.
	 * 
	 * @throws jpos.JposException
	 */
	public void close() throws JposException {

		VFLog.log(m_method, 1, "Inside close()");

		// Clearing the link flag first means a service closed while disconnected is not blocked by
		// it on the next open and claim.
		m_bLinkDisconnected = false;

		if (false == m_bOpened) {
			return;
		}

		try {
			if (m_bClaimed) {
				release();
			}

			m_deviceState.setDeviceState(JposConst.JPOS_S_BUSY);

		} finally {
			// Shutdown or service threads and deallocate all resources.
			m_deviceState.setDeviceState(JposConst.JPOS_S_IDLE);

			shutdown();
			m_fet.shutdown();
			m_fet = new FireEventThread(this);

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
				m_dos.flush();
				m_dos.close();

				VFLog.log(m_method, 4,
						"Device Closed Sucessfully");
			} catch (IOException e) {
				// A flush or close failure throws after releaseService and the field reset below.
				throw new JposException(JposConst.JPOS_E_FAILURE,
						"Could not close - " + m_method + ", " + e.toString(),
						e);
			}
			} finally {

			// if we're the last one out lets release the service
			releaseService();

			// Initialize vars
			m_dos = null;
			m_coCallback = null;
			m_deviceProxySocket = null;
			m_nState = JposConst.JPOS_S_CLOSED;
			m_bOpened = false;
			m_bClaimed = false;
			m_bFreezeEvents = false;
			m_bDeviceEnabled = false;
			m_bJposErrContinueInput = false;
			}
		}
	}

	/**
	 * JavaPOS checkHealth method - performs device health check.
	 * 
	 * @param nLevel
	 *            One of the HC_ indicators, see JavaPOS documentation.
	 * @throws jpos.JposException
	 */
	public void checkHealth(int nLevel) throws JposException {
		VFLog
				.log(m_method, 1,
						"Inside checkHealth()");

		// Check to see that the checkHealth method is allowed at this point in
		// time.
		okToProceed(CHKLVL_ENABLED);

		// If an invalid health check level was sent, then raise an exception.
		if (JposConst.JPOS_CH_INTERNAL != nLevel) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, m_method
					+ " does not support check health level.");
		}
	}

	/**
	 * Perform the check health operation.
	 * 
	 * @param command
	 *            The command to send to the device for processing.
	 * @param waitForResponse
	 *            Set to true if response is expected.
	 * @throws jpos.JposException
	 */

	public void checkHealth(String command, boolean waitForResponse)
			throws JposException {

		VFLog.log(m_method, 2, "Inside checkHealth()");

		// Check to see that the checkHealth method is allowed at this point in
		// time.
		okToProceed(CHKLVL_ENABLED);
		try {
			int msResponseTime = 0;
			boolean status;
			if (waitForResponse) {
				m_bCheckHealthResponse = true;
				try {
					status = sendAndWaitForResponse(command);
				} finally {
					m_bCheckHealthResponse = false;
				}
			} else {
				sendDeviceCommand(command);
				status = true;
			}
			if (status) {
				m_checkHealthText = "CheckHealth Success";
				VFLog.log(m_method, 2,
						"CheckHealth Success");
			} else {
				m_checkHealthText = "CheckHealth Failed";
				VFLog.log(m_method, 2, "CheckHealth Failed");
			}
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE);
		}
	}

	/**
	 * Sends a command to the device and waits for the command response,
	 * writing the command again after a timeout (up to three attempts).
	 * 
	 * @param command
	 *            The command to send to the device for processing.
	 * @throws jpos.JposException
	 * @throws java.lang.Exception
	 */
	public synchronized void sendDeviceCommand(String command) throws Exception {

		// Runs under the object lock, so only one command waits on m_deviceProxyQueue at a time. A
		// second caller blocks until the first reply, or the first timeout, is handled.
		RouterMessage eventMsg = null;

		int WaitTime = 0;

		ArrayList deferred = new ArrayList();

		RouterMessage message = null;

		if (VFLog.logNeeded(m_method, 0)) {
			byte[] aBinarydata = command.getBytes("ISO-8859-1");

			String myText = Ascii.FormatBinaryData(aBinarydata);

			VFLog.log(m_method, 0,
					"Inside sendDeviceCommand(), command:[" + myText + "]");
		}

		try {

			// okToProceed throws on failure instead of returning false. A disconnected, disabled
			// or busy device therefore ends this call here, before anything is sent.
			if (okToProceed(CHKLVL_ENABLED) == false) {

				VFLog.log(m_method, 4,
						"okToProceed Failed while sending: "
								+ Ascii.Bracket(command) + " command");
			}

			m_deviceState.setDeviceState(JposConst.JPOS_S_BUSY);

			// Send the sendDeviceCommand message to device proxy.
			message = new RouterMessage();

			if (m_bPassThroughEnabled == true) {
				message.setValue("MSGTYPE", new Integer(118));
				message.setValue("PORTNUMBER", new Integer(
						m_nPassThroughPort));
			} else {
				message.setValue("MSGTYPE", new Integer(100));
			}

			message.setValue("PROTOCOL", m_protocolClassName);
			message.setValue("LISTENERID", new Integer(
					m_nListenerID));
			// The command string is converted with ISO-8859-1 so that each char 0-255 becomes
			// exactly one byte, letting binary payloads pass through a String unchanged.
			message.setValue("BINARYDATA", command
					.getBytes("ISO-8859-1"));
			byte[] aMsgsend = m_messageComposer.serialize(message);

			message = null;

			m_dos.write(aMsgsend);

			m_deviceState.setDeviceState(JposConst.JPOS_S_IDLE);

			// Each attempt waits 10000 ms unless CommTimeout is configured. CommTimeout must be
			// stored as an Integer, or the cast fails.
			WaitTime = 10000;

			if (m_jposEntry.hasPropertyWithName("CommTimeout")) {
				WaitTime = ((Integer) m_jposEntry
						.getPropertyValue("CommTimeout")).intValue();
			}

			boolean bMsgnotReceived = true;
			// Allows up to three waits. After the first and second timeouts the same bytes are
			// written again; the third timeout throws JPOS_E_TIMEOUT. With the default wait, a
			// silent device costs 30 s.
			for (int send_count = 0; send_count < 3 && bMsgnotReceived; send_count++) {
				eventMsg = null;

				// Wait for the server to respond
				eventMsg = (RouterMessage) m_deviceProxyQueue
						.poll(WaitTime);

				if (null != eventMsg) {

					Integer MsgType = (Integer) eventMsg
							.getValue("MSGTYPE");
					if (MsgType.intValue() != 123) {
						// A reply of another type is held and put back for its own waiter once
						// this command ends; it does not use up an attempt.
						deferred.add(eventMsg);
						send_count--;
						VFLog.log(m_method, 5,
								"Unexpected MsgType: "
										+ MsgType.intValue());

					} else {

						Integer ErrorCode = (Integer) eventMsg
								.getValue("ERRORCODE");
						// A 123 reply without ERRORCODE is accepted as success. Only a non-zero
						// code fails.
						if (ErrorCode != null) {

							if (ErrorCode.intValue() != 0) {

								// device returned error
								throw new JposException(JposConst.JPOS_E_FAILURE,
										"sendDeviceCommand - error sending command");
							}
							VFLog.log(m_method, 0,
									"Command sent successfully");
						}
						bMsgnotReceived = false;
					}
				} else {

					VFLog.log(m_method, 5,
							"sendDeviceCommand - timed out");

					if (send_count < 2) {
						// try another write before failing
						m_dos.write(aMsgsend);
					}

					if (send_count >= 2) {
						throw new JposException(JposConst.JPOS_E_TIMEOUT,
								"sendDeviceCommand - timed out");
					}
				}
			}
		} catch (IOException e) {
			VFLog.log(m_method, 0,
					"SendDeviceCommand Failed - IOException: " + command, e);
			throw e;
		} catch (JposException e2) {
			VFLog.log(m_method, 5,
					"sendDeviceCommand() caught JposException: " + command, e2);
			throw e2;
		} finally {
			message = null;
			m_deviceState.setDeviceState(JposConst.JPOS_S_IDLE);
			for (int i = 0; i < deferred.size(); i++) {
				m_deviceProxyQueue.put(deferred.get(i));
			}
		}
	}

	/**
	 * Sends the string passed in responses to the device through the
	 * DeviceProxy. Derived services may override this method.
	 * 
	 * @param command
	 *            not used
	 * @param err_data
	 *            not used
	 * @param responses
	 *            the command string to send to the device.
	 * @throws jpos.JposException
	 */
	public void directIO(int command, int err_data[], Object responses)
			throws JposException {

		RouterMessage message = null;

		VFLog.log(m_method, 2,
				"Inside DeviceService.directIO()");

		try {
			String command_string = (String) responses;
			okToProceed(CHKLVL_ENABLED);

			m_deviceState.setDeviceState(JposConst.JPOS_S_BUSY);

			// Send the command message to device proxy.
			message = new RouterMessage();
			message.setValue("MSGTYPE", new Integer(122));
			message.setValue("PROTOCOL", m_protocolClassName);
			message.setValue("LISTENERID", new Integer(
					m_nListenerID));
			message.setValue("BINARYDATA", command_string
					.getBytes("ISO-8859-1"));

			byte[] message_arr = m_messageComposer.serialize(message);

			m_dos.write(message_arr);

		} catch (IOException e) {
			VFLog.log(m_method, 5,
					"IOException caught in directIO while sending command to device.", e);
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"directIO failed - " + m_method + ", " + e.toString(), e);

		} catch (JposException e) {
			VFLog.log(m_method, 5,
					"JposException occured in directIO", e);
			throw e;
		} catch (Exception e) {
			VFLog.log(m_method, 6,
					"Exception occurred in directIO", e);
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"directIO failed - " + m_method + ", " + e.toString(), e);
		} finally {
			message = null;
			m_deviceState.setDeviceState(JposConst.JPOS_S_IDLE);
		}
	}

	/**
	 * Not supported.
	 * 
	 * @param firmwareFileName
	 * @param pCompareResult
	 * @throws jpos.JposException
	 */
	public void compareFirmwareVersion(String firmwareFileName,
			int[] pCompareResult) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription
				+ " does not support compareFirmwareVersion.");
	}

	public void resetStatistics(String statisticsBuffer) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription
				+ " does not support resetStatistics.");
	}

	public void retrieveStatistics(String[] pStatisticsBuffer)
			throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription
				+ " does not support retrieveStatistics.");
	}

	/**
	 * updateFirmware - sends the firmware file to the device with SFL and XDAT
	 * commands.
	 * 
	 * @param firmwareFileName
	 * @throws jpos.JposException
	 */
	public void updateFirmware(String firmwareFileName) throws JposException {

		if (m_bCapUpdateFirmware == false) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription
					+ " does not support updateFirmware.");
		}

		try {
			// Get BlockSize FROM JposEntry - set to default of 480
			if (this.m_jposEntry != null) {
				if (this.m_jposEntry.hasPropertyWithName("SFLBLOCKSIZE")) {
					// Get block size
					m_nBlockSize = new Integer((String) this.m_jposEntry
							.getPropertyValue("SFLBLOCKSIZE")).intValue();
					if (m_nBlockSize > 1024)
						m_nBlockSize = 1024;
				} else {
					m_nBlockSize = 480;
				}
			} else {
				m_nBlockSize = 480;
			}

			// Set the updateFirmwareOnProgress flag to true
			m_bUpdateFirmwareOnProgress = true;

			// UIAppsNo and FLModelName are assigned only.
			int UIAppsNo = 80;
			String FLModelName = "";

			// The file name ends at the first FS (0x1c) character, if any.
			int epos = firmwareFileName.indexOf((char) 0x1c);
			String SefFileName;

			try {
				if (epos != -1) {
					// throws if nothing follows the separator
					firmwareFileName.charAt(epos + 1);
					SefFileName = firmwareFileName.substring(0, epos);
				} else {
					SefFileName = firmwareFileName;
				}
			} catch (Exception e) {
				SefFileName = firmwareFileName;
				UIAppsNo = 80; // default
			}

			// Get First Character after the last "\" or "/"
			int lastSlash;
			// Only the name after the last separator is sent in SFL. The full path is still used
			// to open the file.
			String osname = System.getProperty("os.name");
			if (osname.startsWith("Windows"))
				lastSlash = SefFileName.lastIndexOf("\\"); // Get Last "\"
			// Position
			else
				lastSlash = SefFileName.lastIndexOf("/"); // Get Last "/"
			// Position
			String FileName = SefFileName.substring(lastSlash + 1);

			File OpenFile = new File(SefFileName);
			m_fis = new FileInputStream(OpenFile);
			m_bis = new BufferedInputStream(m_fis);
			m_dis = new DataInputStream(m_bis);
			m_lFileSize = OpenFile.length();

			// read all the contents of the file
			m_baFileData = new byte[(int) m_lFileSize];
			m_dis.readFully(m_baFileData, 0, (int) m_lFileSize);

			// initialize the variables
			m_nBytesSent = 0;
			m_nSeqNum = 0;
			Integer BlockSize = new Integer(m_nBlockSize);

			// Announce the download to the device.
			String message = "SFL<FS>" + FileName + "<FS>" + m_lFileSize
					+ "<FS>" + BlockSize + "<FS>" + "1";

			// The <FS> placeholders are turned into the real separator bytes before sending.
			message = Ascii.UnBracket(message);

			if (!sendAndWaitForResponse(message)) {
				throw new JposException(JposConst.JPOS_E_FAILURE,
						"UpdateFirmware Failed");
			}

			int done = 0;
			while (done == 0) {
				if (m_nBytesSent >= m_lFileSize) {
					done = 1;
					continue;
				}

				// check if this is the last time we will send some records
				String more_flag = "Y";

				// Example: a 1200-byte file with 480-byte blocks sends 480 "Y", 480 "Y", then 240
				// "N". m_nBlockSize is shrunk for the last block, and because the field is static
				// it stays changed after this call.
				if (m_lFileSize < m_nBlockSize) {
					more_flag = "N";
					m_nBlockSize = (int) m_lFileSize;
				} else if ((m_nBytesSent + m_nBlockSize) >= m_lFileSize) {
					more_flag = "N";
					m_nBlockSize = ((int) m_lFileSize) - m_nBytesSent;
				}

				// set up the buffer to send
				String s_BlockSize = String.valueOf(m_nBlockSize);
				// The length and sequence number are sent as fixed 4-digit zero-padded fields, for
				// example 240 becomes "0240".
				s_BlockSize = pad(s_BlockSize, 4, '0', true); // BlockSize
				m_nSeqNum++;

				String s_nSeqNum = String.valueOf(m_nSeqNum);
				s_nSeqNum = pad(s_nSeqNum, 4, '0', true); // nSeqNum

				message = "XDAT<FS>" + more_flag + s_BlockSize + s_nSeqNum;

				message = Ascii.UnBracket(message);

				// The sequence number wraps after 9999 is sent, so the next block is 0001 again
				// and never 10000, which would exceed the 4-digit field.
				if (m_nSeqNum == 9999) {
					VFLog.log(m_method, 4,
							"sequence number crossed 9999 we reset here");
					m_nSeqNum = 0;
				}

				// 14 bytes of XDAT header followed by the block data
				byte[] message_byte = new byte[14 + m_nBlockSize];

				byte[] temp_byte = message.getBytes("ISO-8859-1");
				System.arraycopy(temp_byte, 0, message_byte, 0,
						temp_byte.length);

				System.arraycopy(m_baFileData, m_nBytesSent, message_byte,
						temp_byte.length, m_nBlockSize);

				Ascii.FormatBinaryData(message_byte);

				if ("N".equals(more_flag)) {
					done = 1;
				}

				// The block goes back into a String through ISO-8859-1, which maps every byte
				// value one to one, so binary file data survives sendDeviceCommand's re-encoding.
				String message_str = new String(message_byte, "ISO-8859-1");

				// SFLXDAT must be a Boolean if present. When absent, every block waits for a
				// reply.
				Boolean Jentry_flag = (Boolean) m_jposEntry
						.getPropertyValue("SFLXDAT");
				if (Jentry_flag == null)
					Jentry_flag = Boolean.TRUE;

				// We can set the Jpos xml property to Boolean.FALSE if we do
				// not want this method to wait for a response from the server.
				if (Jentry_flag.booleanValue() == true) {
					// Send updated firmware data and wait for the response.
					if (!sendAndWaitForResponse(message_str)) {
						m_bUpdateFirmwareOnProgress = false;
						throw new JposException(JposConst.JPOS_E_FAILURE,
								"UpdateFirmware Failed");
					}
				} else if (Jentry_flag.booleanValue() == false) {

					sendDeviceCommand(message_str);
				}

				m_nBytesSent += m_nBlockSize;
			}

		} catch (IOException e) {
			m_bUpdateFirmwareOnProgress = false;
			VFLog.log(m_method, 5,
					"IOException caught while sending command to device.", e);
			throw new JposException(JposConst.JPOS_E_FAILURE);
		} catch (JposException e2) {
			m_bUpdateFirmwareOnProgress = false;
			VFLog.log(m_method, 5,
					"sendDeviceCommand() caught JposException: ", e2);
			throw e2;
		} catch (Exception e3) {
			m_bUpdateFirmwareOnProgress = false;
			VFLog.log(m_method, 5,
					"sendDeviceCommand() caught Exception: ", e3);
			throw new JposException(JposConst.JPOS_E_FAILURE);
		} finally {

			// This runs after success and after every failure. It waits for one more SFL/XDAT
			// reply, up to three 5000 ms timeouts, before clearing the flag. An offline link is
			// reported ahead of a failed reply, and a finally throw replaces an exception from the
			// try.
			boolean SFLResponseStatus = waitForSFLResponse();

			m_deviceState.setDeviceState(JposConst.JPOS_S_IDLE);
			m_bUpdateFirmwareOnProgress = false;
			if (m_bLinkDisconnected) {
				throw new JposException(JposConst.JPOS_E_OFFLINE, "Link Disconnected");
			}
			if (!SFLResponseStatus) {
				throw new JposException(JposConst.JPOS_E_FAILURE);
			}
		}
	}

	/**
	 * updateStatistics - not supported.
	 * 
	 * @param firmwareFileName
	 * @throws jpos.JposException
	 */
	public void updateStatistics(String firmwareFileName) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL);
	}

	/**
	 * sendAndWaitForResponse()
	 * 
	 * @param command
	 * @throws java.lang.Exception
	 * @return true if a response was received, false on error response or
	 *         timeout
	 */

	public boolean sendAndWaitForResponse(String command) throws Exception {
		int timeOut = 5000;
		boolean status = false;

		try {
			VFLog.log(m_method, 4, "sendAndWaitForResponse");
			sendDeviceCommand(command);

			// The listener is marked active in the shared DeviceState after the command is sent.
			m_deviceState.setActiveListener(m_nListenerID);

			// Wait for the response.
			int code = m_waitResponseEvent.WaitForMultipleObjects(timeOut);
			switch (code) {
			case 404:
				VFLog.log(m_method, 4, "ERROR RESPONSE RECEIVED");
				status = false;
				break;
			case 403:
				VFLog.log(m_method, 4, "RESPONSE RECEIVED");
				status = true;
				break;
			default:
				status = false;
				VFLog.log(m_method, 4, "TIMEOUT");
				break;
			}
			return status;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Pad with leading characters
	 * 
	 * @param s
	 * @param padding
	 *            size of padded string
	 * @param pad
	 *            character for padding
	 * @param left
	 *            true pads on the left, false on the right
	 * @return padded string
	 */
	private static String pad(String s, int padding, char pad, boolean left) {
		if (s.length() >= padding)
			return s;
		StringBuffer str = new StringBuffer(s);
		int len = str.length();
		if (padding > 0 && padding > len) {
			for (int i = 0; i <= padding; i++) {
				if (left) {
					if (i < (padding - len)) {
						str.insert(0, pad);
					}
				} else {
					// With left false, the append runs once for each i from len+1 to padding,
					// which is padding - len times.
					if (i > len) {
						str.append(pad);
					}
				}
			}
		}
		return str.toString();
	}

	/**
	 * handleUpdateFirmwareEvent()
	 * 
	 * @param message
	 */

	private void handleUpdateFirmwareEvent(RouterMessage message) {

		String strData = (String) message.getValue("STRINGDATA");
		VFLog.log(m_method, 4, "handleUpdateFirmwareEvent");

		byte[] preByteData = null;
		if (null != strData) {
			preByteData = strData.getBytes();
		} else {
			byte[] array = (byte[]) message.getValue("BINARYDATA");

			if (null == array) {
				VFLog.log(m_method, 5,
						"handleEvent called, however, there is no event data.");
				return;
			}
			preByteData = array;
		}

		String rawdata = Ascii.FormatBinaryData(preByteData);

		if (rawdata.startsWith("SFL<FS>1") || rawdata.startsWith("XDAT<FS>1")) {
			VFLog.log(m_method, 4,
					"handleUpdateFirmwareEvent : SFL|XDAT response received");
			m_waitResponseEvent.setEvent(403);
		} else {

			VFLog.log(m_method, 4,
					"handleUpdateFirmwareEvent : invalid response received");
			m_waitResponseEvent.setEvent(404);
		}
	}

	/**
	 * Sends the Q3 command to the device to clear MSR requests.
	 */
	protected void clearMSRRequest() throws JposException {
		// The RSA_ENCRYPT value is read but not used by this method.
		String decrypt_mep = (String) m_jposEntry
				.getPropertyValue("RSA_ENCRYPT");

		String Command = "Q3";
		try {
			sendDeviceCommand(Command);
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE);
		}
	}

	/**
	 * handleDirectIOEvent() - Queue DirectIO Event Create a directIO event
	 * using the event data from the queue, then fire the event on the JavaPOS
	 * callback.
	 * 
	 * VIRTUAL BASE - override in derived service class as required!
	 * 
	 * @param message
	 */
	protected void handleDirectIOEvent(RouterMessage message) {

		// Releases this listener in DeviceState, wraps the reply as message 113 and queues it for
		// the fire-event thread. STRINGDATA is used in preference to BINARYDATA. A message with
		// neither is dropped.
		VFLog.log(m_method, 2,
				"handleDirectIOEvent - ListenerID=" + m_nListenerID);

		m_deviceState.releaseActiveListener(m_nListenerID);

		// Get string or binary data depending on what is in the returned
		// message.
		String strData = (String) message.getValue("STRINGDATA");

		byte[] preByteData = null;
		if (null != strData) {
			// getBytes() with no argument uses the platform charset, so bytes above 127 may differ
			// from the STRINGDATA text.
			preByteData = strData.getBytes();
		} else {
			byte[] array = (byte[]) message.getValue("BINARYDATA");

			if (null == array) {
				VFLog.log(m_method, 5,
						"handleDirectIOEvent called, however, there is no event data.");
				return;
			}
			preByteData = array;
		}
		VFLog.log(m_method, 2,
				"handleDirectIOEvent - data:["
						+ Ascii.FormatBinaryData(preByteData) + "]");

		RouterMessage eventDataQueueMsg = new RouterMessage();
		eventDataQueueMsg.setValue("MSGTYPE", new Integer(113));
		eventDataQueueMsg.setValue("BINARYDATA", preByteData);
		try {
			// A VFFormService forces DataEventEnabled on, so run() will deliver this event without
			// the application enabling it.
			if (this instanceof VFFormService) {
				m_bDataEventEnabled = true;

			}
		} catch (Exception e) {

			VFLog.log(m_method, 5, "Unable to setDataEventEnabled(true).");
		}

		// DataCount only counts messages that were actually queued.
		if (updateEventQueue(eventDataQueueMsg)) {
			m_nDataCount++;
		}
		eventDataQueueMsg = null;

	}

	/**
	 * Waits for response from device for updateFirmware
	 * 
	 * @return true if a response was received, false on error response or
	 *         after three timeouts
	 */

	private boolean waitForSFLResponse() {
		boolean status = false;

		int i = 0;
		int j = -1;

		int TIMEOUT = 5000;
		int retries = 3;

		do {

			int code = m_waitResponseEvent.WaitForMultipleObjects(TIMEOUT);
			switch (code) {
			case 404:
				VFLog.log(m_method, 4, "ERROR RESPONSE RECEIVED");
				status = false;
				j = 0;
				break;
			case 403:
				VFLog.log(m_method, 4, "RESPONSE RECEIVED");
				status = true;
				j = 1;
				break;
			default:
				j = -1;
				VFLog.log(m_method, 4, "TIMEOUT");
				i = i + 1;
				break;
			}
			if (j >= 0) {
				// We are done.
				break;
			}
			if (i >= retries) {
				// We failed due to number of retries
				status = false;
				j = 0;
				break;
			}
		} while (j < 0);
		return status;
	}

	/**
	 * Reference-counts the service objects opened in this JVM. Only the first open (count 0) binds
	 * the SocketListener on the service port. If that bind fails, the count is not incremented and
	 * open() reports JPOS_E_EXISTS, because another application already holds the port.
	 */
	private boolean acquireService() {
		boolean done = true;
		if (m_nNoOfSOs == 0) {
			m_ServiceAcquire = new SocketListener(m_nServiceAquirePort, null);
			done = m_ServiceAcquire.startup();
		}

		if (done == true) {
			m_nNoOfSOs++;
		}
		return done;
	}

	/**
	 * Undoes acquireService(). When the last instance leaves (count reaches 0), the service port
	 * listener is shut down and the shared DeviceProxy is closed. A call with a count already at 0
	 * or below only clamps the count to 0, so an extra release cannot drive it negative.
	 */
	private boolean releaseService() {

		boolean done = true;
		if (m_nNoOfSOs > 0) {
			m_nNoOfSOs--;

			if (m_nNoOfSOs == 0) {

				if (m_ServiceAcquire != null) {
					m_ServiceAcquire.shutdown();
					m_ServiceAcquire = null;
				}

				shutdownDeviceProxy();
			}
		} else {
			m_nNoOfSOs = 0;
		}

		return done;
	}

	/**
	 * Closes the process-wide DeviceProxy instance, if one exists. This is called only when no
	 * service object is left open.
	 */
	private void shutdownDeviceProxy() {

		DeviceProxy m_devProxy = DeviceProxy.getCurrentInstance();
		if (m_devProxy != null) {

			m_devProxy.closeProxy();
			m_devProxy = null;
		}
	}

	/**
	 * Splits on a single-character delimiter and keeps empty fields, unlike a plain
	 * StringTokenizer. Example: with "|", "|a||b|" gives "", "a", "", "b", "". The empty checks
	 * compare the whole delimiter string, so they only work for a one-character delimiter.
	 */
	protected String[] splitString(String inputString, String regex) {

		StringTokenizer st = new StringTokenizer(inputString, regex, true);
		ArrayList al = new ArrayList();
		String lastVisited = "";
		int tokenCt = st.countTokens();
		String currentToken;
		for (int ct = 0; ct < tokenCt; ++ct) {
			currentToken = st.nextToken();
			if (currentToken.equals(regex)) {
				if (ct == 0) {
					al.add("");
				} else if (lastVisited.equals(regex)) {
					al.add("");
				}
			} else {
				al.add(currentToken);
			}
			lastVisited = currentToken;
		}

		if (lastVisited.equals(regex)) {
			al.add("");
		}

		return (String[]) al.toArray(new String[al.size()]);

	}

	/**
	 * Closes an open service before the instance is dropped, so the shared port count and proxy
	 * are released.
	 */
	public void deleteInstance() throws JposException {
		if (m_bOpened)
			close();
		try {
			if (DeviceService.m_bVFLogClose) {
				DeviceService.m_bVFLogClose = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the JposEntry and reads the service settings from it.
	 * 
	 * @param jposEntry
	 *            the JposEntry for this service instance
	 */
	void setJposEntry(JposEntry jposEntry) {
		VFLog.log(m_method, 1, "Inside setJposEntry()");
		m_jposEntry = jposEntry;

		if (!m_jposEntry.hasPropertyWithName("PROTCLASSNAME")) {
			// m_devProxyLoader and m_nServiceAquirePort are static, so the last entry set wins for
			// every instance in the JVM.
			m_devProxyLoader = new DeviceProxyLoader();
			VFLog.log(m_method, 6,
					"The JposEntry does not contain the 'protocol class' property (PROTCLASSNAME)");
		} else {
			m_protocolClassName = (String) m_jposEntry.getPropertyValue("PROTCLASSNAME");
			m_devProxyLoader = new DeviceProxyLoader(m_jposEntry);
		}

		if (m_jposEntry.hasPropertyWithName("TERMTYPE")) {
			m_physicalDeviceName = (String) m_jposEntry.getPropertyValue("TERMTYPE");
		}

		if (m_jposEntry.hasPropertyWithName("PASSTENABLE")
				&& 0 == ((String) m_jposEntry.getPropertyValue("PASSTENABLE"))
						.compareToIgnoreCase("TRUE")) {
			m_bPassThroughEnabled = true;
			if (m_jposEntry.hasPropertyWithName("PASSTPORT")) {
				m_nPassThroughPort = ((Integer) m_jposEntry.getPropertyValue("PASSTPORT")).intValue();
			}
		}

		if (m_jposEntry.hasPropertyWithName("SERVICEPORT")) {
			Integer servicePort = (Integer) m_jposEntry.getPropertyValue("SERVICEPORT");
			int port = servicePort.intValue();
			// A zero or negative SERVICEPORT falls back to 9801.
			if (port > 0) {
				m_nServiceAquirePort = port;
			} else {
				m_nServiceAquirePort = m_DEFAULT_SERVICE_PORT;
			}
		}

		if (m_jposEntry.hasPropertyWithName("LOG_LEVEL")) {
			Integer logLevel = (Integer) m_jposEntry.getPropertyValue("LOG_LEVEL");
			m_log.setLogLevel(logLevel);
		}
	}

	protected JposEntry getJposEntry() {
		return m_jposEntry;
	}

	/**
	 * The main routine for the DeviceService class. See the Runnable interface
	 * for additional parameter/exceptions/return information.
	 * 
	 * @see java.lang.Runnable
	 */
	public void run() {

		// Set the thread name.
		Thread.currentThread().setName("DeviceService");

		VFLog.log(m_method, 1,
				"Starting DeviceService thread.");

		// Let "startup()" method continue its execution.
		m_StartupLatch.release();

		// Loop until we have been signaled to terminate.
		while (true == m_bKeepRunning) {
			// Wait for events.

			int code = 998; // invalid event until the wait returns
			try {
				code = this.m_eventThread.WaitForMultipleObjects(5000);
				switch (code) {

				case 300: {
					// Data available from the DeviceProxy socket.
					Integer msgType = null;

					VFLog.log(m_method, 0,
							"Inside TCPIP_DATAAVAILABLE");

					// SocketReader raises event 300 after queueing, but the queue may already be
					// drained by an earlier turn. An empty poll is therefore logged and skipped,
					// not treated as an error.
					RouterMessage eventMsg = (RouterMessage) m_deviceManagerEventQueue
							.poll(250L);

					if (null == eventMsg) {
						VFLog
								.log(m_method, 5,
										"SocketReader fired device proxy data event, however, queue is empty.");
						continue;
					}

					msgType = (Integer) eventMsg
							.getValue("MSGTYPE");

					if (null == msgType) {
						VFLog.log(m_method, 5,
								"GetValue MSGTYPE returned NULL.");
						continue;
					}

					VFLog.log(m_method, 2,
							"Events.TCPIP_DATAAVAILABLE - msgType:"
									+ msgType);

					// Based on the data we received, check for various
					// types.
					switch (msgType.intValue()) {

					// These replies are handed to m_deviceProxyQueue, where claim(), release() and
					// sendDeviceCommand() block on poll. Routing anything else there would be
					// taken as their reply.
					case 102:
					case 119:
					case 121:
					case 123: {
						// Responses awaited by claim, release and
						// sendDeviceCommand.
						m_deviceProxyQueue.put(eventMsg);
						break;

					}

					case 103: {
						VFLog.log(m_method, 5,
								"Device Response queue...");

						try {
							// Waits for the shared device state to become idle before the data is
							// handled.
							m_deviceState.acquireDeviceIdleState();

							byte[] byteData = (byte[]) eventMsg
									.getValue("BINARYDATA");

							// LINKCONNECT and LINKDISCONNECT arrive as raw data text on this
							// message type, not as separate message types. They are compared
							// against the full decoded byte array, so any extra bytes make the
							// message fall through to normal handling.
							if (new String(byteData)
									.equals("LINKCONNECT")) {

								// if the Link is disconnected earlier update
								// the power state to online
								if (true == m_bLinkDisconnected) {

									m_bLinkDisconnected = false;
									m_nPowerState = JposConst.JPOS_PS_ONLINE;

									// If power notification is enabled by
									// the application and the device is
									// enabled then fire a power state online
									// event
									if (getDeviceEnabled() == true
											&& m_nCapPowerReporting == JposConst.JPOS_PR_STANDARD
											&& m_nPowerNotify == JposConst.JPOS_PN_ENABLED) {
										BaseControl source = m_coCallback
												.getEventSource();
										StatusUpdateEvent statusEvent = 
													new StatusUpdateEvent(
																	source,
																	m_nPowerState);
										m_coCallback.fireStatusUpdateEvent(statusEvent);
									}

								}
							} else {
								if (new String(byteData).equals("LINKDISCONNECT")) {
									VFLog.log(m_method, 2, "Firing Link Disconnect from Device Service");

									// If the disconnection event from
									// driver arrives twice ignore the second
									if (true == m_bLinkDisconnected) {

										// A repeated disconnect skips the state change and the
										// event, so the application sees at most one offline
										// update per disconnect.
										continue;
									}

									m_bLinkDisconnected = true;
									m_nPowerState = JposConst.JPOS_PS_OFF_OFFLINE;

									// If power notification is enabled by
									// the application and the device is
									// enabled then fire a power state
									// offline event

									if (getDeviceEnabled() == true
											&& m_nCapPowerReporting == JposConst.JPOS_PR_STANDARD
											&& m_nPowerNotify == JposConst.JPOS_PN_ENABLED) {

										BaseControl source = m_coCallback
												.getEventSource();

										StatusUpdateEvent statusEvent = 
											new StatusUpdateEvent(
															source,
															m_nPowerState);

										m_coCallback.fireStatusUpdateEvent(statusEvent);
									}
									VFLog.log(m_method, 5,	"Link Disconnected.");
								} else {
									// okToProceed throws JPOS_E_OFFLINE while the link is down,
									// and JposException is caught below. Device data received
									// while disconnected, closed, unclaimed or disabled is
									// therefore logged and dropped.
									if (okToProceed(CHKLVL_ENABLED)) {
										// During updateFirmware, all device data goes to the
										// firmware handler. This keeps SFL and XDAT replies away
										// from the normal event handler.
										if (m_bUpdateFirmwareOnProgress) {
											handleUpdateFirmwareEvent(eventMsg);
										}

										else {

											// During a checkHealth that waits for a reply, any
											// incoming data counts as the reply (403), and its
											// content is not examined.
											if (m_bCheckHealthResponse) {
												// processing a checkhealth
												// command. Set the
												// response event and do
												// nothing more...
												m_waitResponseEvent
														.setEvent(403);
											} else {
												m_eventHandler
														.handleEvent(eventMsg);
											}
										}

									}
								}

							}

						} catch (JposException e) {
							VFLog.log(m_method, 5,
									"Unable to enqueue event.", e);
						}
						break;

					}

					case 110: {

						// The event is only queued if this listener is marked active in
						// DeviceState. It is then re-tagged as 111, which the fire-event thread
						// delivers as a data event.
						Object obj = m_deviceState
								.getActiveListener(m_nListenerID);

						if (null != obj) {
							eventMsg.setValue("MSGTYPE",
									new Integer(111));
							updateEventQueue(eventMsg);
						}
						break;

					}

					case 113: {
						VFLog.log(m_method, 2,
								"DIRECTIO_EVENT");

						handleDirectIOEvent(eventMsg);
						break;
					}

					default: {

						break;

					}
					} // End Switch

					// Socket messages never go on to event delivery. Control returns to the wait
					// after every event 300.
					continue;
				}

				case 400:
				case 402:
					// Data-event delivery needs DataEventEnabled, except for the service whose
					// m_method is "LineDisp_SO". Event 401 skips this check.
					if (false == m_bDataEventEnabled
							&& !this.m_method.equals("LineDisp_SO")) {
						VFLog.log(m_method, 5,
								"Unable to fire event, 'DataEventEnable' is false.");
						continue;
					}
					break;

				case 401:
					break;

				default: {
					continue;
				}
				}

				// While events are frozen, the queued message stays in m_eventDataQueue.
				// setFreezeEvents(false) raises 402 so that delivery resumes.
				if (m_bFreezeEvents) {
					VFLog.log(m_method, 5,
							"Unable to fire event, events are frozen.");
					continue;
				}

				// Only one message is taken per signal. If several were queued, the rest wait for
				// the next 400/401/402 signal.
				RouterMessage eventDataQueueMsg = (RouterMessage) m_eventDataQueue
						.poll(250L);

				if (null == eventDataQueueMsg && true == m_bJposErrContinueInput) {
					// The error message built here carries error code 111, extended code 114 and
					// locus 2, and the fire-event thread raises it through FireErrorEvent.
					m_bJposErrContinueInput = true;

					// Forward an error event (failure, extended code 114,
					// locus 2) to the fire event thread.
					RouterMessage errorMsg = new RouterMessage();
					errorMsg.setValue("MSGTYPE", new Integer(112));
					errorMsg.setValue("ERRORCODE", new Integer(111));
					errorMsg.setValue("ERRORCODEEX", new Integer(114));
					errorMsg.setValue("ERRORLOCUS", new Integer(2));
					VFLog.log(m_method, 5,
							"DeviceService - run() - forwarding event ["
									+ code + "] to control event queue...");
					m_fet.m_controlEventQueue.put(errorMsg);
					continue;
				}

				if (null != eventDataQueueMsg) {
					// DataEventEnabled is cleared after each delivered message, so the application
					// must enable it again to receive the next one.
					m_bDataEventEnabled = false;

					Integer eventType = (Integer) eventDataQueueMsg
							.getValue("MSGTYPE");

					if (null == eventType) {
						VFLog.log(m_method, 5,
								"null event type in queue.");
						continue;
					}

					// Deliverable types are passed to the fire-event thread, so application
					// callbacks run there and never block this dispatch loop.
					switch (eventType.intValue()) {
					case 111:
					case 112:
					case 113:
					case 114:
						VFLog.log(m_method, 0,
								"DeviceService - run() - forwarding event ["
										+ eventType.intValue()
										+ "] to control event queue...");
						m_fet.m_controlEventQueue.put(eventDataQueueMsg);
						break;
					case 120:
						VFLog.log(m_method, 4,
								"Received THREAD_SHUTDOWN event in FET queue.");
						break;
					default:
						VFLog.log(m_method, 5,
								"Unknown event in queue."
										+ eventType.intValue());
						break;
					}
				}

			} catch (InterruptedException e) {
				VFLog
						.log(m_method, 6,
								"Exception occurred while reading/writing to message queues.", e);
			}

		}

		VFLog.log(m_method, 1,
				"Ending main thread.");

		// Shutdown and destroy container and event thread.
		m_eventThread.shutdown();
		m_eventThread = null;

		// Signal that we have exitted the thread.
		m_ShutdownLatch.release();
		m_StartupLatch = null;
		m_ShutdownLatch = null;
		m_thread = null;
	}

	// EventThread responsible for Fire Events in an asynchronous manner.
	private static class FireEventThread extends Thread {

		private String m_method;
		public LinkedQueue m_controlEventQueue;
		private Latch m_StartupLatch;
		private Latch m_ShutdownLatch;
		private boolean m_bKeepRunning;
		private final DeviceService m_service;

		public FireEventThread(DeviceService deviceService) {

			m_service = deviceService;
			m_method = "SO_EventThread";
			m_controlEventQueue = new LinkedQueue();
			m_StartupLatch = new Latch();
			m_ShutdownLatch = new Latch();
			m_bKeepRunning = false;
		}

		/**
		 * Blocks until run() releases the startup latch. A second call while running returns true
		 * and does nothing.
		 */
		public boolean startup() {
			boolean status = true;

			if (true == m_bKeepRunning) {
				return status;
			}

			try {
				m_bKeepRunning = true;
				// A Thread can be started only once, so close() replaces this object after its
				// shutdown.
				this.start();
				m_StartupLatch.acquire();
			} catch (InterruptedException e) {
				status = false;
				VFLog.log(m_method, 6,
						"InterruptedException during start up.", e);
			}

			return status;
		}

		/**
		 * Queues message 120 to wake a poll that may be waiting up to 5000 ms, then waits at most
		 * 1000 ms for the thread to finish. It does not guarantee the thread has ended.
		 */
		public boolean shutdown() {

			boolean status = true;

			if (false == m_bKeepRunning) {
				return status;
			}

			try {

				m_bKeepRunning = false;

				RouterMessage shutDownMsg = new RouterMessage();
				shutDownMsg.setValue("MSGTYPE", new Integer(120));
				m_controlEventQueue.put(shutDownMsg);
				shutDownMsg = null;

				m_ShutdownLatch.attempt(1000);

			} catch (Exception e) {
				status = false;
				VFLog.log(m_method, 6,
						"Exception occurred during shut down.", e);
			}

			return status;

		}

		public void run() {

			Integer eventType;
			RouterMessage eventMsg = null;

			// Set the thread name.
			Thread.currentThread().setName("FireEventThread");

			// Let "startup()" method continue its execution.
			m_StartupLatch.release();

			// Loop until we have been signaled to terminate.
			while (true == m_bKeepRunning) {
				try { // Wait for a message to get posted to the queue.
					eventMsg = (RouterMessage) m_controlEventQueue
							.poll(5000L);

					if (null != eventMsg) {

						// Get the event type.
						eventType = (Integer) eventMsg
								.getValue("MSGTYPE");

						if (null == eventType) {
							VFLog.log(m_method, 5,
									"null event type in queue.");
							continue;
						}

						// Based on the type of event, fire the JavaPOS event.
						switch (eventType.intValue()) {
						case 112: {

							m_service.m_eventHandler.FireErrorEvent(eventMsg);

							break;
						}

						case 113: {
							VFLog.log(m_method, 2,
									"Firing DirectIO Event");
							m_service.m_eventHandler.FireDirectIOEvent(eventMsg);
							break;

						}

						case 111: {

							m_service.m_eventHandler.FireDataEvent(eventMsg);

							break;
						}

						case 114: {
							m_service.m_eventHandler.FireStatusUpdateEvent(eventMsg);
							break;
						}

						// Message 120 only wakes the poll. The loop ends because shutdown() has
						// already cleared m_bKeepRunning.
						case 120: {

							VFLog.log(m_method, 4,
									"Received THREAD_SHUTDOWN event in FET queue.");
							eventMsg = null;
							break;
						}
						default:
							VFLog.log(m_method, 5,
									"Unknown event in FET queue."
											+ eventType.intValue());
							break;
						}
						eventMsg = null;
					}
				} catch (InterruptedException e) {
					VFLog.log(m_method, 6, "InterruptedException", e);
				}
			}

			m_ShutdownLatch.release();
		}
	}

	/**
	 * Puts a message into the event data queue and signals the main thread.
	 * 
	 * @param deviceMsg
	 * @return true if the message was queued, false if interrupted
	 */
	protected boolean updateEventQueue(RouterMessage deviceMsg) {
		boolean status = true;
		try {
			m_eventDataQueue.put(deviceMsg);
			VFLog.log(m_method, 0,
					"updateEventQueue - put eventMsg in eventDataQueue");
			m_eventThread.setEvent(400);
		} catch (InterruptedException nInterEx) {
			status = false;
			VFLog.log(m_method, 6,
					"Exception occurred while posting data to event queue.", nInterEx);
		}
		return status;
	}

	/**
	 * Convenience method used to ensure that we are in the proper state to
	 * allow the service methods to be called.
	 * 
	 * @param nCheckLevel
	 *            Flag used to check the device state. 0 = Opened, 1 = Claimed,
	 *            2 = Enabled.
	 * @return true if okay to proceed; otherwise an exception is thrown.
	 * @throws jpos.JposException
	 */
	protected boolean okToProceed(int nCheckLevel) throws JposException {
		boolean okToProceed = true;

		// Is the link disconnected? If so, throw without logging a message.
		if (true == m_bLinkDisconnected) {
			throw new JposException(JposConst.JPOS_E_OFFLINE, "Link Disconnected");
		}

		if (JposConst.JPOS_S_ERROR == m_nState) {
			String message = "Invalid service state: JPOS_S_ERROR";
			VFLog.log(m_method, 5, message);
			throw new JposException(JposConst.JPOS_E_ILLEGAL, message);
		}

		// The device state is a shared DeviceState singleton, so a command in progress on any
		// service marks the device busy and blocks this call.
		if (JposConst.JPOS_S_BUSY == m_deviceState.getDeviceState()) {
			String message = "Invalid device state: JPOS_S_BUSY";
			VFLog.log(m_method, 5, message);
			throw new JposException(JposConst.JPOS_E_ILLEGAL, message);
		}

		// If the device is not open, then throw.
		if (nCheckLevel >= CHKLVL_OPEN) {
			if (false == m_bOpened) {
				String message = m_deviceServiceDescription
						+ " is not opened.";
				VFLog.log(m_method, 5, message);
				throw new JposException(JposConst.JPOS_E_CLOSED, message);
			}
		}

		// If the device is not claimed, then throw.
		if (nCheckLevel >= CHKLVL_CLAIMED) {
			if (false == m_bClaimed) {
				String message = m_deviceServiceDescription
						+ " is not claimed.";
				VFLog.log(m_method, 5, message);
				throw new JposException(JposConst.JPOS_E_NOTCLAIMED, message);
			}
		}

		// If the device is not enabled, then throw.
		if (nCheckLevel >= CHKLVL_ENABLED) {
			if (false == m_bDeviceEnabled) {
				String message = m_deviceServiceDescription
						+ " is not enabled.";
				VFLog.log(m_method, 5, message);
				throw new JposException(JposConst.JPOS_E_DISABLED, message);
			}
		}

		return okToProceed;
	}

	/**
	 * Start up the internal thread.
	 * 
	 * @return true if the thread was started successfully, false if not.
	 */
	private boolean startup() {
		boolean status = true;
		VFLog.log(m_method, 1, "Inside startup()");

		// If we are already running, just return immediately.
		if (true == m_bKeepRunning) {
			return status;
		}

		// A fresh Thread and fresh latches are created on every start, because a Java Thread
		// cannot be restarted after it ends and run() nulls these fields on exit.
		m_thread = new Thread(this);
		m_StartupLatch = new Latch();
		m_ShutdownLatch = new Latch();

		try {
			// Set the flag which will be used by the thread to control its
			// execution and then start the thread.
			m_bKeepRunning = true;
			m_thread.start();

			// Wait for an indication that we have started.
			m_StartupLatch.acquire();
		} catch (InterruptedException e) {
			status = false;
			VFLog.log(m_method, 6,
					"InterruptedException during start up.", e);
		}

		return status;
	}

	/**
	 * Shutdown the thread.
	 * 
	 * @return true if the thread was shutdown successfully, false if not.
	 */
	private boolean shutdown() {
		boolean status = true;
		VFLog.log(m_method, 1,
				"Inside shutdown()");

		// If we are not running, just return immediately.
		if (false == m_bKeepRunning) {
			return status;
		}

		try {
			// Set the flag used to control execution of the thread.
			m_bKeepRunning = false;

			// Terminate the event thread.
			if (null != m_eventThread) {

				// Event 999 is not handled by any case in run(), so it only wakes the wait and
				// lets the loop re-test m_bKeepRunning.
				m_eventThread.setEvent(999);
			}

			// Wait for the thread to exit.
			if (null != m_ShutdownLatch)
				m_ShutdownLatch.acquire();
		} catch (Exception e) {
			status = false;
			VFLog.log(m_method, 6,
					"Exception occurred during shut down.", e);
		}

		return status;
	}

}
