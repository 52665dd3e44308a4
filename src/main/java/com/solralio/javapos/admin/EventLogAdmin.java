package com.solralio.javapos.admin;

import EDU.oswego.cs.dl.util.concurrent.Latch;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLogServer;
import com.solralio.events.EventContainer;
import com.solralio.events.EventThread;
import com.solralio.router.MessageComposer;
import com.solralio.router.RouterMessage;
import com.solralio.router.RouterMessageComposer;
import com.solralio.router.RouterMessageProtocol;
import com.solralio.router.SocketReader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 *
 * EventLogAdmin:
 *  Used by the JavaPOS Admin Tool to aid in Administering the EventLogger/LogServer.
 *
 **/
public class EventLogAdmin extends Thread
{
    private String              m_processName = "VFJavaPOSAdmin";
    private static String SERVEROFFLINE = "The LogServer is Offline.";
    private static String SERVERONLINE = "The LogServer is Online.";
    private static String LOGROLLOK = "Log file rolled successfully.";
    private static String LOGROLLFAIL = "Failed to roll log file.";

    private VFLogServer         m_logServer        = null;
    private Socket              m_logserverSocket  = null;
    private DataOutputStream    m_dataoutStream;
    private MessageComposer     m_messageComposer  = new RouterMessageComposer();
    private LinkedQueue         m_logServerQueue   = new LinkedQueue();

    // synchronization mechanism for thread startup
    private Latch m_StartupLatch         = new Latch();
    // synchronization mechanism for thread shutdown
    private Latch m_ShutdownLatch        = new Latch();

    // boolean to control thread exit.
    private boolean                     m_bKeepRunning = false;

    // used for sending events to this thread...
    private EventContainer         m_eventContainer   = new EventContainer();
    protected EventThread          m_eventThread      = null;

    // used by this thread for receiving events from the LogServer thread...
    private EventContainer         m_eventReceivedEC   = new EventContainer();
    protected EventThread          m_eventReceivedET   = null;

    // used for sending results to the Administrative tool.
    public  RouterMessage               m_adminResultMsg = null;

    /**
     * constructor for EventLogAdmin class
     * NOTE: this constructor will initialize the necessary event containers/threads...
     **/
    public EventLogAdmin ()
    {
        m_eventContainer.CreateEvent(300, true);  // a thread event
        m_eventContainer.CreateEvent(999, false); // a thread event
        m_eventThread    = new EventThread ( m_eventContainer );

        m_eventReceivedEC.CreateEvent(502, true);
        m_eventReceivedEC.CreateEvent(503, true);
        m_eventReceivedET    = new EventThread ( m_eventReceivedEC );
    }


    /**
     * Closes the stream and then the socket if shutdown was never done. Close errors are ignored.
     */
    protected void finalize() throws java.lang.Throwable
    {
        // if the logger wasn't shutdown (shame on you!!), let's not leave the
        // socket connection open upon object destruction.
        closeLoggerSocket();
    }


    /**
     * getLogServerStatus:
     * @returns a RouterMessage with a status and a message specific to the status.
     * @from Log Admin tool.
     **/
    synchronized public RouterMessage getLogServerStatus()
    {
        int    adminStatus = 9007;
        String adminStatusData = SERVEROFFLINE;

        m_adminResultMsg  = new RouterMessage();
        m_adminResultMsg.setValue("ADMINMSGTYPE", new Integer(9001));

        // Reports status from local state only. Nothing is sent, so a dropped connection still
        // reads as online.
        if ( null != m_logserverSocket )
        {
            adminStatus = 9008;
            adminStatusData = SERVERONLINE;
        }

        m_adminResultMsg.setValue("ADMINLOGSTATUS", new Integer(adminStatus));
        // ADMINRESULT is 1 for either status. Only ADMINLOGSTATUS (9007 offline, 9008 online)
        // tells them apart.
        m_adminResultMsg.setValue("ADMINRESULT", new Integer(1));
        m_adminResultMsg.setValue("ADMINRESULTDATA", adminStatusData);

        return m_adminResultMsg;
    }

