/*
 * Filters log calls from across the process by level or bit mask and stamps each entry with
 * process name, source, level, local time and thread name. It masks or replaces payloads that look
 * like card or PIN traffic, then appends the entry to one text file through LogUtils. The static
 * state is filled by a constructor, which runs startup() and loadConfig(). Until an instance has
 * been built, m_bKeepRunning is false and sendToLogger drops every entry. Once the byte count kept
 * by LogUtils reaches the size limit, writetofile calls saveLog, which shifts numbered old files
 * and reopens the log under the same name.
 */
package com.solralio.eventlog;

import EDU.oswego.cs.dl.util.concurrent.Latch;

import com.solralio.router.MessageComposer;
import com.solralio.router.RouterMessage;
import com.solralio.router.RouterMessageComposer;
import com.solralio.router.RouterMessageProtocol;
import com.solralio.router.SocketListener;
import com.solralio.router.SocketReader;
import com.solralio.util.Ascii;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URL;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Static logging facility: all state is static, so every instance shares one log file, one set of
 * levels and one running flag. Constructing an instance opens the log, and finalization of the last
 * instance closes it.
 */
public class VFLog extends Thread
{
	private static Socket m_logserverSocket = null;
	private static VFLogServer m_logServer = null;
	private static DataOutputStream m_dataoutStream;
	private static SocketReader m_sr = null;
	// Default logging level (detail) to log.
	private static int m_processLogLevel = 4;
	/**
	 * The pattern gives a 17-character stamp with no separators: a four-digit year, then two
	 * digits each for month, day, hour, minute and second, then three for milliseconds. format is
	 * overridden as synchronized because SimpleDateFormat keeps mutable state and every log method
	 * calls it from its caller's thread without other locking.
	 */
	private static SimpleDateFormat m_datetimeformat = new SimpleDateFormat("yyyyMMddHHmmssSSS")
	{
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos)
		{
			return super.format(date, toAppendTo, pos);
		}
	};
	/**
	 * Holds the JVM default zone, and the static block gives the formatter a calendar in it, so
	 * stamps are in local time.
	 */
	private static TimeZone	m_timeZoneGMT =  TimeZone.getDefault();
	private static MessageComposer	m_messageComposer = new RouterMessageComposer();
	private static RouterMessageProtocol	m_routerMessageProtocol = new RouterMessageProtocol();
	private static String m_processName = "";
	// Hashtables that hold component info
	private static Hashtable m_threadNameMasks = new Hashtable();
	/**
	 * Maps component name to an Integer minimum level; only updateParameters fills it, and
	 * logNeeded lets an entry here override m_processLogLevel.
	 */
	private static Hashtable m_componentLevels  = new Hashtable();
	private static Latch m_StartupLatch = new Latch();
	private static Latch m_ShutdownLatch = new Latch();
	/**
	 * startup sets this flag and shutdown clears it; sendToLogger writes nothing while it is
	 * false.
	 */
	private static boolean m_bKeepRunning = false;
	/**
	 * Counts live instances under the class lock so that only the last finalized one shuts the log
	 * down.
	 */
	private static int m_nInstanceCount = 0;

	/**
	 * logFilter stores one of these codes in logevent to pick its replacement text; the values are
	 * only distinct labels, and 0 means no pattern matched.
	 */
	private final static int MSRResp        		= 1;
	private final static int PinRequest     		= 2;
	private final static int PinResp        		= 3;
	private final static int SigResp        		= 4;
	private final static int XEVTResp       		= 5;
	private final static int XNFCGETDATA    		= 6;
	private final static int XGCD	  				= 7;
	private final static int MSRResp_83     		= 8;
	private final static int XPAYPAL        		= 9;
	private final static int XGETVAR	    		= 10;
	private final static int MSRTRACK2      		= 11;
	private final static int S20       				= 12;
	private final static int S16					= 13;
	private final static int C31					= 14;

	/**
	 * Set by loadConfig; saveLog derives the rotated file names from it and reopens the writer on
	 * it.
	 */
	private static String m_logFileName;
	static int      loggerPort 				= 9898;
    static int      m_processLogPort 		= 5678;
    static String   m_processLogIP 			= "127.0.0.1";
    static boolean 	PC_SOCKETLISTENER 		= false;
	
    /**
     * writetofile assigns 2000000 to this on every call before comparing, so the rollover
     * threshold there is that figure whatever loadConfig read.
     */
    static long  		 m_nLogMaxSize;
	static int           m_nMaxLogFileCount;
	private static File  		 m_logFile        = null;
    private static FileWriter 	 m_fileWriter     = null;
    /**
     * Starts true; loadConfig clears it when the property Logging is "0" or when reading the
     * configuration throws IOException.
     */
    static boolean       m_bLogging       = true;
    /**
     * Keeps the last "Written: " entry that was neither an ACK nor an <STX>85 frame; logFilter
     * checks it to tell whether an incoming text answers an S20 or S16 command.
     */
    private static String prevSentMessage = "";
    /**
     * Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
     * case.
     */
    private static final boolean DEBUG;

	private SocketListener 	m_socketListener = null;
	private Latch m_VFLogServerStartupLatch = null; 

	static
	{
		GregorianCalendar	gmtCal = new GregorianCalendar(m_timeZoneGMT);
		m_datetimeformat.setCalendar(gmtCal);
		DEBUG = Boolean.getBoolean("com.solralio.eventlog.VFLog.DEBUG");
	}

	/**
	 * Every construction overwrites the process name, so a name given earlier through
	 * setProcessName is lost; startup does nothing after the first successful call because the
	 * running flag is already set.
	 */
	public VFLog() {
		m_processName = "VFJavaPOS";
		synchronized (VFLog.class)
		{
			m_nInstanceCount++;
		}
        startup();
	}

	/**
	 * The count is decremented under the class lock, so only the instance that brings it to zero
	 * calls shutdown; when that happens depends on the garbage collector.
	 */
	protected void finalize() throws Throwable
	{
		synchronized (VFLog.class)
		{
			if (--m_nInstanceCount > 0)
			{
				return;
			}
		}
		shutdown();
	}
	
	
	/*
	 * Writes the log message to the log file while the log is running and
	 * logging is enabled.
	 * @return boolean - always false.
	 */
	private static synchronized boolean sendToLogger(RouterMessage lm)
	{
		// As a static synchronized method it holds the class lock, so writes, size checks and
		// rollovers from different threads run one at a time.
		boolean	bReturn = false;

		try
	    {
                // Both flags must hold: entries logged before startup, after shutdown or with
                // logging disabled are dropped without notice.
                if(m_bKeepRunning && m_bLogging)
                    writetofile(lm);
	    }
	    catch(NullPointerException npe)
	    {
	    	npe.printStackTrace();
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }

		return(bReturn);
	}
        
    public static void closeLog()
    {
        // Nulling the field after close makes a second call do nothing.
        try
        {
            if(null != m_fileWriter)
            {
                m_fileWriter.close();
                m_fileWriter = null;
            }
        }
        catch (IOException ie)
        {
            ie.printStackTrace();
        }
    }        

	/**
	 * An instance method that changes the static default for every caller; levels in
	 * m_componentLevels still take precedence for their components.
	 */
	public void setLogLevel(int nLevel)
	{
		m_processLogLevel = nLevel;
	}
	
	private static void debug(Object obj)
	{
		System.out.println("VFLog::" + obj);
	}

    public static void log(String compName, int level, String logString)
    {
        // logNeeded runs first so the message is not built below the threshold; with the default
        // of 4, a call at level 3 for a component without its own level is dropped here.
        if (logNeeded(compName, level) && m_bLogging)
        {
            RouterMessage lm = new RouterMessage();
            // The text passes through logFilter, so a string that matches one of its patterns is
            // stored as the fixed replacement; a null logString throws NullPointerException here,
            // outside sendToLogger's catch.
            String filteredLog = logFilter(logString);
            lm.setValue("Process", m_processName);
            lm.setValue("Source", compName);
            lm.setValue("Level", new Integer(level));
            lm.setValue("LogString", filteredLog);
            Date date = new Date();
            // The stamp records when the message was built, which can differ from when the
            // serialized write runs.
            lm.setValue("Time", m_datetimeformat.format(date));
            lm.setValue("ThreadName", Thread.currentThread().getName());
            sendToLogger(lm);
        }
    }

    public static void log(String compName, int level, String logString,
            Exception e)
    {
        if (logNeeded(compName, level))
        {
            RouterMessage lm = new RouterMessage();
            String filteredLog = logFilter(logString);
            lm.setValue("Process", m_processName);
            lm.setValue("Source", compName);
            lm.setValue("Level", new Integer(level));
            lm.setValue("LogString", filteredLog);
            Date date = new Date();
            lm.setValue("Time", m_datetimeformat.format(date));
            lm.setValue("ThreadName", Thread.currentThread().getName());
            // The stack trace is printed into an in-memory buffer that grows past its initial size
            // as needed, and is stored as text under ExceptionTrace.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(2056);
            PrintStream ps = new PrintStream(baos);
            e.printStackTrace(ps);
            lm.setValue("ExceptionTrace", baos.toString());
            sendToLogger(lm);
        }
    }

    /**
     * Log data
     */
    public static void log(String compName, int level, String logString,
            byte[] binaryData)
    {
        if (logNeeded(compName, level))
        {
            // Save Action Parameter for filtering.
            String strLocLog = logString + FormatBinaryData(binaryData);
            // FormatBinaryData turns each byte into printable text through
            // Ascii.ReplaceNonPrintableChar; fullLog keeps the unfiltered text for the S20 and S16
            // checks below.
            String fullLog = strLocLog;
            // prevSentMessage is updated before logFilter runs, so the S20/S16 branches in
            // logFilter already see this command when filtering its own text.
            if (logString.indexOf("Written: ") == 0)
            {
                if ((strLocLog.indexOf("Written: <ACK>") < 0)
                		&& (strLocLog.indexOf("<STX>85") < 0))
                {
                    prevSentMessage = strLocLog;
                }
            }
            RouterMessage lm = new RouterMessage();
            String filteredLog = logFilter(strLocLog);
            lm.setValue("Process", m_processName);
            lm.setValue("Source", compName);
            lm.setValue("Level", new Integer(level));

            // When the unfiltered text is itself an S20 or S16 write, a fixed label replaces
            // whatever logFilter produced.
            if (fullLog.indexOf("Written: <STX>S20") == 0)
            {
                filteredLog = "Secure Write : S20";
            }
            if (fullLog.indexOf("Written: <STX>S16") == 0)
			{
                filteredLog = "Secure Write : S16";
			}
            lm.setValue("LogString", filteredLog);
            Date date = new Date();
            lm.setValue("Time", m_datetimeformat.format(date));
            lm.setValue("ThreadName", Thread.currentThread().getName());
            sendToLogger(lm);
        }
    }

	/**
	 * Log data
	 */
	public static void log(String compName, int level, byte[] binaryData)
	{
		if (logNeeded(compName, level))
		{
			// The bytes are decoded with the platform charset, filtered and encoded again, so the
			// stored LogBinary can differ in length from the input; a null array throws
			// NullPointerException.
			String message = logFilter(new String(binaryData));
			byte[] binaryData2 = message.getBytes();
						
			RouterMessage lm = new RouterMessage();
			
			lm.setValue("Process", m_processName);
			lm.setValue("Source", compName);
			lm.setValue("Level", new Integer(level));
			lm.setValue("LogBinary", binaryData2);
            Date date = new java.util.Date();
            lm.setValue("Time", m_datetimeformat.format(date));
            lm.setValue("ThreadName", Thread.currentThread().getName());

			sendToLogger(lm);
		}
	}

    public static void log(String compName, int level, byte[] binaryData,
            Exception e)
    {
        if (logNeeded(compName, level))
        {
            // Same as the binary overload above, with the exception trace added under
            // ExceptionTrace.
            String message = logFilter(new String(binaryData));
            byte[] binaryData2 = message.getBytes();

            RouterMessage lm = new RouterMessage();
            lm.setValue("Process", m_processName);
            lm.setValue("Source", compName);
            lm.setValue("Level", new Integer(level));
            lm.setValue("LogBinary", binaryData2);
            Date date = new java.util.Date();
            lm.setValue("Time", m_datetimeformat.format(date));
            ByteArrayOutputStream baos = new ByteArrayOutputStream(2056);
            PrintStream ps = new PrintStream(baos);
            e.printStackTrace(ps);
            lm.setValue("ExceptionTrace", baos.toString());
            lm.setValue("ThreadName", Thread.currentThread().getName());

            sendToLogger(lm);
        }
    }

	/**
	 * Log data
	 */
	public static void logThread(String compName, int level, String logString)
	{
		// Unlike log, these logThread overloads store their text or bytes without passing them
		// through logFilter.
		if (logNeeded(compName, level))
		{
			RouterMessage lm = new RouterMessage();
			lm.setValue("Process", m_processName);
			lm.setValue("Source", compName);
			lm.setValue("Level", new Integer(level));
			lm.setValue("LogString", logString);
            Date date = new java.util.Date();
            lm.setValue("Time", m_datetimeformat.format(date));
            lm.setValue("ThreadName", Thread.currentThread().getName());
            sendToLogger(lm);
		}
	}

    public static void logThread(String compName, int level, String logString,
            Exception e)
    {
        if (logNeeded(compName, level))
        {
            RouterMessage lm = new RouterMessage();
            lm.setValue("Process", m_processName);
            lm.setValue("Source", compName);
            lm.setValue("Level", new Integer(level));
            lm.setValue("LogString", logString);
            Date date = new java.util.Date();
            lm.setValue("Time", m_datetimeformat.format(date));
            lm.setValue("ThreadName", Thread.currentThread().getName());
            ByteArrayOutputStream baos = new ByteArrayOutputStream(2056);
            PrintStream ps = new PrintStream(baos);
            e.printStackTrace(ps);
            lm.setValue("ExceptionTrace", baos.toString());
            sendToLogger(lm);
        }
    }

	/**
	 * Log data
	 */
	public static void logThread(String compName, int level, byte[] binaryData)
	{
		// The bytes go into LogBinary as given, without logFilter or replacement of non-printable
		// bytes.
		if (logNeeded(compName, level))
		{
			RouterMessage lm = new RouterMessage();
			
			lm.setValue("Process", m_processName);
			lm.setValue("Source", compName);
			lm.setValue("Level", new Integer(level));
			lm.setValue("LogBinary", binaryData);
            Date date = new java.util.Date();
            lm.setValue("Time", m_datetimeformat.format(date));
            lm.setValue("ThreadName", Thread.currentThread().getName());

			sendToLogger(lm);
		}
	}

    public static void logThread(String compName, int level, byte[] binaryData,
            Exception e)
    {
        if (logNeeded(compName, level))
        {
            RouterMessage lm = new RouterMessage();
            lm.setValue("Process", m_processName);
            lm.setValue("Source", compName);
            lm.setValue("Level", new Integer(level));
            lm.setValue("LogBinary", binaryData);
            Date date = new java.util.Date();
            lm.setValue("Time", m_datetimeformat.format(date));
            lm.setValue("ThreadName", Thread.currentThread().getName());
            ByteArrayOutputStream baos = new ByteArrayOutputStream(2056);
            PrintStream ps = new PrintStream(baos);
            e.printStackTrace(ps);
            lm.setValue("ExceptionTrace", baos.toString());
            sendToLogger(lm);
        }
    }

	/* Some methods to associate a logging level with a Thread instead
	 * of a Component. 
	 */

	public static void setThreadLogMask(int nMask)
	{
		// The entry is keyed by thread name, so it replaces any earlier mask for that name and
		// stays in the table after the thread ends.
		Thread	thread = Thread.currentThread();

		m_threadNameMasks.put(thread.getName(), new Integer(nMask));
	}

	public static void logThreadMask(String strSource, int nMask, String strString)
	{
		// These entries are gated by logNeededMask rather than by level, and they carry a Mask
		// field instead of Level.
		if (logNeededMask(nMask))
		{
			RouterMessage lm = new RouterMessage();
			lm.setValue("Process", m_processName);
			lm.setValue("Source", strSource);
			lm.setValue("Mask", new Integer(nMask));
			lm.setValue("LogString", strString);
            Date date = new java.util.Date();
            lm.setValue("Time", m_datetimeformat.format(date));
            lm.setValue("ThreadName", Thread.currentThread().getName());
            sendToLogger(lm);
		}
	}

	public static void logThreadMask(String strSource, int nMask, String strString, Exception e)
	{
		if (logNeededMask(nMask))
		{
			RouterMessage lm = new RouterMessage();
			lm.setValue("Process", m_processName);
			lm.setValue("Source", strSource);
			lm.setValue("Mask", new Integer(nMask));
			lm.setValue("LogString", strString);
            Date date = new java.util.Date();
            lm.setValue("Time", m_datetimeformat.format(date));
            lm.setValue("ThreadName", Thread.currentThread().getName());
            ByteArrayOutputStream baos = new ByteArrayOutputStream(2056);
            PrintStream ps = new PrintStream(baos);
            e.printStackTrace(ps);
            lm.setValue("ExceptionTrace", baos.toString());
            sendToLogger(lm);
		}
	}

	public static void logThreadMask(String strSource, int nMask, byte[] binaryData)
	{
		if (logNeededMask(nMask))
		{
			RouterMessage lm = new RouterMessage();
			
			lm.setValue("Process", m_processName);
			lm.setValue("Source", strSource);
			lm.setValue("Mask", new Integer(nMask));
			lm.setValue("LogBinary", binaryData);
            Date date = new java.util.Date();
            lm.setValue("Time", m_datetimeformat.format(date));
            lm.setValue("ThreadName", Thread.currentThread().getName());

			sendToLogger(lm);
		}
	}

	public static void logThreadMask(String strSource, int nMask, byte[] binaryData, Exception e)
	{
		if (logNeededMask(nMask))
		{
			RouterMessage lm = new RouterMessage();
			lm.setValue("Process", m_processName);
			lm.setValue("Source", strSource);
			lm.setValue("Mask", new Integer(nMask));
			lm.setValue("LogBinary", binaryData);
            Date date = new java.util.Date();
            lm.setValue("Time", m_datetimeformat.format(date));
            lm.setValue("ThreadName", Thread.currentThread().getName());
            ByteArrayOutputStream baos = new ByteArrayOutputStream(2056);
            PrintStream ps = new PrintStream(baos);
            e.printStackTrace(ps);
            lm.setValue("ExceptionTrace", baos.toString());
            sendToLogger(lm);
		}
	}

	public static boolean logNeeded(String componentname, int level)
	{
		// A level stored for the component replaces the process default. For example, with a
		// default of 4 and component X mapped to 6, log("X", 5, ...) is dropped while log("Y", 5,
		// ...) is written because 5 >= 4.
		boolean	bReturn = false;

		Object obj = m_componentLevels.get(componentname);

		int 	logLevel = m_processLogLevel;
		if (null != obj)
		{
			logLevel = ((Integer)obj).intValue();
		}
		
		if (level >= logLevel)
		{
			bReturn = true;
		}
		return(bReturn);
	}

	
	public static boolean logNeededMask(int nMask)
	{
		// An entry passes when nMask shares at least one bit with the thread's mask. With a thread
		// mask of 0x0C, nMask 0x04 gives 0x04 and is logged, while 0x01 gives 0 and is dropped; a
		// thread without an entry keeps all bits, and nMask 0 never passes.
		boolean	bReturn = false;

		// -1 is the same as 0xFFFFFFFF That is, 32 bits of 1's.
		int nThreadsMask = -1;// all bits on
        
        // An nMask of -1 skips the table lookup and always passes, because it has every bit set.
        if (-1 != nMask)
        {
            Object	obj = m_threadNameMasks.get(Thread.currentThread().getName());
            if (null != obj)
            {
                nThreadsMask = ((Integer)obj).intValue();
            }
        }

		if ((nMask & nThreadsMask) != 0)
		{
			bReturn = true;
		}
		return(bReturn);
	}

	public static void setProcessName(String processName)
	{
		// The constructor overwrites this, so a name meant to stick must be set after an instance
		// exists.
		m_processName = processName;
	}

	private static String FormatBinaryData(byte barray[])
	{
		// One text piece is appended per byte; a null array throws NullPointerException.
		StringBuffer	sb = new StringBuffer();
		
		for (int i = 0; i < barray.length; i++)
		{
			sb.append(Ascii.ReplaceNonPrintableChar(barray[i]));
		}

		return(sb.toString());
	}

	private boolean startup()
	{
	    // The running flag is set before loadConfig, so the log counts as open even when the
	    // configuration fails to load; further calls return at once.
	    boolean bRet = true;

        if (true == m_bKeepRunning)
        {
            System.out.println("Log already opened for writing. So just return.");
            return bRet;
        }
        
        m_bKeepRunning = true;
        
	    loadConfig();
            
        if (m_bLogging)
        {
            try
            {
                // Opened in append mode; when a LogFile entry is configured, loadConfig has
                // already moved any earlier file aside and created an empty one.
                m_fileWriter = new FileWriter(m_logFileName, true);
                // m_logFile is assigned only after the writer opens, and its being non-null is
                // what turns on the rollover check in writetofile.
                m_logFile = new File(m_logFileName);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            System.out.println("Logging is disabled so not creating log file");
        }

	    return bRet;
	}

	private boolean shutdown()
	{
		// Returns at once when the log is not running, so extra finalizations do no harm.
		boolean bRet = true;
        
		if (false == m_bKeepRunning)
		{
			return bRet;
		}

		try
		{
		    // The writer is closed before the running flag is cleared.
		    closeLog(); 
            m_bKeepRunning = false;
		}
		catch (Exception e)
		{
			bRet = false;
		}

		return bRet;
	}

	static void updateParameters(RouterMessage msg)
	{
		// A level stored for this process name wins; otherwise PROCLL.Default is read, and it must
		// exist because the Integer cast and unboxing of null would throw.
		Object	obj = msg.getValue("PROCLL." + m_processName);
		if (null != obj)
		{
			m_processLogLevel = ((Integer)obj).intValue();
		}
		else
		{
			obj = msg.getValue("PROCLL.Default");
			m_processLogLevel = ((Integer)obj).intValue();
		}

		// The table is cleared first so components left out of the new list fall back to the
		// process level.
		m_componentLevels.clear();
		obj = msg.getValue("COMPONENTS");
		if (null != obj)
		{
			StringTokenizer	tok = new StringTokenizer((String)obj, " ");
			while (tok.hasMoreTokens())
			{
				String	name = tok.nextToken();
				obj = msg.getValue("COMPLL." + name);
				// Each listed name needs a COMPLL entry, since Hashtable.put throws
				// NullPointerException on a null value.
				m_componentLevels.put(name, (Integer)obj);
			}
		}
	}

    public static String logFilter(String parameter)
    {
        // The first matching test in the chain decides, so a string holding both "Z6" and "81."
        // gets the PIN request text; unmatched input is returned unchanged.
        String filteredLog = parameter;
        int logevent = 0;
        byte[] baData = null;

        // Most tests use indexOf > 0, so a pattern at the very start of the string does not count;
        // MSRTRACK2 must be at the start, and C31 may be anywhere.
        if (parameter.indexOf("Z6") > 0)
        {
            logevent = PinRequest;
        }
        else if (parameter.indexOf("81.") > 0)
        {
            logevent = MSRResp;
        }
        else if (parameter.indexOf("83.") > 0)
        {
            logevent = MSRResp_83;
        }
        else if (parameter.indexOf("71.") > 0 || parameter.indexOf("73.") > 0
                || parameter.indexOf("710") > 0)
        {
            logevent = PinResp;
        }
        else if (parameter.indexOf("XEVT") > 0)
        {
            logevent = XEVTResp;
        }
        else if (parameter.indexOf("XNFCGETDATA") > 0)
        {
            logevent = XNFCGETDATA;
        }
        else if (parameter.indexOf("XGCD") > 0)
        {
            logevent = XGCD;
        }
        else if (parameter.indexOf("XPAYPAL") > 0)
        {
            logevent = XPAYPAL;
        }
        else if (parameter.indexOf("XGETVAR") > 0)
        {
            logevent = XGETVAR;
        }
        else if (parameter.indexOf("MSRTRACK2") == 0)
        {
            logevent = MSRTRACK2;
        }
        else if (prevSentMessage.indexOf("<STX>S20") > 0
				&& (parameter.indexOf("<STX>00") >= 0 || parameter
						.indexOf("00") >= 0))
		{
			// Taken when the last stored command contained <STX>S20 and this text contains "00"
			// anywhere, because the plain "00" test covers the <STX>00 case as well.
			logevent = S20;
		}
        else if (prevSentMessage.indexOf("<STX>S16") > 0
                && (parameter.indexOf("<STX>00") >= 0 || parameter
                        .indexOf("00") >= 0))
        {
            logevent = S16;
        }
        else if (parameter.indexOf("C31") >= 0)
        {
            logevent = C31;
        }

        // Each case replaces the whole text with a fixed label, except the S02 and card-number
        // cases, which keep part of it.
        switch (logevent)
        {
            case MSRResp :
                filteredLog = "Secure Read: <STX>81.";
                break;
            case MSRResp_83 :
                filteredLog = "Secure Read: <STX>83.";
                break;
            case PinRequest :
                filteredLog = "Written: <STX>Z62";
                break;
            case PinResp :
                filteredLog = "Secure Read: <STX>73.";
                break;
            case SigResp :
                try
                {
                    // The kept prefix runs through "S02" plus 6 more characters. With "S02" at
                    // index 10 in a 30-character string, the first 19 characters are kept; if
                    // "S02" is absent, indexS02 is -1 and the first 8 are kept; any exception
                    // yields "S02 Response".
                    int actiondatalength = 9;
                    
                    int indexS02 = parameter.indexOf("S02");
                    
                    if (parameter.length() > (indexS02 + actiondatalength))
                    {
                        baData = new byte[indexS02 + actiondatalength];
                        System.arraycopy(
                                parameter.getBytes(),
                                0,
                                baData,
                                0,
                                (indexS02 + actiondatalength));
                        filteredLog = new String(baData);
                    }
                    else
                    {
                        baData = new byte[parameter.length()];
                        System.arraycopy(
                                parameter.getBytes(),
                                0,
                                baData,
                                0,
                                parameter.length());
                        filteredLog = new String(baData);
                    }
                }
                catch (Exception e)
                {
                    filteredLog = "S02 Response";
                }
                break;
            case XEVTResp :
                filteredLog = "Secure Read: <STX>XEVT";
                break;
            case XNFCGETDATA :
                filteredLog = "Secure Read: <STX>XNFCGETDATA";
                break;
            case XGCD :
                filteredLog = "XGCD Request/Response";
                break;
            case XPAYPAL :
                filteredLog = "XPAYPAL Request/Response";
                break;
            case XGETVAR :
                filteredLog = "XGETVAR Request/Response Masked";
                break;
            case MSRTRACK2 :
                // Mask the card number, leaving the first six and last four digits.
                String tempLog = parameter.substring(9);
                // substring(9) drops the 9-character "MSRTRACK2" prefix, and only the part before
                // the first '=' is kept. For 1234567890123456 the loop replaces indexes 6 through
                // 11 and gives 123456XXXXXX3456; ten or fewer digits are left unmasked.
                String[] CardNumberSplit = tempLog.split("=");
                char[] arrayLog = CardNumberSplit[0].toCharArray();
                int datalenght = arrayLog.length;
                char tempChar;
                
                for (int i = 0; i < datalenght; i++)
                {
                    if (i > 5 && i < (datalenght - 4))
                    {
                        tempChar = 'X';
                        arrayLog[i] = tempChar;
                    }
                }
                CardNumberSplit[0] = String.valueOf(arrayLog);
                filteredLog = "Card Number is: " + CardNumberSplit[0];
                break;
            case S20 :
                filteredLog = "XPI S20 response";
                break;
            case S16 :
                filteredLog = "XPI S16 response";
                break;     
            case C31 :
                filteredLog = "XPI C31 response";
                break;
        }
        return filteredLog;
    }

    public void setLogIP(String ip)
    {
        // A static field written through an instance reference, so the value is shared by all
        // instances.
        this.m_processLogIP = ip;
    }

    public void setLogPort(int port)
    {
        this.m_processLogPort = port;
    }

    public void setPCSocketListener(boolean _Bool)
    {
        if (_Bool)
        {
            this.PC_SOCKETLISTENER = true;
        }
        else
        {
            this.PC_SOCKETLISTENER = false;
        }
    }

    public static void writetofile(RouterMessage Msg)
    {
        try
        {
            // The message is written first and the size is checked after, so a file can pass the
            // limit by the length of one entry before it rolls over.
            LogUtils.writeLogMessage(m_fileWriter, Msg);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        if (m_logFile != null)
        {
            // Roll the log over once it reaches the maximum size.
            m_nLogMaxSize = 2000000L;
            // The size comes from the counter kept by LogUtils, not from the file itself;
            // loadConfig seeds that counter with the file's length.
            long nCurentLogSize = LogUtils.GetLogSize();
            if (nCurentLogSize >= m_nLogMaxSize)
            {
                // Because the counter is reset before saveLog, it is zero even when the rotation
                // throws.
                LogUtils.ResetLogSize();
                try
                {
                    saveLog();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return;
    }

    private static boolean saveLog() throws IOException
    {
        // The writer is closed before any rename so the current file can be moved on platforms
        // that refuse to rename open files.
        boolean	bRetVal = true;
        int nPos = 0;

        m_fileWriter.close();
        String	strLog = m_logFileName;
        // The base keeps the text before the first '.' and adds "old", so "log.txt" gives
        // "logold", and rotated files are named logold1.txt up to logold9.txt.
        if ((nPos = m_logFileName.indexOf(".")) > 0)
        {
            strLog = m_logFileName.substring(0, nPos) + "old";
        }
        
        String	strLogFileSource;
        String	strLogFileDest;
        File	logFileSource = null;
        File	logFileDest = null;
        String  strLogFileNo = "";
        
        m_nMaxLogFileCount = 9;
        // The loop runs from 8 down to 1 so each file moves into a slot just freed; an existing
        // logold9.txt is deleted when logold8.txt takes its place.
        for (int n = m_nMaxLogFileCount - 1; n > 0; n--)
        {
            strLogFileSource = strLog + (new Integer(n)).toString();
            strLogFileSource += ".txt";
            logFileSource = new File(strLogFileSource);
            if (logFileSource.exists())
            {
                // Destination and source set properly.
                strLogFileDest = strLog + (new Integer(n + 1)).toString();
                strLogFileDest += ".txt";
                logFileDest = new File(strLogFileDest);
                if (logFileDest.exists())
                {
                    logFileDest.delete();
                }
                logFileSource.renameTo(logFileDest);
            }
        }
        strLogFileSource = strLog + (new Integer(1)).toString();
        strLogFileSource += ".txt";
        logFileSource = new File(strLogFileSource);
        
        // The loop has normally moved this file to slot 2 already; deleting it here makes sure the
        // rename below has a free target.
        if (logFileSource.exists())
        {
            // Delete the Source
            logFileSource.delete();
        }
        // The result reports only this rename. The writer is then reopened in append mode on the
        // original name, which gives a fresh file after a successful rename and continues the same
        // file after a failed one.
        bRetVal = m_logFile.renameTo(logFileSource);
        
        // Get a handler to the log file
        m_fileWriter = new FileWriter(m_logFileName, true);

        return bRetVal;
    }

    private boolean loadConfig()
    {
        // The classpath resource is found first and is replaced by a file at the same relative
        // path under the working directory when one exists. If neither exists, a default file is
        // written and the method returns; otherwise the chosen file is read and its settings are
        // applied.
        boolean bRet = true;
        int nPropFile = 1;
        String strResPath = null;

        try
        {

            URL url = getClass().getResource("/com/solralio/config/logserver.properties");
            File file = null;

            // PLEASE READ THE NOTES CAREFULLY BEFORE WRITING ANY CODE IN THIS
            // PIECE OF CODE*/

            // Code written in try catch as to take classes from the CWD first
            // before the config folder is checked.
            try
            {

                // Note : When -jar Classpath.jar is used to run the code then
                // the properties file cant be taken from the CWD if the
                // property file is parkad in the jar file.The control will
                // always point to the manfest.mf file which has the jar name in
                // the Classpath,

                // Property file relative to the current working directory.
                file = new File("com/solralio/config/logserver.properties");

                // Check for property file exsistance
                if (file.exists())
                {
                    System.out.println("PROPERTY FILE EXISTS IN CWD");
                    // From here on the working-directory copy is read instead of the classpath
                    // resource.
                    url = file.toURL();
                }
                else
                {
                    System.out.println("PROPERY FILE DOESNT EXIST IN CWD");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // In case the URL is null.
            if (url == null)
            {

                System.out
                        .println("Missing logserver.properties file!\n"
                                + "File should be present in /com/solralio/config folder.");
                // The default path, log/log.txt under the working directory, is built only when no
                // name is set yet, and its directory is created.
                if (m_logFileName == null)
                {
                    m_logFileName = (new File("log")).getAbsolutePath();
                    (new File(m_logFileName)).mkdirs();
                    m_logFileName += File.separator + "log.txt";
                }
                // Create a default configuration and return
                // Empty props and load defaults.
                Properties props = new Properties();
                // None of these defaults are applied to the fields during this run; they take
                // effect when the written file is read on a later start.
                props.setProperty("ComponentCount", "0");

                // Default log level for both processes is 5.
                props.setProperty("ProcessCount", "2");
                props.setProperty("Process.1.Name", "VFJavaPOS");
                props.setProperty("Process.1.Level", "5");
                props.setProperty("Process.2.Name", "VFJavaPOSAdmin");
                props.setProperty("Process.2.Level", "5");
                props.setProperty("MaxLogSize", "2000000");
                props.setProperty("LogFile", m_logFileName);
                props.setProperty("MaxLogFileCount", "1");
                props.setProperty("Logging", "1");
                props.setProperty("Server.Port", "9898");

                // The default is written to the same relative path checked above, so the next
                // start finds it in the working directory.
                String dir = "./com/solralio/config";
                new File(dir).mkdirs();
                String fileLoc = dir + "/logserver.properties";

                File filenew = new File("./com/solralio/config", "logserver.properties");

                if (!filenew.exists())
                {
                    System.out.println("Creating logserver.properties file in folder " + fileLoc);
                    filenew.createNewFile();
                }
                else
                {
                    System.out.println("Using logserver.properties file from folder " + fileLoc);
                }

                // FileOutputStream truncates an existing file, so an earlier copy there is
                // replaced by these defaults.
                FileOutputStream out = new FileOutputStream(filenew);
                if (out == null)
                {
                    System.out.println("Null FileOutputStream.");
                }
                else
                {
                    props.store(out, getPropFileHeader());
                    out.close();
                }

                System.out.println("returning loadConfig");
                // Returning here leaves the level, size limit, file count and ports at their
                // current values.
                return bRet;
            }
            
            // For a resource inside a jar the URL takes the form jar:file:...x.jar!/path, so
            // getFile keeps the ".jar!" marker that the next line looks for.
            strResPath = url.getFile();
            
            // Check if the property file is present in the jar file.
            int nMark = strResPath.lastIndexOf(".jar!", strResPath.length());

            System.out.println("strResPath = " + strResPath + " nMark = " + nMark);
            // The jar copy is loaded and stored again, so the extracted file gets this class's
            // header and a timestamp line from Properties.store, and its original comments and key
            // order are lost.
            if (nMark > 0)
            {
                // Reached only when the property file is inside a jar file;
                // copy it out to the config folder.
                System.out.println("It's in a JAR, save file in the root path of the JAR file.");

                InputStream is = getClass().getResourceAsStream("/com/solralio/config/logserver.properties");
                Properties props = new Properties();
                props.load(is);
                is.close();

                String dir = "com/solralio/config";
                File dirnew = new File(dir);
                dirnew.mkdirs();
                String fileLoc = dir + "/logserver.properties";
                File filenew = new File(fileLoc);
                if (!filenew.exists())
                {
                    System.out.println("Calling createNewFile() logserver.properties");
                    filenew.createNewFile();
                    System.out.println("logserver.properties created");
                }

                FileOutputStream out = new FileOutputStream(filenew);
                if (out == null)
                {
                    System.out.println("Null FileOutputStream.");
                }
                else
                {
                    props.store(out, getPropFileHeader());
                    out.close();
                }
            }

            // The URL chosen above is read, so the working-directory file wins over the classpath
            // resource when it exists.
            InputStream is = url.openStream();
            if (is == null)
            {
                is = new FileInputStream(new File("com/solralio/config/logserver.properties"));
            }
            Properties props = new Properties();
            props.load(is);
            is.close();

            // Check for loging enabled
            String strLogging = props.getProperty("Logging");
            // Only the exact value "0" turns logging off; a missing key or any other value leaves
            // it on.
            m_bLogging = true;
            if (strLogging == null)
            {
                m_bLogging = true;
            }
            else
            {
                if (strLogging.equals("0"))
                {
                    m_bLogging = false;
                }
            }

            // Dont waste time here for loading other settings.
            if (!m_bLogging)
            {
                // With logging off, the remaining keys are not read, and startup then skips
                // opening the writer.
                return false;
            }

            m_logFileName = props.getProperty("LogFile");

            // Setting the Log Level as read from the properties file.

            String strLogLevel = props.getProperty("Process.1.Level");

            // Only Process.1.Level sets the level, whatever m_processName is; a non-numeric value
            // throws NumberFormatException, and the generic catch below then skips the remaining
            // settings.
            if (strLogLevel != null && strLogLevel.length() != 0)
            {
                m_processLogLevel = Integer.parseInt(strLogLevel);
            }

            if (m_logFileName == null)
            {
                m_logFileName = (new File("log")).getAbsolutePath();
                (new File(m_logFileName)).mkdirs();
                m_logFileName += File.separator + "log.txt";
            }
            else
            {
                // The name is split at its last separator. "logs/app.txt" with '/' as the
                // separator gives the directory "logs", which is created, and the file "app.txt";
                // a name without a separator uses the directory ".".
                String strDir = m_logFileName;
                int nPos = m_logFileName.lastIndexOf(File.separator, m_logFileName.length());
                if (nPos > 0)
                {
                    strDir = m_logFileName.substring(0, nPos);
                    (new File(strDir)).mkdirs();
                }
                String strFile = "log.txt";
                if (nPos < 0)
                {
                    strDir = ".";
                    strFile = m_logFileName;
                }
                else
                {
                    strFile = m_logFileName.substring(nPos + 1);
                }
                File logFile = new File(strDir, strFile);

                // If the log file exists, then rename it and create a new log file.
                if (logFile.exists())
                {
                    // An existing log is moved to Logsafe.txt in the same directory, replacing any
                    // earlier one, so only one previous file is kept this way.
                    File logFilesafe = new File(strDir, "Logsafe.txt");
                    try
                    {
                        if (logFilesafe.exists())
                        {
                            // Delete the Source
                            logFilesafe.delete();
                        }
                        logFile.renameTo(logFilesafe);
                    }
                    catch (Exception e)
                    {
                        System.out.println("Exception occcured while renaming the file.");
                    }
                }

                System.out.println("creating log file ");
                // createNewFile does nothing when the file still exists, for example after a
                // failed rename.
                logFile.createNewFile();

                System.out.println("successfully created log file  " + logFile.getAbsolutePath());
                // Seeding the counter with the real length makes bytes already in the file count
                // toward the rollover limit.
                LogUtils.ResetLogSize();
                LogUtils.SetLogSize(logFile.length());
            }

            String strVal = props.getProperty("MaxLogSize");
            // ProcessCount must be present and numeric; otherwise parseInt throws
            // NumberFormatException, which the generic catch handles by skipping everything below.
            int nCount = Integer.parseInt(props.getProperty("ProcessCount"));
            
            // Modify the process Info.
            StringBuffer strBuffer = new StringBuffer(30);
            strBuffer.append("Process.");
            for (int n = 1; n <= nCount; n++)
            {
                int nLastIndex = 8; // Initial position.
                // Truncating to 8, the length of "Process.", reuses the prefix, so n = 2 builds
                // "Process.2.Name" and then "Process.2.Level"; a non-numeric Level throws
                // NumberFormatException.
                strBuffer.setLength(nLastIndex);
                strBuffer.append(n);
                strBuffer.append(".Name");
                String strName = props.getProperty(strBuffer.toString());

                nLastIndex = 8; // Initial position.
                strBuffer.setLength(nLastIndex);
                strBuffer.append(n);

                strBuffer.append(".Level");
                String strLevel = props.getProperty(strBuffer.toString());
                Integer nLevel = null;
                if (strLevel != null)
                {
                    nLevel = new Integer(strLevel);
                }
                else
                {
                    nLevel = new Integer(4);
                }
            }

            nCount = Integer.parseInt(props.getProperty("ComponentCount"));
            strBuffer.setLength(0);
            strBuffer.append("Component.");
            String strComps = "";
            for (int n = 1; n <= nCount; n++)
            {
                int nLastIndex = 10; // Initial position.
                // Truncating to 10, the length of "Component.", gives "Component.1.Name" for n =
                // 1; a missing Level makes new Integer(null) throw NumberFormatException.
                strBuffer.setLength(nLastIndex);
                strBuffer.append(n);
                strBuffer.append(".Name");
                String strName = props.getProperty(strBuffer.toString());
                strComps += strName + " ";

                nLastIndex = 10; // Initial position.
                strBuffer.setLength(nLastIndex);
                strBuffer.append(n);
                strBuffer.append(".Level");
                String strLevel = props.getProperty(strBuffer.toString());
                Integer nLevel = new Integer(strLevel);
            }
            strVal = props.getProperty("MaxLogSize");
            // MaxLogSize must be present and numeric or a NumberFormatException ends loading here;
            // a zero or negative value becomes 2000000.
            m_nLogMaxSize = (new Long(strVal)).longValue();
            if (m_nLogMaxSize <= 0)
            {
                m_nLogMaxSize = 2000000L; // 2MB.
            }

            // Load the log file count.
            strVal = props.getProperty("MaxLogFileCount");
            try
            {
                // A missing, non-numeric, zero or negative MaxLogFileCount becomes 1.
                m_nMaxLogFileCount = (new Integer(strVal)).intValue();
                if (m_nMaxLogFileCount <= 0)
                {
                    m_nMaxLogFileCount = 1;
                }
            }
            catch (Exception e)
            {
                m_nMaxLogFileCount = 1;
            }

            strVal = props.getProperty("Server.Port");
            try
            {
                if (strVal != null)
                {
                    // A missing Server.Port leaves the current port; a non-numeric one sets 9898.
                    loggerPort = Integer.parseInt(strVal);
                }
            }
            catch (Exception e)
            {
                // Use a default port.
                loggerPort = 9898;
            }

            strVal = props.getProperty("Trace_PC");
            try
            {
                if (strVal != null)
                {
                    // Only the value 1 turns the listener flag on; any other number, a missing key
                    // or a non-numeric value turns it off.
                    if (Integer.parseInt(strVal) == 1)
                    {
                        setPCSocketListener(true);
                    }
                    else
                    {
                        setPCSocketListener(false);
                    }
                }
                else
                {
                    setPCSocketListener(false);
                }
            }
            catch (Exception e)
            {
                // Disable the PC socket listener by default.
                setPCSocketListener(false);
            }

            strVal = props.getProperty("Trace_Port");
            try
            {
                if (strVal != null)
                {
                    // A missing Trace_Port leaves the current value; a non-numeric one sets 5678.
                    setLogPort(Integer.parseInt(strVal));
                }
            }
            catch (Exception e)
            {
                // Use a default port.
                setLogPort(5678);
            }

            strVal = props.getProperty("Trace_IP");
            try
            {
                if (strVal != null)
                {
                    // Trace_IP is stored as given.
                    setLogIP(strVal);
                }
            }
            catch (Exception e)
            {
                // Use the default address.
                setLogIP("127.0.0.1");
            }
        }
        catch (IOException e)
        {
            // An I/O failure turns logging off and returns false, so startup does not open the
            // writer; other exceptions are only printed, return true and leave any later settings
            // unread.
            e.printStackTrace();
            System.out.println("Setting to no logging");
            m_bLogging = false;
            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return bRet;
    }


	public static String getPropFileHeader()
	{
		// Properties.store puts "#" before the first line and keeps the "#" already leading the
		// later lines, so the whole header is written as comments.
		String strCR = "\r\n";
		String strHeader = "";
		strHeader += "Properties loaded by the LogServer at initialization time" + strCR;
		strHeader += "#" + strCR;
		strHeader += "# Format:" + strCR;
		strHeader += "# Each line must be of the form:" + strCR;
		strHeader += "# PropertyName=<PropertyValue>" + strCR;
		strHeader += "# No spaces or tabs in the line." + strCR;
		strHeader += "#" + strCR;
		strHeader += "#" + strCR;
		strHeader += "# The hash(#) character indicates comment till end of line." + strCR;
		return(strHeader);
	}
}
