/*
 * Runs a single-instance log server: startup() starts this thread, whose run() reads
 * logserver.properties into a configuration message, then starts a LogFileWriter thread and a
 * SocketListener on the configured port, and releases a latch the caller waits on. Each accepted
 * socket arrives through addClient, which sends it the configuration message and starts a
 * SocketReader that puts incoming messages on a queue shared with the writer. The writer polls
 * that queue, appends ordinary messages to the log file, rotates the file into numbered backups at
 * the size limit, and answers admin messages that roll the log, change levels, rename the file or
 * stop the server. Callers pair startup() and shutdown(); a static count tracks them, and the call
 * that takes it to zero stops the writer, which then closes the listener, client sockets and file
 * and clears the singleton.
 */
package com.solralio.eventlog;

import EDU.oswego.cs.dl.util.concurrent.Latch;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.router.ListenerConnectionHandler;
import com.solralio.router.Message;
import com.solralio.router.MessageComposer;
import com.solralio.router.RouterMessage;
import com.solralio.router.RouterMessageComposer;
import com.solralio.router.RouterMessageProtocol;
import com.solralio.router.SocketListener;
import com.solralio.router.SocketReader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Properties;
import java.util.TimeZone;

public class VFLogServer extends Thread implements ListenerConnectionHandler
{

	/**
	 * Created lazily by getInstance and set back to null by the writer thread once it has stopped,
	 * so a later getInstance builds a fresh server.
	 */
	private static VFLogServer m_instance = null;

	/**
	 * Number of startup calls not yet matched by shutdown; 0 means the server thread has not been
	 * started, and a failed start sets -1 so the following increment leaves it at 0.
	 */
	private static int m_nConnectionCount = 0;

	/**
	 * Created in run() only when the configuration enables logging; stays null otherwise.
	 */
	private LogFileWriter m_fw = null;

	private String m_logFileName;

	private SocketListener m_socketListener = null;

	/**
	 * Released by run() on each of its exit paths so that startup() does not block forever.
	 */
	private Latch m_VFLogServerStartupLatch = null;

	/**
	 * Overwritten by loadConfig from Server.Port; a value that does not parse falls back to 9898,
	 * and a missing one keeps the current value.
	 */
	static int loggerPort = 9898;

	/**
	 * Filled by loadConfig, sent to each new client, and resent to all clients after a level or
	 * file-name change.
	 */
	RouterMessage m_configurationMessage = new RouterMessage();

	/**
	 * Filled by the SocketReader threads and drained by the LogFileWriter.
	 */
	private LinkedQueue m_queueForLogging = new LinkedQueue();

	/**
	 * Sockets are added per connection and only closed, by removeClients, when the writer stops.
	 */
	private LinkedList m_listOfClients = new LinkedList();

	private MessageComposer m_messageComposer = new RouterMessageComposer();

	/**
	 * Byte size at which the writer rotates the log; loadConfig replaces non-positive values.
	 */
	long m_nLogMaxSize;

	/**
	 * Number of numbered backups saveLog keeps; loadConfig forces it to at least 1.
	 */
	int m_nMaxLogFileCount;


	/**
	 * Set from the Logging property during run(); false makes startup() report failure.
	 */
	boolean m_bLogging = true;

	private VFLogServer() {

		m_VFLogServerStartupLatch = new Latch();

	}

	public static VFLogServer getInstance() {
		if (null == m_instance) {
			m_instance = new VFLogServer();
		}
		return m_instance;
	}

	/**
	 * Only the first call, with the count at 0, starts the thread and blocks until run() has
	 * loaded the configuration and started the writer and listener; later calls only raise the
	 * count. Example: count 0 starts the thread and becomes 1, a second call makes it 2 without
	 * starting anything. Returns false when interrupted or when the configuration turned logging
	 * off.
	 */
	public boolean startup() {
		if (0 == m_nConnectionCount) {
			try {
				m_bLogging = true;
				start();
				// run() releases this latch after loadConfig has finished, so m_bLogging is final
				// for this start by the time the check below reads it.
				m_VFLogServerStartupLatch.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				// Set to -1 so the increment below leaves the count at 0.
				m_nConnectionCount = -1;
			}
		}

		m_nConnectionCount++;
		if ( !m_bLogging ) {
			return false;
		}
		return true;
	}

	/**
	 * Decrements the count without going below zero; only the call that brings it to zero clears
	 * the writer's run flag and returns true. Example: 2 becomes 1 and returns false, 1 becomes 0
	 * and returns true. The writer notices within its 500 ms poll timeout and then performs the
	 * teardown itself; this method does not wait for it.
	 */
	public boolean shutdown() {
		boolean bRet = false;
		if (0 == m_nConnectionCount) {
			return true;
		}
		m_nConnectionCount = (0 < m_nConnectionCount) ? m_nConnectionCount - 1
				: 0;

		if (0 == m_nConnectionCount) {
			if (null != m_fw) m_fw.m_bKeepRunning = false;
			bRet = true;
		}

		return bRet;
	}