    /**
     * startLogServer:
     * @method to aid the Administrative Tool in Starting the Logger Server
     * @returns a RouterMessage with a status and a message specific to the status.
     * @from Log Admin tool.
     **/
    synchronized public RouterMessage startLogServer()
    {
        int adminStatus = 9007;
        String adminStatusData = SERVEROFFLINE;

        m_adminResultMsg  = new RouterMessage();
        m_adminResultMsg.setValue("ADMINMSGTYPE", new Integer(9002));

        // if the logserver is not running, connect to it!
        if ( null == m_logserverSocket )
        {
            adminStatus = connectToLogger();
            if ( 9008 == adminStatus )
            {
               adminStatusData = SERVERONLINE;
            }
        }
        else
        {
            adminStatus = 9008;
            adminStatusData = SERVERONLINE;
        }
        m_adminResultMsg.setValue("ADMINLOGSTATUS", new Integer(adminStatus));
        m_adminResultMsg.setValue("ADMINRESULTDATA", adminStatusData);

        return m_adminResultMsg;
    }

    /**
     * shutdownLogServer:
     * @method to aid the Administrative Tool in shutting down the Logger Server
     * @returns a RouterMessage with a status and a message specific to the status.
     * @from Log Admin tool.
     **/
    synchronized public RouterMessage shutdownLogServer() throws IOException
    {
        int adminStatus     = 9008;
        String adminStatusData = SERVERONLINE;
        int    waitResult     = 998;

        m_adminResultMsg  = new RouterMessage();
        m_adminResultMsg.setValue("ADMINMSGTYPE", new Integer(9003));

        // if not running the LogServer, simply report as such!
        if ( null == m_logserverSocket )
        {
            m_adminResultMsg.setValue("ADMINRESULT", new Integer(1));
            m_adminResultMsg.setValue("ADMINLOGSTATUS", new Integer(9007));
            m_adminResultMsg.setValue("ADMINRESULTDATA", SERVEROFFLINE);

            return m_adminResultMsg;
        }

        // otherwise, tell LogServer to shutdown!
        RouterMessage logserverMsg = new RouterMessage();
        // Process 9000 with MsgType 9005 is the shutdown request. The reply comes back through the
        // run thread as event 502 or 503.
        logserverMsg.setValue("Process", new Integer(9000));
        logserverMsg.setValue("MsgType", new Integer(9005));
        // The result of the send is ignored here. If the write failed, the loop simply times out
        // and still reports online.
        sendToLogger(logserverMsg);

        do
        {
            waitResult     = m_eventReceivedET.WaitForMultipleObjects(5000);

            if ( 503 == waitResult )
            {
                break;
            }
            else if ( 502 == waitResult )
            {
                m_logServer = null;
                m_logserverSocket  = null;

                adminStatus = 9007;
                adminStatusData = SERVEROFFLINE;

                break;
            }

        }while(( 998 != waitResult ));

        m_adminResultMsg.setValue("ADMINLOGSTATUS", new Integer(adminStatus));
        m_adminResultMsg.setValue("ADMINRESULTDATA", adminStatusData);

        return m_adminResultMsg;
    }

    /**
     * switchLogFile:
     * @method to aid the Administrative Tool in ROLLING the Log File
     * @returns a RouterMessage with a status and a message specific to the status.
     * @from Log Admin tool.
     **/
    synchronized public RouterMessage switchLogFile() throws IOException
    {
        boolean bSuccessful     = false;
        int     adminStatus     = 9007;
        int     waitResult      = 998;
        m_adminResultMsg  = new RouterMessage();
        String  adminStatusData = LOGROLLFAIL;

        m_adminResultMsg.setValue("ADMINMSGTYPE", new Integer(9005));

        RouterMessage logserverMsg = new RouterMessage();
        logserverMsg.setValue("Process", new Integer(9000));
        // MsgType 9003 asks the LogServer to roll its log file.
        logserverMsg.setValue("MsgType", new Integer(9003));
        // false when not connected to the LogServer or the write failed
        boolean status = sendToLogger(logserverMsg);

        if ( true == status )
        {
            // 9008 here means the request was sent, not that the roll worked. That is carried by
            // ADMINRESULT and the data text.
            adminStatus = 9008;

            do
            {
                waitResult = m_eventReceivedET.WaitForMultipleObjects(5000);

                if ( 503 == waitResult )
                {
                    break;
                }

                if ( 502 == waitResult )
                {
                    bSuccessful = true;
                    adminStatusData = LOGROLLOK;
                    break;
                }

            }while(( 998 != waitResult ));
        }

        if ( false == bSuccessful )
        {
            m_adminResultMsg.setValue("ADMINRESULT", new Integer(0));
        }

        m_adminResultMsg.setValue("ADMINRESULTDATA", adminStatusData);
        m_adminResultMsg.setValue("ADMINLOGSTATUS", new Integer(adminStatus));

        return m_adminResultMsg;
    }

