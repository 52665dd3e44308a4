package com.solralio.eventlog;

import EDU.oswego.cs.dl.util.concurrent.Latch;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.router.MessageComposer;
import com.solralio.router.RouterMessage;
import com.solralio.router.RouterMessageComposer;
import com.solralio.router.RouterMessageProtocol;
import com.solralio.router.SocketReader;
import com.solralio.util.Ascii;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 *   VFLog is a client helper class for events. The interface to this class
 * is static. There is one connection to the log server for the lifetime of
 * the client process.
 * <p>
 * Locks: m_bIsServerRunning, m_logServerSocket and m_sr are inter-related. Lock
 * on VFLog Class Object for access.
 */
public class VFLog extends Thread {
	/**
	 * Socket for use in connecting to the log server.
	 */
	private static Socket m_logserverSocket = null;

	/**
	 * Set only once the log server has started, so closeLog does nothing when startup never
	 * succeeded.
	 */
	private static VFLogServer m_logServer = null;

	/**
	 * Stream for logging information to the server.
	 */
	private static DataOutputStream m_dataoutStream;

	/**
	 * The listener thread (SocketReader).
	 */
	private static SocketReader m_sr = null;

	/**
	 * Default log level for the process.
	 */
	private static int m_processLogLevel = 4;

	/**
	 * Used to convert time to string.
	 */
	private static SimpleDateFormat m_datetimeformat = new SimpleDateFormat(
			"yyyyMMddHHmmssSSS") {
		public synchronized StringBuffer format(Date date,
				StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}
	};

	/**
	 * The time zone used for the Time field is the JVM default one, set into the formatter's
	 * calendar by the static block below.
	 */
	private static TimeZone m_timeZoneGMT = TimeZone.getDefault();

	static {
		GregorianCalendar gc = new GregorianCalendar(m_timeZoneGMT);
		m_datetimeformat.setCalendar(gc);
	}

	/**
	 * Message composer for log/set messages.
	 */
	private static MessageComposer m_messageComposer = new RouterMessageComposer();

	/**
	 * Protocol Helper
	 */
	private static RouterMessageProtocol m_routerMessageProtocol = new RouterMessageProtocol();

	/**
	 * Written into every message as the Process field, and used by updateParameters to look up
	 * this process's level under "PROCLL." plus the name.
	 */
	private static String m_processName = "";

	/**
	 * Keyed by thread name, so threads sharing a name share one mask.
	 */
	private static Hashtable m_threadNameMasks = new Hashtable();

	/**
	 * Rebuilt from scratch on each parameter update; components not listed fall back to the
	 * process level.
	 */
	private static Hashtable m_componentLevels = new Hashtable();

	/**
	 * Filled by the SocketReader with messages from the log server and drained by run().
	 */
	private static LinkedQueue m_logServerQueue = new LinkedQueue();

	/**
	 * Released by run() once the listener thread is running, so startup() returns only after that.
	 */
	private static Latch m_StartupLatch = new Latch();

	/**
	 * Released by run() when its loop ends, letting shutdown() wait for the thread to finish.
	 */
	private static Latch m_ShutdownLatch = new Latch();

	/**
	 * Guards both startup and the run loop; the loop checks it at least every 5 seconds because of
	 * the poll timeout.
	 */
	private static boolean m_bKeepRunning = false;

	private static boolean m_bIsServerRunning = false;

	// Kinds of messages recognised by logFilter.
	private static final int MSRResp = 1;
	/**
	 * Values only need to be distinct and non-zero, since zero means no filtering in logFilter.
	 */
	private static final int PinRequest = 2;
	private static final int PinResp = 3;
	private static final int SigResp = 4;
	private static final int XEVTResp = 5;
	private static final int XNFCGETDATA = 6;
	private static final int XGCD = 7;