	/**
	 * Closes each recorded socket; a null entry is skipped and a close failure is printed without
	 * stopping the loop.
	 */
	private void removeClients() {
		Socket aSocket = null;
		for (int i = 0; i < m_listOfClients.size(); ++i) {
			try {
				aSocket = (Socket) m_listOfClients.get(i);
				if (null != aSocket) {
					aSocket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public int getClientCount() {
		return m_nConnectionCount;
	}

	/**
	 * Passed as the comment to Properties.store, which writes it above the properties as comment
	 * lines.
	 */
	public static String getPropFileHeader() {
		String str = "Properties loaded by the LogServer at initialization time\r\n"
				+
			            "#\r\n" +
			                "# Format:\r\n"+
				            "# Each line must be of the form:\r\n"+
				            "# PropertyName=<PropertyValue>\r\n"+
			                "# No spaces or tabs in the line.\r\n"+
				            "#\r\n"+
				            "#\r\n"+
				            "# The hash(#) character indicates comment till end of line.\r\n" ;
		return str;
	}

	/**
	 * Serializes msg with the shared composer and writes it to the socket; a null argument is
	 * ignored and write errors are printed, not rethrown.
	 */
	private void sendToClient(Socket aSocket, RouterMessage msg) {
		if(null == aSocket || null == msg) {
			return;
		}
		try {
			DataOutputStream dos = new DataOutputStream(
					aSocket.getOutputStream());
			dos.write(m_messageComposer.serialize(msg));
		} catch (IOException e) {
			System.err.println("Error sending message to Client");
			e.printStackTrace();
		}
	}

	/**
	 * Holds the same defaults loadConfig writes when no file exists, except that LogFile is the
	 * bare name log.txt and Logging is 0.
	 */
	private void loadDefaultProp(Properties config)
	{


	    	config.setProperty("ComponentCount", "0");
	    	config.setProperty("ProcessCount", "2");

	    	config.setProperty("Process.1.Name", "VFJavaPOS");
	    	config.setProperty("Process.1.Level", "5");

	    	config.setProperty("Process.2.Name", "VFJavaPOSAdmin");
	    	config.setProperty("Process.2.Level", "5");

	        config.setProperty("MaxLogSize", "1000000");

	        config.setProperty("LogFile", "log.txt");
	        config.setProperty("MaxLogFileCount", "1");
	        config.setProperty("Logging", "0");
	    	config.setProperty("Server.Port", "9898");

	}


	/**
	 * Finds logserver.properties, writes one with defaults if none exists, copies a jar-embedded
	 * one out to the working directory, then loads it and copies its settings into routerMsg and
	 * this object's fields. Returns false when Logging is 0 or when any step throws, and a throw
	 * also turns m_bLogging off.
	 */
	private boolean loadConfig(RouterMessage routerMsg) {
		boolean bRet = true;
		int factor = 1;
		try {
			// Classpath lookup first; a copy under the working directory replaces it below if one
			// exists.
			URL propFileUrl = getClass().getResource( "/com/solralio/config/logserver.properties" );

			try {
				// prefer a properties file in the working directory
					File propertiesFile = new File("com/solralio/config/logserver.properties");
					if (propertiesFile.exists()){
						System.out.println("PROPERTY FILE EXISTS IN CWD");
						propFileUrl = propertiesFile.toURL();
					}
					else{
					   	System.out.println("PROPERY FILE DOESNT EXIST IN CWD");
					}
			}catch(Exception e){
						e.printStackTrace();
			}
			// Reached only when neither the classpath nor the working directory has the file.
			if (null == propFileUrl)
			{
				// config file is not available. write the default properties.

				System.out.println ("Missing logserver.properties file!\nFile should be present in /com/solralio/config folder.");
				// Check whether log file name is already set
		    	if(m_logFileName == null){
		    		// Default log path is log/log.txt under the working directory, made absolute,
		    		// with its folder created.
		    		m_logFileName = new File("log").getAbsolutePath();
		    		new File(m_logFileName).mkdirs();
		    		m_logFileName += File.separator + "log.txt";
		    	}

				Properties config = new Properties();

				// Set defaults to write to config file
		    	config.setProperty("ComponentCount", "0");
		    	config.setProperty("ProcessCount", "2");

		    	config.setProperty("Process.1.Name", "VFJavaPOS");
		    	config.setProperty("Process.1.Level", "5");

		    	config.setProperty("Process.2.Name", "VFJavaPOSAdmin");
		    	config.setProperty("Process.2.Level", "5");

		        config.setProperty("MaxLogSize", "1000000");

		        config.setProperty("LogFile", m_logFileName);
		        config.setProperty("MaxLogFileCount", "1");
		        // Unlike loadDefaultProp, the generated file turns logging on.
		        config.setProperty("Logging", "1");
		    	config.setProperty("Server.Port", "9898");

				String folderPath = "./com/solralio/config";
		    	new File(folderPath).mkdirs();

		    	String filePath = folderPath + "/logserver.properties";
		    	File file = new File("./com/solralio/config", "logserver.properties");
		    	if(!file.exists()){
		    		System.out.println("Creating logserver.properties file in folder " + filePath);
		    		file.createNewFile();
		        }
		    	else{
		    		System.out.println("Using logserver.properties file from folder " + filePath);
		    	}

		    	FileOutputStream fos = new FileOutputStream(file);
		    	if(fos==null){
		    		System.out.println("Null FileOutputStream.");
		    	}else{
		    		config.store(fos,getPropFileHeader());
		        	fos.close();
		    	}
				// Points at the new file so the jar check below sees a plain file path.
				propFileUrl = file.toURI().toURL();


			}

			String strResPath = propFileUrl.getFile();

			// A path containing ".jar!" means the file was found inside a jar, for example
			// "x.jar!/com/solralio/config/logserver.properties" gives nMark > 0.
			int nMark = strResPath.lastIndexOf(".jar!",strResPath.length());

			System.out.println("strResPath = " + strResPath + " nMark = " + nMark);


			if(nMark  > 0)
			{
				// It's within a jar, copy the properties to a file relative to the working directory

				System.out.println("It's in a JAR, save file in the root path of the JAR file.");
				// Copies the embedded properties to com/solralio/config under the working
				// directory, overwriting any copy already there.
				InputStream is = (InputStream)this.getClass().getResourceAsStream( "/com/solralio/config/logserver.properties" );
		        Properties config = new Properties();
		    	config.load(is);
	        	is.close();

		    	String strFileName = "com/solralio/config";
		    	File tfolder = new File(strFileName);
		    	tfolder.mkdirs();

		    	strFileName += "/logserver.properties";

		    	File f = new File(strFileName);
		    	if(!f.exists()){
		    		System.out.println("Calling createNewFile() logserver.properties");
		    		f.createNewFile();
		    		System.out.println("logserver.properties created");
		    	}
		    	FileOutputStream os = new FileOutputStream(f);

		    	if(os==null){
		    		System.out.println("Null FileOutputStream.");
		    	}else{
		    		config.store(os,getPropFileHeader());
		        	os.close();
		    	}

			}


			routerMsg.setValue("Process", new Integer(9001));

			// The settings are read from the classpath copy when one exists and only otherwise
			// from the working-directory file, so with both present the classpath copy wins over
			// the file chosen above.
			InputStream propStream = getClass().getResourceAsStream( "/com/solralio/config/logserver.properties" );

			if(propStream ==  null ){
	        	propStream = new FileInputStream(new File("com/solralio/config/logserver.properties"));
	        }
			Properties config = new Properties();
	    	config.load(propStream);
        	propStream.close();

			// Logging is on unless the property is "0"
			String strLogging = config.getProperty("Logging");
	    	// Only the exact string "0" disables logging; any other value, or none, leaves it on.
	    	m_bLogging = true;
			if (strLogging == null)
				m_bLogging = true;
			else if (strLogging.equals("0"))
				m_bLogging = false;


			if (false == m_bLogging) {
				return false;
			}

			// Use the configured log file name, or a default one
	    	m_logFileName = config.getProperty("LogFile");
	    	if(m_logFileName == null){
	    		m_logFileName = new File("log").getAbsolutePath();
	    		new File(m_logFileName).mkdirs();
	    		m_logFileName += File.separator + "log.txt";
	    	}else{
	    		String tstrFileName = m_logFileName;
		    	// Splits folder and name at the last separator: with "/" as separator,
		    	// "logs/app.txt" gives tnMark 4, creates folder "logs" and then the file "app.txt"
		    	// in it; a name without a separator is created in the working directory.
		    	int tnMark = tstrFileName.lastIndexOf(File.separator,tstrFileName.length());
		    	if(tnMark > 0){
		    		tstrFileName = tstrFileName.substring(0,tnMark);
		    		File tfolder = new File(tstrFileName);
		    		tfolder.mkdirs();
		    	}

		    	File  f;
		    	String tstrFolder = ".";
		    	String tstrFile = "log.txt";

		    	if(tnMark < 0){
		    		tstrFolder = ".";
		    		tstrFile = m_logFileName;
		    	}else{
		    		tstrFolder = tstrFileName;
		    		tstrFile = m_logFileName.substring(tnMark+1);
		    	}

		    	f = new File(tstrFolder,tstrFile);
		    	System.out.println("creating log file ");
		    	// createNewFile leaves an existing log untouched, so earlier content is kept and
		    	// appended to.
		    	f.createNewFile();
		    	System.out.println("successfullly created log file");
	    	}
	        routerMsg.setValue("LogFileName",m_logFileName);

	    	String strTemp = config.getProperty("MaxLogSize");

	        // ProcessCount must be present and numeric; otherwise parsing throws, the catch below
	        // turns logging off and the method returns false.
	        int pCount = Integer.parseInt(config.getProperty("ProcessCount"));
	        String pName, pLevel;
	        StringBuffer buffer = new StringBuffer(30);
	        buffer.append("Process.");
	        for (int i=1; i<=pCount; i++) {
	        	// Cutting back to length 8 keeps "Process." and drops the previous suffix, giving
	        	// keys Process.1.Name, Process.1.Level, Process.2.Name and so on.
	        	buffer.setLength(8);
	        	buffer.append(i);
	        	buffer.append(".Name");
	        	pName = config.getProperty(buffer.toString());
	        	buffer.setLength(8);
	        	buffer.append(i);
	        	buffer.append(".Level");
	        	pLevel = config.getProperty(buffer.toString());
	        	Integer nLevel;
	        	if (null != pLevel) {
	        		nLevel = new Integer(pLevel);
	        	}
	        	else {
	        		// A process without a level gets 4; a missing name still produces the key
	        		// "PROCLL.null".
	        		nLevel = new Integer(4);
	        	}
	        	routerMsg.setValue("PROCLL."+pName,nLevel);
	        }
	        pCount = Integer.parseInt(config.getProperty("ComponentCount"));
	        String cName, cLevel;
	        buffer.setLength(0);
	        buffer.append("Component.");
	        String compList = "";
	        for (int comCnt=1; comCnt<=pCount; comCnt++) {
	        	// Length 10 keeps "Component."; unlike processes, a missing component level makes
	        	// new Integer throw and disables logging.
	        	buffer.setLength(10);
	        	buffer.append(comCnt);
	        	buffer.append(".Name");
	        	cName = config.getProperty(buffer.toString());
	        	// Builds names separated by single spaces with a trailing space, for example "a b
	        	// " for two components.
	        	compList += cName + " ";
	        	buffer.setLength(10);
	        	buffer.append(comCnt);
	        	buffer.append(".Level");
	        	cLevel = config.getProperty(buffer.toString());
	        	Integer nLevel = new Integer(cLevel);
	        	routerMsg.setValue("COMPLL."+cName, nLevel);
	        }
	        routerMsg.setValue("COMPONENTS", compList);
	        strTemp = config.getProperty("MaxLogSize");

	        // A missing MaxLogSize makes new Long throw, which disables logging.
	        m_nLogMaxSize = new Long(strTemp).longValue();

			if ( 0 >= m_nLogMaxSize ){
			    // check the max log size
			    m_nLogMaxSize = 1000000 /*1MB*/;
			}


			strTemp = config.getProperty("MaxLogFileCount");
			try
			{
				// A missing or non-numeric value falls back to 1 through the catch.
				m_nMaxLogFileCount = new Integer(strTemp).intValue();
				if ( 0 >= m_nMaxLogFileCount  ){
				    m_nMaxLogFileCount = 1;
				}
			}
			catch(Exception e)
			{
			    m_nMaxLogFileCount = 1;
			}
			strTemp = config.getProperty("Server.Port");			
			try
			{
			   if(strTemp != null)
				   loggerPort = Integer.parseInt(strTemp);
			}
			catch(Exception e)
			{
				loggerPort = 9898;
			}
		} catch (IOException e) {
			e.printStackTrace();
			// set logging to false
			System.out.println("Setting to no logging");
			// Both catch paths turn logging off; this one returns at once, the other falls through
			// to return false.
			m_bLogging = false;
			return false;
		}
		catch(Exception e){
	    	e.printStackTrace();
			m_bLogging = false;
			bRet = false;
		}
		return bRet;
	}



	/**
	 * Copies settings from config into routerMsg and the fields the way loadConfig does, but it
	 * turns m_bLogging off and requires a level for every process.
	 */
	private void setDefaultConfigParams(RouterMessage routerMsg, Properties config ) {

        routerMsg.setValue("LogFileName",m_logFileName);

    	String strTemp = config.getProperty("MaxLogSize");

        int pCount = Integer.parseInt(config.getProperty("ProcessCount"));
        String pName, pLevel;
        StringBuffer buffer = new StringBuffer(30);
        buffer.append("Process.");
        m_bLogging = false;
        for (int i=1; i<=pCount; i++) {
        	buffer.setLength(8);
        	buffer.append(i);
        	buffer.append(".Name");
        	pName = config.getProperty(buffer.toString());
        	buffer.setLength(8);
        	buffer.append(i);
        	buffer.append(".Level");
        	pLevel = config.getProperty(buffer.toString());
        	Integer nLevel = new Integer(pLevel);
        	routerMsg.setValue("PROCLL."+pName,nLevel);
        }
        pCount = Integer.parseInt(config.getProperty("ComponentCount"));
        String cName, cLevel;
        buffer.setLength(0);
        buffer.append("Component.");
        String compList = "";
        for (int comCnt=1; comCnt<=pCount; comCnt++) {
        	buffer.setLength(10);
        	buffer.append(comCnt);
        	buffer.append(".Name");
        	cName = config.getProperty(buffer.toString());
        	compList += cName + " ";
        	buffer.setLength(10);
        	buffer.append(comCnt);
        	buffer.append(".Level");
        	cLevel = config.getProperty(buffer.toString());
        	Integer nLevel = new Integer(cLevel);
        	routerMsg.setValue("COMPLL."+cName, nLevel);
        }
        routerMsg.setValue("COMPONENTS", compList);
        strTemp = config.getProperty("MaxLogSize");

        m_nLogMaxSize = new Long(strTemp).longValue();

		if ( 0 >= m_nLogMaxSize ){
		    // check the max log size
		    m_nLogMaxSize = 1000000 /*1MB*/;
		}


		strTemp = config.getProperty("MaxLogFileCount");
		try
		{
			m_nMaxLogFileCount = new Integer(strTemp).intValue();
			if ( 0 >= m_nMaxLogFileCount  ){
			    m_nMaxLogFileCount = 1;
			}
		}
		catch(Exception e)
		{
		    m_nMaxLogFileCount = 1;
		}
		
		strTemp = config.getProperty("Server.Port");			
		try
		{
			if(strTemp != null)
				loggerPort = Integer.parseInt(strTemp);
		}
		catch(Exception e)
		{
			loggerPort = 9898;
		}

	}


	/**
	 * Sends back to client the log server setting message and spawns 
	 * a thread to read messages from client and log them.
	 * @param s
	 */
	public void addClient(Object s) {
		// The listener passes the accepted Socket as an Object.
		Socket aSocket = (Socket) s;
		m_listOfClients.add(aSocket);
		// The configuration is sent before the reader starts, so the client has its settings
		// before any of its messages are queued.
		sendToClient(aSocket, m_configurationMessage);
		// Spawn a Thread to read the incoming connection
		SocketReader sr = new SocketReader(aSocket, m_queueForLogging,
				new RouterMessageComposer(), new RouterMessageProtocol());
		// Each client gets its own reader thread, and all of them feed the single shared queue.
		sr.start();
	}

	/**
	 * The writer is started before the listener so that the queue has a consumer before any client
	 * can connect.
	 */
	public void run() {
		Thread.currentThread().setName("VFLogServer");
		try{
			// When this fails nothing is started and m_fw stays null.
			if (false == loadConfig(m_configurationMessage)) {
				System.out
						.println("Logging is disabled : Not creating the Server");
				m_VFLogServerStartupLatch.release();
				return;
			}

			// Create the LogFilewriter Thread
			m_fw = new LogFileWriter(this, m_queueForLogging, m_logFileName);
			m_fw.startup();

			// Create a socketlistener Thread
			m_socketListener = new SocketListener(loggerPort, this);
			m_socketListener.startup();

			m_VFLogServerStartupLatch.release();
		}catch(Exception e){
			e.printStackTrace();
			m_VFLogServerStartupLatch.release();
		}

	}

	/**
	 * Stops the writer whatever the count; clearing the flag first makes LogFileWriter.shutdown
	 * wait on its latch until run() has closed the listener, sockets and file.
	 */
	public void ShutDownServer() {
			try{
				m_fw.m_bKeepRunning = false;
				m_fw.shutdown();
				m_nConnectionCount = 0;
			}catch(Exception e){
				m_fw.m_bKeepRunning = false;
			}
	}

	/**
	 * True while at least one startup call is unmatched by shutdown.
	 */
	public boolean IsLogServerRunning() {
		if ( m_nConnectionCount <= 0 )
			return false;
		else
			return true;
	}

	/**
	 * Thread that owns the log file: drains the shared queue, writes messages, rotates files, runs
	 * admin commands, and tears down the owner's listener and clients when its loop ends.
	 */
	private static class LogFileWriter extends Thread
	{

		/**
		 * The LogServer instance.
		 */
		private final VFLogServer owner;

		/**
		 * This is a queue shared between this class and VFLogServer class...
		 * SocketReader will put messages and this class will take.
		 */
		private LinkedQueue m_toFileQ = null;

		/**
		 * Released as soon as run() begins, so startup() returns once the thread is running.
		 */
		private Latch m_StartupLatch = null;

		/**
		 * Released at the very end of run(), after cleanup; shutdown() waits on it.
		 */
		private Latch m_ShutdownLatch = null;

		/**
		 * Loop condition of run(); cleared by the owner's shutdown, by ShutDownServer, or by a
		 * 9005 admin message.
		 */
		private boolean m_bKeepRunning = false;

		/**
		 * extension format
		 */
	    private SimpleDateFormat m_oldLogFileExtension = new SimpleDateFormat("yyyyMMddHHmmss");

	    /**
	     * Default Time Zone
	     */
		private TimeZone m_timeZone = TimeZone.getDefault();

		private MessageComposer m_messageComposer = new RouterMessageComposer();

		private String m_logFileName;

		/**
		 * Used for size checks and renames; replaced when a 9009 message changes the file name.
		 */
		private File m_logFile = null;

		/**
		 * Opened in run() in append mode, and closed and reopened around every rename.
		 */
		private FileWriter m_fileWriter = null;

		public LogFileWriter(VFLogServer owner, LinkedQueue q, String logFile) {
			this.owner = owner;
			m_StartupLatch = null;
			m_ShutdownLatch = null;
			m_bKeepRunning = false;
			m_toFileQ = q;

			m_logFileName = logFile;
			m_logFile = new File(m_logFileName);
			m_StartupLatch = new Latch();
			m_ShutdownLatch = new Latch();
			// Initiliaze the Calendar object
			GregorianCalendar gc = new GregorianCalendar(m_timeZone);
			// set it to dateformatter object
			m_oldLogFileExtension.setCalendar(gc);
		}

		/**
		 * Returns true at once if already running; the flag is set before start() so the loop does
		 * not end immediately.
		 */
		public boolean startup() {
			boolean bRet = true;

			if (true == m_bKeepRunning) {
				return bRet;
			}
			try {
				m_bKeepRunning = true;
				start();
				m_StartupLatch.acquire();
			} catch (InterruptedException e) {
				bRet = false;
				System.err.println("Exception occurred during start up: "
						+ e.getMessage());
				e.printStackTrace();
			}
			return bRet;
		}

		/**
		 * Returns true at once while the flag is still set; callers clear the flag first, as
		 * ShutDownServer does, so the call blocks until run() releases the shutdown latch.
		 */
		public boolean shutdown() {
			boolean bRet = true;

			if (true == m_bKeepRunning) {
				return bRet;
			}

			try {
				m_bKeepRunning = false;
				m_ShutdownLatch.acquire();
			} catch (Exception e) {
				bRet = false;
				System.err.println("Exception occurred during shut down: "
						+ e.getMessage());
				e.printStackTrace();
			}

			return bRet;
		}

		public void run() {
			Thread.currentThread().setName("LogFileWriter");
			m_fileWriter = null;

			// startup() returns before the file is opened; an open failure only prints and leaves
			// m_fileWriter null.
			m_StartupLatch.release();

			try {
				// By default always open the log file in append mode.
				m_fileWriter = new FileWriter(m_logFileName, true);
			} catch (IOException e) {
				e.printStackTrace();
			}



			while (true == m_bKeepRunning) {
				try {
					try{
						// The 500 ms timeout lets the loop recheck the run flag at least twice a
						// second while the queue is idle.
						RouterMessage msg = (RouterMessage) m_toFileQ.poll(500);

						if(msg == null)
							continue;

						// Messages with a numeric process are admin traffic and are never logged
						Object procObj = msg.getValue("Process");
						// An Integer Process value marks admin traffic; only 9000 is handled, and
						// any other number is dropped unwritten.
						if ((procObj instanceof Integer)) {
							if ((new Integer(9000)).intValue() == ((Integer) procObj).intValue()) {
								handleAdminMessage(msg);
							}
							continue;
						}

						handleLogMessage(msg);
						// Size is checked after each write; at or above the limit saveLog rotates
						// the file.
						if ( null != m_logFile && m_logFile.length() >= owner.m_nLogMaxSize){
						        saveLog();
						}
					}
					catch(InterruptedException e)
					{
							System.out.println("exception");
						e.printStackTrace();
					}
				} catch (IOException e) {
						e.printStackTrace();
				}
			}

			// Order matters: the listener is stopped first so no new clients arrive, then sockets
			// and the file are closed, the owner's count and singleton reset, and only then is the
			// latch released for a waiting shutdown().
			try {
				owner.m_socketListener.shutdown();
				owner.m_socketListener = null;
				owner.removeClients();
				if (null != m_fileWriter) {
					m_fileWriter.close();
					m_fileWriter = null;
				}
				m_nConnectionCount = 0;
				m_instance = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_ShutdownLatch.release();

		}

		/**
		 * This method handles log messags, simply writes to the file.
		 *
		 * @param msg
		 * @throws IOException
		 */
		private void handleLogMessage(Message msg) throws IOException {
			LogUtils.writeLogMessage(m_fileWriter, msg);
		}

		/**
		 * This method handles admin messages.
		 *
		 * @param msg
		 */
		private void handleAdminMessage(Message msg) {
			// Dispatches on MsgType; handled cases answer with Process 9002 and Result 1 or 0, an
			// unknown type gets an empty reply, and the reply goes to the socket stored under
			// SOCKET in the request.
			RouterMessage resultMessage = new RouterMessage();
			try {
				switch (((Integer) msg.getValue("MsgType")).intValue()) {
				case 9003: {
					int result = 0;
					result = ((boolean) rollLog()) ? 1 : 0;
					resultMessage.setValue("Process", new Integer(9002));
					resultMessage.setValue("Result", new Integer(result));
				}
					break;
				case 9005: {
					resultMessage.setValue("Process", new Integer(9002));
					resultMessage.setValue("Result", new Integer(1));
					// The loop ends after this message, and its teardown runs once the reply below
					// has been sent.
					m_bKeepRunning = false;
				}
					break;
				// Only levels 0 to 7 are applied; any other or missing Level gives Result 0
				// without touching the properties file.
				case 9006: {
					boolean result = false;
					Integer val = (Integer) msg.getValue("Level");
					if (null != val) {
						switch (val.intValue()) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7: {
							result = updateLogLevel(val.intValue());
							if (result) {
								// Reloading rebuilds the configuration message from the rewritten
								// file before it is resent to every client.
								owner.loadConfig(owner.m_configurationMessage);
								Socket aSocket = null;
								int size = owner.m_listOfClients.size();
								for (int i = 0; i < size; i++) {
									aSocket = (Socket) owner.m_listOfClients.get(i);
									owner.sendToClient(aSocket,
											owner.m_configurationMessage);
								}
							}
							
							
						}
						}
					}
					int rc = result ? 1 : 0;
					resultMessage.setValue("Process", new Integer(9002));
					resultMessage.setValue("Result", new Integer(rc));
				}
					break;
				case 9009: {
					int result = 0;
					String newMLogName = (String) msg.getValue("LogFileName");
					// the new log stays in the folder of the current one
					result = (null != newMLogName && new File(newMLogName).getCanonicalFile().getParentFile()
							.equals(m_logFile.getCanonicalFile().getParentFile()) && updateLogFileName(newMLogName)) ? 1 : 0;
					if (result != 0) {
						// The comparison ignores case, so a name differing only in case counts as
						// unchanged and the file is neither rolled nor reopened.
						int flagFileNameChanged = (0 == m_logFileName
								.compareToIgnoreCase(newMLogName)) ? 0 : 1;
						owner.loadConfig(owner.m_configurationMessage);
						if (1 == flagFileNameChanged) {
							rollLog();
							// go on in the new file that loadConfig has just set
							m_fileWriter.close();
							m_logFile = new File(m_logFileName = owner.m_logFileName);
							m_fileWriter = new FileWriter(m_logFileName, true);
						}
						Socket aSocket = null;
						int size = owner.m_listOfClients.size();
						for (int i = 0; i < size; i++) {
							aSocket = (Socket) owner.m_listOfClients.get(i);
							owner.sendToClient(aSocket,
									owner.m_configurationMessage);
						}
					}
				}
					break;
				default:
					break;
				}
			} catch (IOException e) {
				// Set on an I/O failure; Process stays unset if the failure came before it was
				// set.
				resultMessage.setValue("Result", new Integer(0));
			}
			try {
				sendAdminMessageToClient(msg, resultMessage);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Rename log file to old files.
		 * @return
		 * @throws IOException
		 */
		private boolean rollLog() throws IOException
		{
			int result = 0;
			boolean bRet = true;
			
			if (0 == m_logFile.length()) {
				// Current log file is empty. You don't want to save.
				return bRet;
			}
			
			m_fileWriter.close();

			// With the name "/data/log.txt", index 6 gives "/data//old/BackupLog." where the
			// doubled slash resolves like one; an index of 0 or -1 puts the folder under the
			// working directory.
			int index = m_logFileName.lastIndexOf("log.txt");

			String oldFileName;

			if (0 < index)
				oldFileName = m_logFileName.substring(0, index)
					+ "/old/BackupLog.";
			else
				oldFileName = new File(".").getAbsolutePath()
					+ "/old/BackupLog.";

			oldFileName += m_oldLogFileExtension.format(new Date());

			File oldFile = new File(oldFileName);
			oldFile.getParentFile().mkdirs();

			// renameTo reports failure by returning false; the writer below is reopened either
			// way, appending to whichever file still has the name.
			result = m_logFile.renameTo(oldFile) ? 1 : 0;
			bRet = (result != 0);

			m_fileWriter = new FileWriter(m_logFileName, true);

			return bRet;
		}

		/**
		 * Rename log file in reverse order to old files. Like one gets renamed to two,
		 * two to three, three to four etc. For that the current log file should roll.
		 * @return
		 * @throws IOException
		 */
		private boolean saveLog() throws IOException
		{	
			int result = 0;
			boolean bRet = true;
			
			if (0 == m_logFile.length()) {
				// Current log file is empty. You don't want to roll.
				return bRet;
			}
			m_fileWriter.close();

			String oldFileBaseName = m_logFileName + ".old";

			String sourceName = "";
			String destName = "";

			File flSourceFile = null;
			File flDestFile = null;

			for(int i = owner.m_nMaxLogFileCount - 1; i > 0; i--)
			{
				sourceName = oldFileBaseName+( new Integer(i).toString() );
				flSourceFile = new File(sourceName);
				if(flSourceFile.exists())
				{
					destName = oldFileBaseName+( new Integer(i+1).toString() );
					flDestFile = new File(destName);
					if(flDestFile.exists())
					{
						flDestFile.delete();
					}

		            flSourceFile.renameTo(flDestFile);
				}
			}


			String oldFileName = oldFileBaseName + new Integer(1).toString();
			// delete file <log>.old1 if it exists
			File flOldest = new File(oldFileName);
			// After the shift, .old1 exists here only if its rename failed; it is deleted so the
			// current log can take its name.
			if(flOldest.exists())
			{
			    flOldest.delete();
			}

			result = m_logFile.renameTo(flOldest) ? 1 : 0;
			bRet = (result != 0);
			m_fileWriter = new FileWriter(m_logFileName, true);

			return bRet;
		}

		/**
		 * Loads the properties from the classpath or else the working directory, sets LogFile, and
		 * writes the result back to the classpath URL's file path or the working-directory file;
		 * any exception makes it return false.
		 */
		private boolean updateLogFileName(String logFileName) {
			boolean bRet = true;
			try {
				InputStream propStream = getClass().getResourceAsStream( "/com/solralio/config/logserver.properties" );
				if (null == propStream) propStream = new FileInputStream("com/solralio/config/logserver.properties");
			 	Properties config = new Properties();
			    config.load(propStream);
		    	propStream.close();
		        config.setProperty("LogFile",logFileName);
				URL propFileUrl = getClass().getResource( "/com/solralio/config/logserver.properties" );
				FileOutputStream os =  new FileOutputStream(null != propFileUrl ? propFileUrl.getFile() : "com/solralio/config/logserver.properties");
		        config.store(os,getPropFileHeader());
		    	os.close();
			} catch (Exception e) {
				bRet = false;
				e.printStackTrace();
			}
			return bRet;
		}

		/**
		 * Sets the level of every configured process to newLevel.
		 * @param newLevel
		 * @return
		 */
		private boolean updateLogLevel(int newLevel) {
			boolean bRet = true;
			try {
				InputStream propStream = this.getClass().getResourceAsStream("/com/solralio/config/logserver.properties");
				if (null == propStream) propStream = new FileInputStream("com/solralio/config/logserver.properties");
			 	Properties config = new Properties();
			    config.load(propStream);
		    	propStream.close();
		        config.setProperty("LogFile",m_logFileName);
		        int pCount = Integer.parseInt(config.getProperty("ProcessCount", "0"));
		        String pName, pLevel = Integer.toString(newLevel);
		        StringBuffer buffer = new StringBuffer(30);
		        buffer.setLength(0);
		        buffer.append("Process.");
		        for (int i=1; i<=pCount; i++) {
		        	buffer.setLength(8);
		        	buffer.append(i);
		        	buffer.append(".Name");
		        	pName = config.getProperty(buffer.toString());
		        	buffer.setLength(8);
		        	buffer.append(i);
		        	buffer.append(".Level");
		            config.setProperty(buffer.toString(), pLevel);
		        }
		        
		        URL propFileUrl = this.getClass().getResource("/com/solralio/config/logserver.properties");
		        FileOutputStream os =  new FileOutputStream(null != propFileUrl ? propFileUrl.getFile() : "com/solralio/config/logserver.properties");
		        config.store(os,getPropFileHeader());
		    	os.close();
			} catch (Exception e) {
				bRet = false;
				e.printStackTrace();
			}

			return bRet;
		}

		private void sendAdminMessageToClient(Message msg,
				Message resultMessage) throws IOException {
			// Replies go to the socket the request was stored with under the SOCKET key.
			Socket aSocket = (Socket) msg.getValue("SOCKET");
			DataOutputStream dos = new DataOutputStream(aSocket
					.getOutputStream());
			dos.write(m_messageComposer.serialize(resultMessage));
		}

	}

}