    /**
     * updateLogLevel:
     * @method to aid the Administrative Tool in updating the current LEVEL of the log.
     * @returns a RouterMessage with a status and a message specific to the status.
     * @from Log Admin tool.
     **/
    synchronized public RouterMessage updateLogLevel(int processLevelFilter) throws IOException
    {
        boolean   bSuccessful = false;
        int       adminStatus = 9007;
        int       waitResult  = 998;
        int       nTimeCounter = 0;
        m_adminResultMsg  = new RouterMessage();

        // Uses the same ADMINMSGTYPE 9005 as switchLogFile.
        m_adminResultMsg.setValue("ADMINMSGTYPE", new Integer(9005));

        RouterMessage logserverMsg = new RouterMessage();
        logserverMsg.setValue("Process", new Integer(9000));
        logserverMsg.setValue("MsgType", new Integer(9006));
        // Level is sent as given. No range check is done here.
        logserverMsg.setValue("Level", new Integer(processLevelFilter));
        boolean status = sendToLogger(logserverMsg);

        if ( true == status )
        {
            adminStatus = 9008;

            nTimeCounter = 0;

            // success only if the first wait returns the result event; at most two waits.
            do
            {
                // Each wait adds one to the counter. A success brings two 502s: the 9001 settings
                // the LogServer sends to every client, then the 9002 result; the second wait takes
                // the second. A timeout first and then a 502 reaches 2 inside the branch, skips the
                // success flag and ends the loop.
                waitResult = m_eventReceivedET.WaitForMultipleObjects(5000);

                if ( 502 == waitResult )
                {
                    nTimeCounter++;
                    if ( 2 == nTimeCounter )
                    {
                        continue;
                    }
                    bSuccessful = true;
                    continue;
                }

                nTimeCounter++;

            }while( 2 > nTimeCounter );
        }

        if ( false == bSuccessful )
        {
            m_adminResultMsg.setValue("ADMINRESULT", new Integer(0));
        }
        m_adminResultMsg.setValue("ADMINLOGSTATUS", new Integer(adminStatus));

        return m_adminResultMsg;
    }

    /**
     * updateLogFileName:
     * @method to aid the Administrative Tool in UPDATING the current log file name
     * @returns a RouterMessage with a status and a message specific to the status.
     * @from Log Admin tool.
     **/
    synchronized public RouterMessage updateLogFileName(String fileName) throws IOException
    {
        boolean   bSuccessful   = false;
        int       waitResult    = 998;
        int       adminStatus   = 9007;
        int       nTimeCounter = 0;

        m_adminResultMsg  = new RouterMessage();
        m_adminResultMsg.setValue("ADMINMSGTYPE", new Integer(9010));

        RouterMessage logserverMsg = new RouterMessage();
        logserverMsg.setValue("Process", new Integer(9000));
        logserverMsg.setValue("MsgType", new Integer(9009));
        // fileName is passed through unchanged. A null value goes into the message as given.
        logserverMsg.setValue("LogFileName", fileName);
        boolean status = sendToLogger(logserverMsg);

        if ( true == status )
        {
            adminStatus = 9008;

            nTimeCounter = 0;
            // success only if the first wait returns the result event; at most two waits.
            do
            {
                // Same two-wait rule as updateLogLevel: only a 502 on the first wait counts as
                // success.
                waitResult = m_eventReceivedET.WaitForMultipleObjects(5000);

                if ( 502 == waitResult )
                {
                    nTimeCounter++;
                    if ( 2 == nTimeCounter )
                    {
                        continue;
                    }
                    bSuccessful = true;
                    continue;
                }
                nTimeCounter++;

            }while( 2 > nTimeCounter );
        }

        if ( false == bSuccessful )
        {
            m_adminResultMsg.setValue("ADMINRESULT", new Integer(0));
        }
        m_adminResultMsg.setValue("ADMINLOGSTATUS", new Integer(adminStatus));

        return m_adminResultMsg;
    }