	/**
	 * Constructor for VFLog.
	 */
	public VFLog() {
		// The no-argument constructor always logs under the fixed process name.
		m_processName = "VFJavaPOS";
		startup();

		VFLogServer server = VFLogServer.getInstance();
		boolean result = server.startup();
		// Without a running log server, sendToLogger drops every message, so the flag follows the
		// startup result.
		if (false == result) {
			m_bIsServerRunning = false;
		} else {
			m_bIsServerRunning = true;
			m_logServer = server;
		}
	}

	/**
	 * This constructor marks the server running whatever server.startup() returns.
	 */
	public VFLog(String processName) {
		setProcessName(processName);
		startup();
		VFLogServer server = VFLogServer.getInstance();
		server.startup();
		m_bIsServerRunning = true;
		m_logServer = server;
	}

	/**
	 * Stops the listener loop when the object is collected.
	 */
	protected void finalize() throws Throwable {
		shutdown();
	}

	/**
	 * sendToLogger - Sends response to the logger.
	 * 
	 * @param vmsg
	 *            the message to send to log server.
	 */
	private static synchronized boolean sendToLogger(RouterMessage vmsg) {
		// Returns false without output when the server is not running, so nothing is written even
		// to stderr.
		boolean isSuccess = false;
		if (m_bIsServerRunning == false) {
			return isSuccess;
		}

		try {
			// Connection is attempted lazily on the first send and kept for later sends.
			if (connectToLogger()) {
				byte[] sendData = m_messageComposer.serialize(vmsg);
				m_dataoutStream.write(sendData);
				isSuccess = true;
			} else {
				// If connect to logger fails, write log message to stderr
				StringWriter sw = new StringWriter();
				// On connection failure the message is formatted locally and written to stderr so
				// it is not lost.
				LogUtils.writeLogMessage(sw, vmsg);
				System.err.println(sw.getBuffer().toString());
			}

		} catch (IOException e) {
			System.out.println("Error sending message to LogServer");
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isSuccess;
	}

	/**
	 * closeLog - closes the log connection.
	 */
	public static void closeLog() {
		// State is cleared only when the server reports a successful shutdown; otherwise the
		// connection stays open.
		if (null != m_logServer) {
			boolean result = m_logServer.shutdown();
			if (result == true) {
				m_bIsServerRunning = false;

				m_logserverSocket = null;

				if (m_sr != null) {
					m_sr.shutdown();
				}

				m_sr = null;

				m_dataoutStream = null;
			}
		}
	}

	/**
	 * @param o
	 *            the object to print as a debug line.
	 */
	private static void debug(Object o) {
		System.out.println("VFLog::" + o);
	}

	/**
	 * debug - Specification flag. Turn on/off debugging.
	 */
	private final static boolean DEBUG = Boolean
			.getBoolean("com.solralio.eventlog.VFLog.DEBUG");

	/**
	 * connectToLogger - Create a connection to the server. Once created, the
	 * connection stays open for the lifetime of the client.
	 * 
	 * @return true if connected to log server, false on fail.
	 */
	private static boolean connectToLogger() {
		boolean rc = false;
		try {
			// Fast path outside the lock once connected; the null check is repeated inside the
			// lock so only one thread opens the socket.
			if (null != m_logserverSocket)
				return true;

			synchronized (VFLog.class) {
				if (m_bIsServerRunning) {
					if (null == m_logserverSocket) {
						// Create the socket connection
						InetAddress addr = null;
						try {
							addr = InetAddress.getLocalHost();
						} catch (UnknownHostException ex) {
							// Fall back to the loopback address.
							addr = InetAddress.getByName("127.0.0.1");
						}
						if (DEBUG)
							debug("InetAddress.getLocalHost()-->" + addr);

						// The log server listens on VFLogServer.loggerPort on this host.
						m_logserverSocket = new Socket(addr,
								VFLogServer.loggerPort);
						if (DEBUG)
							debug("Opening" + m_logserverSocket);
						m_dataoutStream = new DataOutputStream(m_logserverSocket
								.getOutputStream());
						if (DEBUG)
							debug("Creating socket reader");
						// Create the reader thread for messages from the log server and start it.
						m_sr = new SocketReader(m_logserverSocket, m_logServerQueue,
								new RouterMessageComposer(),
								new RouterMessageProtocol());
						if (DEBUG)
							debug("Starting socket reader");
						m_sr.start();
					}
					return true;
				}
			}
		} catch (Exception e) {
			System.out.println("connectToLogger Exception: " + e.toString());
			e.printStackTrace();
		}
		// False when the server is not running or when opening the connection throws.
		return rc;
	}

	/**
	 * log - Log a message.
	 * 
	 * @param component
	 *            name of component or process to log.
	 * @param type
	 *            the type of event to be tracked in the log..
	 * @param s
	 *            the log message.
	 */
	public static void log(String component, int type, String s) {
		/*
		 * Check to see if the client/component is set to be logged, or passed
		 * the default log level for the process.
		 */
		if (true == logNeeded(component, type)) {
			// The text is passed through logFilter before sending, so certain device messages are
			// logged only as a short label.
			RouterMessage vmsg = new RouterMessage();
			// filter the string to see if a special request.
			String result = logFilter(s);

			vmsg.setValue("Process", m_processName);
			vmsg.setValue("Source", component);
			vmsg.setValue("Level", new Integer(type));
			vmsg.setValue("LogString", result);
			Date d = new Date();
			vmsg.setValue("Time", m_datetimeformat.format(d));
			vmsg.setValue("ThreadName", Thread.currentThread().getName());
			sendToLogger(vmsg);
		}
	}

	/**
	 * log - Log a message.
	 * 
	 * @param component
	 *            name of component or process to log.
	 * @param type
	 *            the type of event to be tracked in the log..
	 * @param s
	 *            the log message.
	 * @param e
	 *            an Exception to include in the log message.
	 */
	public static void log(String component, int type, String s, Exception e) {
		/*
		 * Check to see if the client/component is set to be logged, or passed
		 * the default log level for the process.
		 */
		if (logNeeded(component, type)) {
			RouterMessage vmsg = new RouterMessage();
			// filter the string to see if a special request.
			String result = logFilter(s);

			vmsg.setValue("Process", m_processName);
			vmsg.setValue("Source", component);
			vmsg.setValue("Level", new Integer(type));
			vmsg.setValue("LogString", result);
			Date d = new Date();
			vmsg.setValue("Time", m_datetimeformat.format(d));
			vmsg.setValue("ThreadName", Thread.currentThread().getName());
			// The stack trace is printed into memory so it travels as one ExceptionTrace string.
			ByteArrayOutputStream ba = new ByteArrayOutputStream(2056);
			PrintStream ps = new PrintStream(ba);
			e.printStackTrace(ps);
			vmsg.setValue("ExceptionTrace", ba.toString());
			sendToLogger(vmsg);
		}
	}

	/**
	 * log - Log a message.
	 * 
	 * @param component
	 *            name of component or process to log.
	 * @param type
	 *            the type of event to be tracked in the log..
	 * @param s
	 *            the log message prefix.
	 * @param b
	 *            the byte array containing data to convert to ASCII string and
	 *            include in log message.
	 */
	public static void log(String component, int type, String s, byte[] b) {

		/*
		 * Check to see if the client/component is set to be logged, or passed
		 * the default log level for the process.
		 */
		if (logNeeded(component, type)) {
			// Need the printable string of the byte array.
			String s1 = FormatBinaryData(b);
			// A null prefix appears as "null" in the concatenated text.
			String s2 = s + s1;

			RouterMessage vmsg = new RouterMessage();
			// filter the string to see if a special request.
			String result = logFilter(s2);

			vmsg.setValue("Process", m_processName);
			vmsg.setValue("Source", component);
			vmsg.setValue("Level", new Integer(type));
			vmsg.setValue("LogString", result);
			Date d = new Date();
			vmsg.setValue("Time", m_datetimeformat.format(d));
			vmsg.setValue("ThreadName", Thread.currentThread().getName());
			sendToLogger(vmsg);
		}
	}

	/**
	 * log - Log a message.
	 * 
	 * @param component
	 *            name of component or process to log.
	 * @param type
	 *            the type of event to be tracked in the log..
	 * @param b
	 *            the byte array containing data to convert to ASCII string and
	 *            include in log message.
	 */
	public static void log(String component, int type, byte[] b) {

		/*
		 * Check to see if the client/component is set to be logged, or passed
		 * the default log level for the process.
		 */
		if (logNeeded(component, type)) {
			// Filter the byte array as a string.
			String s1 = new String(b);
			String s2 = logFilter(s1);
			byte[] b1 = s2.getBytes();

			RouterMessage vmsg = new RouterMessage();

			vmsg.setValue("Process", m_processName);
			vmsg.setValue("Source", component);
			vmsg.setValue("Level", new Integer(type));
			vmsg.setValue("LogBinary", b1);
			Date d = new Date();
			vmsg.setValue("Time", m_datetimeformat.format(d));
			vmsg.setValue("ThreadName", Thread.currentThread().getName());
			sendToLogger(vmsg);
		}
	}

	/**
	 * Log raw byte array information to the log, and log providing exception
	 * name and stack trace as well.
	 * 
	 * @param component
	 * @param type
	 * @param b
	 * @param e
	 */
	public static void log(String component, int type, byte[] b, Exception e) {

		/*
		 * Check to see if the client/component is set to be logged, or passed
		 * the default log level for the process.
		 */
		if (logNeeded(component, type)) {
			// Filter the byte array as a string.
			String s1 = new String(b);
			String s2 = logFilter(s1);
			byte[] b1 = s2.getBytes();

			RouterMessage vmsg = new RouterMessage();

			vmsg.setValue("Process", m_processName);
			vmsg.setValue("Source", component);
			vmsg.setValue("Level", new Integer(type));
			vmsg.setValue("LogBinary", b1);
			Date d = new Date();
			vmsg.setValue("Time", m_datetimeformat.format(d));
			ByteArrayOutputStream ba = new ByteArrayOutputStream(2056);
			PrintStream ps = new PrintStream(ba);
			e.printStackTrace(ps);
			vmsg.setValue("ExceptionTrace", ba.toString());
			vmsg.setValue("ThreadName", Thread.currentThread().getName());
			sendToLogger(vmsg);
		}
	}

	/**
	 * logThread - Log a message together with the current thread name.
	 * 
	 * @param component
	 *            name of component or process to log.
	 * @param type
	 *            the type of event to be tracked in the log..
	 * @param s
	 *            the log message.
	 */
	public static void logThread(String component, int type, String s) {
		// Check if logging is needed.
		if (false == logNeeded(component, type)) {
			return;
		}

		RouterMessage vmsg = new RouterMessage();

		vmsg.setValue("Process", m_processName);
		vmsg.setValue("Source", component);
		vmsg.setValue("Level", new Integer(type));
		// Unlike log(), the logThread variants send the text without logFilter.
		vmsg.setValue("LogString", s);
		Date d = new Date();
		vmsg.setValue("Time", m_datetimeformat.format(d));
		vmsg.setValue("ThreadName", Thread.currentThread().getName());
		sendToLogger(vmsg);
	}

	/**
	 * @param component
	 *            the component to log for.
	 * @param type
	 *            the event type to associate with the log information
	 * @param s
	 *            the log message prefix.
	 * @param e
	 *            an Exception to include in the log.
	 */
	public static void logThread(String component, int type, String s,
			Exception e) {

		/*
		 * Check to see if the client/component is set to be logged, or passed
		 * the default log level for the process.
		 */
		if (false == logNeeded(component, type))
			return;

		RouterMessage vmsg = new RouterMessage();

		vmsg.setValue("Process", m_processName);
		vmsg.setValue("Source", component);
		vmsg.setValue("Level", new Integer(type));
		vmsg.setValue("LogString", s);
		Date d = new Date();
		vmsg.setValue("Time", m_datetimeformat.format(d));
		vmsg.setValue("ThreadName", Thread.currentThread().getName());
		ByteArrayOutputStream ba = new ByteArrayOutputStream(2056);
		PrintStream ps = new PrintStream(ba);
		e.printStackTrace(ps);
		vmsg.setValue("ExceptionTrace", ba.toString());
		sendToLogger(vmsg);
	}

	/**
	 * @param component
	 *            the component to log for.
	 * @param type
	 *            the event type to associate with the log information
	 * @param b
	 *            the byte array to include in log information.
	 */
	public static void logThread(String component, int type, byte[] b) {

		/*
		 * Check to see if the client/component is set to be logged, or passed
		 * the default log level for the process.
		 */
		if (false == logNeeded(component, type))
			return;

		RouterMessage vmsg = new RouterMessage();

		vmsg.setValue("Process", m_processName);
		vmsg.setValue("Source", component);
		vmsg.setValue("Level", new Integer(type));
		vmsg.setValue("LogBinary", b);
		Date d = new Date();
		vmsg.setValue("Time", m_datetimeformat.format(d));
		vmsg.setValue("ThreadName", Thread.currentThread().getName());
		sendToLogger(vmsg);
	}

	/**
	 * Log raw byte array information to the log, and log providing exception
	 * name and stack trace as well.
	 * 
	 * @param component
	 * @param type
	 * @param b
	 * @param e
	 */
	public static void logThread(String component, int type, byte[] b,
			Exception e) {

		/*
		 * Check to see if the client/component is set to be logged, or passed
		 * the default log level for the process.
		 */
		if (false == logNeeded(component, type))
			return;

		RouterMessage vmsg = new RouterMessage();

		vmsg.setValue("Process", m_processName);
		vmsg.setValue("Source", component);
		vmsg.setValue("Level", new Integer(type));
		vmsg.setValue("LogBinary", b);
		Date d = new Date();
		vmsg.setValue("Time", m_datetimeformat.format(d));
		vmsg.setValue("ThreadName", Thread.currentThread().getName());
		ByteArrayOutputStream ba = new ByteArrayOutputStream(2056);
		PrintStream ps = new PrintStream(ba);
		e.printStackTrace(ps);
		vmsg.setValue("ExceptionTrace", ba.toString());
		sendToLogger(vmsg);
	}

	/**
	 * Set the log mask for the current thread.
	 * 
	 * @param mask
	 *            the log level mask.
	 */
	public static void setThreadLogMask(int mask) {
		// Store the current thread name and mask that relates to it.
		m_threadNameMasks.put(Thread.currentThread().getName(), new Integer(
				mask));
	}

	/**
	 * Log with a mask.
	 * 
	 * @param component
	 *            the string name of the source to log.
	 * @param mask
	 *            the log level mask
	 * @param str
	 *            the string to put in the log.
	 */
	public static void logThreadMask(String component, int mask, String str) {
		/*
		 * Check to see if the thread is set for logging.
		 */
		if (false == logNeededMask(mask))
			return;

		RouterMessage vmsg = new RouterMessage();

		vmsg.setValue("Process", m_processName);
		vmsg.setValue("Source", component);
		vmsg.setValue("Mask", new Integer(mask));
		vmsg.setValue("LogString", str);
		Date d = new Date();
		vmsg.setValue("Time", m_datetimeformat.format(d));
		vmsg.setValue("ThreadName", Thread.currentThread().getName());
		sendToLogger(vmsg);
	}

	/**
	 * Log with a mask.
	 * 
	 * @param component
	 *            the string name of the source to log.
	 * @param mask
	 *            the log level mask
	 * @param str
	 *            the string to put in the log.
	 * @param e
	 *            the exception to include in the log.
	 */
	public static void logThreadMask(String component, int mask, String str,
			Exception e) {
		/*
		 * Check to see if the thread is set for logging.
		 */
		if (false == logNeededMask(mask))
			return;

		RouterMessage vmsg = new RouterMessage();
		vmsg.setValue("Process", m_processName);
		vmsg.setValue("Source", component);
		vmsg.setValue("Mask", new Integer(mask));
		vmsg.setValue("LogString", str);
		Date d = new Date();
		vmsg.setValue("Time", m_datetimeformat.format(d));
		vmsg.setValue("ThreadName", Thread.currentThread().getName());
		ByteArrayOutputStream ba = new ByteArrayOutputStream(2056);
		PrintStream ps = new PrintStream(ba);
		e.printStackTrace(ps);
		vmsg.setValue("ExceptionTrace", ba.toString());
		sendToLogger(vmsg);
	}

	/**
	 * Log a byte array with a mask.
	 * 
	 * @param component
	 *            the string name of the source to log.
	 * @param mask
	 *            the log level mask
	 * @param b
	 *            the byte array to put in the log.
	 */
	public static void logThreadMask(String component, int mask, byte[] b) {
		/*
		 * Check to see if the thread is set for logging.
		 */
		if (false == logNeededMask(mask))
			return;

		RouterMessage vmsg = new RouterMessage();

		vmsg.setValue("Process", m_processName);
		vmsg.setValue("Source", component);
		vmsg.setValue("Mask", new Integer(mask));
		vmsg.setValue("LogBinary", b);
		Date d = new Date();
		vmsg.setValue("Time", m_datetimeformat.format(d));
		vmsg.setValue("ThreadName", Thread.currentThread().getName());
		sendToLogger(vmsg);
	}

	/**
	 * Log with a mask.
	 * 
	 * @param component
	 *            the string name of the source to log.
	 * @param mask
	 *            the log level mask
	 * @param b
	 *            the byte array to post as the log message.
	 * @param e
	 *            the exception to log.
	 */
	public static void logThreadMask(String component, int mask, byte[] b,
			Exception e) {
		/*
		 * Check to see if the thread is set for logging.
		 */
		if (false == logNeededMask(mask))
			return;

		RouterMessage vmsg = new RouterMessage();

		vmsg.setValue("Process", m_processName);
		vmsg.setValue("Source", component);
		vmsg.setValue("Mask", new Integer(mask));
		vmsg.setValue("LogBinary", b);
		Date d = new Date();
		vmsg.setValue("Time", m_datetimeformat.format(d));
		vmsg.setValue("ThreadName", Thread.currentThread().getName());
		ByteArrayOutputStream ba = new ByteArrayOutputStream(2056);
		PrintStream ps = new PrintStream(ba);
		e.printStackTrace(ps);
		vmsg.setValue("ExceptionTrace", ba.toString());
		sendToLogger(vmsg);
	}

	/**
	 * setLogLevel - Set the level of logging for the process.
	 * 
	 * @param loglevel
	 *            the process log level.
	 */
	public void setLogLevel(int loglevel) {
		m_processLogLevel = loglevel;
	}

	/**
	 * logNeeded - Returns true if logging is turned on for the component and
	 * the severity level wanted.
	 * 
	 * @param componentname
	 *            the name of the component to log
	 * @param severity
	 *            the severity level for which to check the log level.
	 * @return true if we should log this entry.
	 */
	public static boolean logNeeded(String componentname, int severity) {

		boolean logNeeded = true;
		int componentLogLevel;

		// Use the component level if set, otherwise the process level.
		Integer component = (Integer) m_componentLevels.get(componentname);
		if (null != component) {
			componentLogLevel = component.intValue();
		} else {
			componentLogLevel = m_processLogLevel;
		}

		// Log if the severity reaches the level.
		if (severity >= componentLogLevel) {
			logNeeded = true;
		} else {
			logNeeded = false;
		}

		return logNeeded;
	}

	/**
	 * Return true if logging is turned on for this thread and at the level for
	 * this thread.
	 * 
	 * @return true if logging at this level is needed for this thread.
	 */
	public static boolean logNeededMask(int mask) {
		boolean logNeeded;
		int tempmask;

		/*
		 * if -1 (ALL mask passed in), then just set to -1. This way, -1 set by
		 * process will fall through.
		 */
		if (0xFFFFFFFF == mask) {
			tempmask = 0xFFFFFFFF;
		} else {
			Integer testint = (Integer) m_threadNameMasks.get(Thread
					.currentThread().getName());

			// A thread with no mask set gets -1, so any non-zero mask is logged.
			if (null == testint) {
				tempmask = -1;
			} else {
				tempmask = testint.intValue();
			}
		}

		// Bitwise test - returns 0 if mask bit is not set for thread.

		if ((mask & tempmask) != 0) {
			logNeeded = true;
		} else {
			logNeeded = false;
		}

		return logNeeded;
	}

	/**
	 * setProcessName - Sets the name of the process being logged.
	 */
	public static void setProcessName(String pname) {
		m_processName = pname;
	}

	public static String FormatBinaryData(byte[] b) {
		// Convert the byte array to a printable string.
		StringBuffer m_sb = new StringBuffer();

		// Each byte is mapped through Ascii.ReplaceNonPrintableChar so the result is printable
		// text.
		for (int i = 0; i < b.length; i++) {
			/*
			 * Replace the non-printable ASCII characters.
			 */
			m_sb.append(Ascii.ReplaceNonPrintableChar((byte) b[i]));
		}

		return m_sb.toString();
	}

	private boolean startup() {
		boolean success = true;
		// Only the first VFLog instance starts the listener thread; later instances return at
		// once.
		if (true == m_bKeepRunning)
			return success;

		try {
			m_bKeepRunning = true;
			// This is the only place the thread is started, and the latch wait makes the caller
			// block until run() begins.
			start();
			// If interrupted here, m_bKeepRunning stays true, so later calls will not try to start
			// again.
			m_StartupLatch.acquire();
		} catch (InterruptedException ex) {
			success = false;
		}

		return success;
	}

	private boolean shutdown() {
		boolean success = true;

		if (false == m_bKeepRunning)
			return success;

		try {
			m_bKeepRunning = false;
			// Blocks until run() leaves its loop, which can take up to the 5-second poll timeout.
			m_ShutdownLatch.acquire();
		} catch (Exception ex) {
			success = false;
		}

		return success;
	}

	public void run() {
		// Renaming also makes this thread's own logs use the "VFLog" mask entry.
		Thread.currentThread().setName("VFLog");

		m_StartupLatch.release();
		while (true == m_bKeepRunning) {
			try {
				RouterMessage vmsg = (RouterMessage) m_logServerQueue
						.poll(5000);
				/*
				 * If the message is null then the poll has timed out and it is 
				 * OK 
				 * go around the loop again or shutdown is being called.
				 */
				if (null == vmsg)
					continue;

				/*
				 * A RouterMessage may or may not have a Process (i.e. PROCESS)
				 * property. If it does we can use it to filter the messages we
				 * handle. If the Process property doesn't exist just discard
				 * the message.
				 */
				Integer process = (Integer) vmsg.getValue("Process");
				if (null == process)
					continue;

				// Determine what kind of message we have and dispatch the
				// message to the appropriate handler.
				switch (process.intValue()) {
				// Process 9001 carries updated log levels from the log server.
				case 9001: // log parameter update
					updateParameters(vmsg);
					break;

				default:
					/* Ignore other process messages */
					break;
				}
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}

		m_ShutdownLatch.release();
	}

	/**
	 * Update the control parameters with the set message received from the
	 * Logger service.
	 * 
	 * @param vmsg
	 *            The set message received from the Logger service.
	 */
	static void updateParameters(RouterMessage vmsg) {
		// The process-specific level is used first; otherwise PROCLL.Default is required.
		Integer processLLevel = (Integer) vmsg.getValue("PROCLL."
				+ m_processName);
		if (null != processLLevel) {
			m_processLogLevel = processLLevel.intValue();
		} else {
			processLLevel = (Integer) vmsg.getValue("PROCLL.Default");
			m_processLogLevel = processLLevel.intValue();
		}

		/* Populate the component hashtable */
		m_componentLevels.clear();

		// COMPONENTS is a space-separated list of names, each with its level under "COMPLL." plus
		// the name.
		String components = (String) vmsg.getValue("COMPONENTS");
		if (null != components) {
			StringTokenizer st = new StringTokenizer(components, " ");

			while (st.hasMoreTokens()) {
				String component = st.nextToken();
				Integer componentLevel = (Integer) vmsg.getValue("COMPLL."
						+ component);
				// Hashtable rejects null values, so every listed component needs a matching COMPLL
				// entry.
				m_componentLevels.put(component, componentLevel);
			}
		}

	}

	/**
	 * Unlike closeLog, this clears the connection state whether or not the server shutdown
	 * succeeds.
	 */
	public static void CloseLogServer() {

		VFLogServer server = VFLogServer.getInstance();
		if (server != null) {
			server.ShutDownServer();
		}

		m_logserverSocket = null;

		m_bIsServerRunning = false;

		if (m_sr != null) {
			m_sr.shutdown();
		}

		m_sr = null;
		m_dataoutStream = null;

	}

	/**
	 * Method to filter the string to be logged.
	 * 
	 * @param str
	 *            The string to be filtered.
	 * @return The resultant string.
	 */
	public static String logFilter(String str) {
		// To figure out if this string contains keywords
		// if the result satisfies one of the following, we'll return a string
		// and not the actual output
		int function = 0;

		// Each check uses "> 0", so a keyword at position 0 does not count; the first match in
		// this order wins, so "Z6" beats the later keywords.
		if (str.indexOf("Z6") > 0) {
			function = PinRequest;
		} else if (str.indexOf("81.") > 0) {
			function = MSRResp;
		} else if (str.indexOf("71.") > 0 || str.indexOf("73.") > 0
				|| str.indexOf("710") > 0) {
			function = PinResp;
		} else if (str.indexOf("XEVT") > 0) {
			function = XEVTResp;
		} else if (str.indexOf("XNFCGETDATA") > 0) {
			function = XNFCGETDATA;
		} else if (str.indexOf("XGCD") > 0) {

			function = XGCD;
		}

		// Matched messages are replaced by a fixed label, so their contents never reach the log.
		switch (function) {
		// MSR response
		case MSRResp:
			str = "MSR Response ";
			break;

		// PIN Request
		case PinRequest:
			str = "Pin Request";
			break;

		// PIN Response
		case PinResp:
			str = "Pin Response";
			break;

		// NFC response
		case XNFCGETDATA:
			str = "NFC Response";
			break;

		case XEVTResp:
			str = "XEVT Response";
			break;
		case XGCD:
			str = "XGCD Request/Response";
			break;

		// Signature response: keep only the start of the signature data
		case SigResp:
			try {
				int index = str.indexOf("S02");
				// For a string where "S02" starts at 4, the first 13 bytes are kept, that is the
				// marker and the six characters after it.
				if (str.length() > index + 9) {
					byte[] bytes = new byte[index + 9];
					System.arraycopy(str.getBytes(), 0, bytes, 0, index + 9);
					str = new String(bytes);
				} else {
					byte[] bytes = new byte[str.length()];
					System.arraycopy(str.getBytes(), 0, bytes, 0, str
							.length());
					str = new String(bytes);
				}
			} catch (Exception e) {
				// Any failure while cutting the signature data logs only a fixed label.
				str = "S02 Response";
			}

			break;

		default:
			// log the string unchanged
			break;
		}

		return str;
	}
}