    /**
     * sendToLogger:
     * Send RouterMessage to LogServer over the socket connection.
     **/
    synchronized private boolean sendToLogger(RouterMessage message)
    {
        boolean bretStatus = false;

        try
        {
            // Returns false without writing when not connected, so callers can skip waiting for a
            // reply.
            if ( null != m_logserverSocket )
            {
                byte msgBytes[] = m_messageComposer.serialize(message);
                m_dataoutStream.write( msgBytes );
                bretStatus = true;
            }
        }
        catch (IOException io)
        {
            System.out.println("Error sending message to LogServer");
        }

        return bretStatus;
    }

    /**
     * connectToLogger:
     *  Connect the Admin Tool to the Logger Server.
     **/
    private int connectToLogger()
    {
        int retStatus = 9007;
        int nWaitResult = 998; // the wait result...

        try
        {
            if ( null != m_logserverSocket )
            {
                return 9008;
            }

            m_logServer = VFLogServer.getInstance();
            // Starts the LogServer in this process before connecting. The socket below connects to
            // port 9898 on localhost.
            m_logServer.startup();

            // The socket is stored before any reply is received. It is closed and cleared again on
            // a 503 or a timeout.
            m_logserverSocket = new Socket("localhost", 9898);
            m_dataoutStream = new DataOutputStream(m_logserverSocket.getOutputStream());
            SocketReader socketReader = new SocketReader(m_logserverSocket, m_logServerQueue, new RouterMessageComposer(), new RouterMessageProtocol(), m_eventThread);
            socketReader.start();

            // 503 means failure and 502 means success. A 998 timeout falls through to 9007 and
            // closes the socket.
            do
            {
                nWaitResult = m_eventReceivedET.WaitForMultipleObjects(5000);

                if ( 503 == nWaitResult )
                {
                    closeLoggerSocket();
                    return retStatus;
                }

                if ( 502 == nWaitResult )
                {
                    return 9008;
                }
            }while(( 998 != nWaitResult ) && ( 503 != nWaitResult ));
        }
        catch (IOException io)
        {
            closeLoggerSocket();
            return retStatus;
        }

        closeLoggerSocket();
        return retStatus;
    }

    /**
     * Closes and clears the LogServer stream and socket. Close errors are ignored.
     */
    private void closeLoggerSocket()
    {
        try
        {
            if ( null != m_dataoutStream )
            {
                m_dataoutStream.close();
            }
            if ( null != m_logserverSocket )
            {
                m_logserverSocket.close();
            }
        }
        catch (IOException e)
        {
        }
        m_dataoutStream = null;
        m_logserverSocket = null;
    }

    /**
     * Prints the LogServer's parameters and stores the process level and component list as the
     * result text.
     */
    private void updateParameters(RouterMessage message)
    {
        String adminStatusData = "";
        Integer nProcLevel;
        String  paramName;

        System.out.println("");

        String logFileName = (String)message.getValue("LogFileName");
        if ( null != logFileName )
        {
            String logName = "LogFile Name: " + logFileName;
            System.out.println(logName);
        }
        else
        {
            System.out.println("LogFile Name: Unknown");
        }

        // Looks up the level under this process's own key first. PROCLL.Default is used when it is
        // missing.
        paramName = "PROCLL.";
        paramName = paramName + m_processName;
        nProcLevel = (Integer)message.getValue(paramName);

        if ( null != nProcLevel )
        {
            adminStatusData = "Process Level: ";
            adminStatusData = adminStatusData + nProcLevel.toString();
            System.out.println(adminStatusData);
        }
        else
        {
            paramName = "PROCLL.Default";
            // Assumes PROCLL.Default is always present. Without it, the toString call below throws
            // NullPointerException in the run thread.
            nProcLevel = (Integer)message.getValue(paramName);
            adminStatusData = "Process Level: ";
            adminStatusData = adminStatusData + nProcLevel.toString();
            System.out.println(adminStatusData);
        }

        String componentList = (String)message.getValue("COMPONENTS");
        if ( null != componentList )
        {
            adminStatusData = adminStatusData + " " + componentList;
            System.out.println(" ");
            System.out.println("Component List:");
            System.out.println("---------------------------------------");
            // Components are separated by spaces. Each one must have a COMPLL.<name> integer, or
            // the toString call throws NullPointerException.
            StringTokenizer token = new StringTokenizer(componentList, " ");
            while ( token.hasMoreTokens() )
            {
                String componentName = token.nextToken();
                String tmp = "COMPLL." + componentName;
                Integer nLogFilter = (Integer)message.getValue(tmp);
                System.out.println("Coponent: " + componentName + " Level: " + nLogFilter.toString());
            }

            System.out.println(" ");
        }

        m_adminResultMsg.setValue("ADMINRESULTDATA", adminStatusData);
    }

    /**
     * startup:
     * entry point method to aid in the starting of this thread.
     **/
    public boolean startup()
    {
        boolean retStatus = true;

        // make sure we aren't currently running!
        if ( true == m_bKeepRunning )
        {
            return retStatus;
        }

        try
        {
            m_bKeepRunning = true;
            this.start();

            // wait on latch here... for thread to startup and infom us that it has
            m_StartupLatch.acquire();
        }
        catch (java.lang.InterruptedException intExcep)
        {
            retStatus  = false;
            intExcep.printStackTrace();
        }

        return retStatus;
    }

    /**
     * shutdown:
     * entry point method to aid in shutting this thread down
     **/
    public boolean shutdown()
    {
        boolean retStatus = true;

        // make sure we are running before attempting to shutdown.
        if ( false == m_bKeepRunning )
        {
            return retStatus;
        }
        try
        {
            m_bKeepRunning = false;

            // notify/set event within m_eventThread so that thread can return from wait.
            m_eventThread.setEvent(999);

            // wait on latch here... for thread to shutdown and infom us that it has
            m_ShutdownLatch.acquire();
        }
        catch ( Exception e )
        {
            retStatus = false;
            e.printStackTrace();
        }

        return retStatus;
    }

    /**
     * run:
     * implemenatation of Threads run method...
     * This threads main execution entry point.
     **/
    public void run()
    {

        Thread.currentThread().setName("EventLogAdmin");

        RouterMessage          logServerMessage;
        Integer                msgType;
        Integer                msgContents;
        int                    nErrorCount = 0;
        int waitResult     = 998;  // the wait result...

        // tell startup method that we have started...
        m_StartupLatch.release();

        while( true == m_bKeepRunning )
        {
            try
            {

                // wait until something added to the queue or time-out to check for exit
                waitResult = m_eventThread.WaitForMultipleObjects(5000);

                // check for timeout...
                if ( 998 == waitResult )
                {
                    continue;
                }

                // An empty poll just continues without signalling, so the waiting request ends
                // only by its own timeout.
                logServerMessage = (RouterMessage)m_logServerQueue.poll(25);
                if ( null == logServerMessage )
                {
                    continue;
                }

                // The LogServer uses the key Process for the message type, unlike the PROXYMSGTYPE
                // key used on the proxy side.
                msgType = (Integer)(logServerMessage.getValue("Process"));
                if ( null == msgType )
                {
                    continue;
                }

                // process the messages received from the LogServer.
                switch (msgType.intValue())
                {
                case 9002:
                    // The reply's Result value is copied into ADMINRESULT. A missing value signals
                    // 503 as a failure.
                    msgContents = (Integer)logServerMessage.getValue("Result");
                    if ( null != msgContents )
                    {
                        int nResult = msgContents.intValue();
                        m_adminResultMsg.setValue("ADMINRESULT", new Integer (nResult));
                        m_eventReceivedET.setEvent(502);
                    }
                    else
                    {
                        System.out.println("Received null param: ADMINRESULT, from LogServer.");
                        m_adminResultMsg.setValue("ADMINRESULT", new Integer(0));
                        m_eventReceivedET.setEvent(503);
                    }
                    break;
                // 9001 carries the parameter dump. It is counted as a success and wakes the waiter
                // with 502.
                case 9001:
                    updateParameters(logServerMessage);
                    m_adminResultMsg.setValue("ADMINRESULT", new Integer(1));
                    m_eventReceivedET.setEvent(502);
                    break;
                default:
                    continue; // ignore unknown message types.
                }
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        // notify that thread is shutting down.
        m_ShutdownLatch.release();
    }
}
