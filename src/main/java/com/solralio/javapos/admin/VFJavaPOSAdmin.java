/*
 * Runs an admin console for a log server, device proxies and an embedded HTTP server, driven
 * either by text typed at a prompt or by request messages that arrive over sockets. Both paths end
 * in processCmdLineArgs, which parses one command and calls the matching admin method. That method
 * asks EventLogAdmin or DeviceProxyAdmin to act and keeps the response in m_httpResultMsg. The
 * display methods turn the returned status code into text in m_resultData. For socket requests,
 * HTTPEventThread builds the command text, runs it, and writes whatever m_httpResultMsg holds back
 * to the requesting socket.
 */
package com.solralio.javapos.admin;

import EDU.oswego.cs.dl.util.concurrent.Latch;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.events.EventContainer;
import com.solralio.events.EventThread;
import com.solralio.httpserver.Server;
import com.solralio.router.ListenerConnectionHandler;
import com.solralio.router.MessageComposer;
import com.solralio.router.RouterMessage;
import com.solralio.router.RouterMessageComposer;
import com.solralio.router.RouterMessageProtocol;
import com.solralio.router.SocketListener;
import com.solralio.router.SocketReader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Serves as the console front end and also as the connection handler given to SocketListener,
 * which passes each accepted socket to addClient.
 */
public class VFJavaPOSAdmin extends Thread implements ListenerConnectionHandler
{
    /**
     * Public so that main can shut both admins down once the prompt loop ends.
     */
    public EventLogAdmin m_logAdmin = new EventLogAdmin();

    public DeviceProxyAdmin m_proxyAdmin = new DeviceProxyAdmin();

    private PropertiesAdmin m_propsAdmin = new PropertiesAdmin();

    private Server m_httpServer = null;

    /**
     * Used by HTTPEventThread.sendToClient to turn a reply message into bytes.
     */
    private MessageComposer m_messageComposer = new RouterMessageComposer();

    /**
     * Name of the command being run. processCmdLineArgs sets it before calling a log or proxy
     * method, so the "Target:" line that method prints names the current command.
     */
    private String m_strTarget = "";

    private EventContainer m_eventContainer = new EventContainer();

    protected EventThread m_eventThread = null;

    private EventContainer m_eventReceivedEC = new EventContainer();

    protected EventThread m_eventReceivedET = null;

    private SocketListener m_socketListener = null;

    /**
     * Set only between startHTTPServer and shutdownHTTPServer. addClient reads its queue and event
     * thread.
     */
    private HTTPEventThread m_httpEventThread = null;

    /**
     * Reply for the HTTP request being handled. Each admin method stores the response it received
     * here. HTTPEventThread clears it before running a command and sends what is left afterwards.
     */
    public RouterMessage m_httpResultMsg = null;

    /**
     * Last status text written by the display methods. Request type 9009 also uses it as reply
     * data.
     */
    public String m_resultData = "";


    public VFJavaPOSAdmin()
    {
        // Both admins are started here and shut down in main after the prompt loop exits.
        m_logAdmin.startup();
        m_proxyAdmin.startup();

        m_eventContainer.CreateEvent( 300, true );
        m_eventContainer.CreateEvent( 999, false );
        m_eventThread = new EventThread( m_eventContainer );

        m_eventReceivedEC.CreateEvent( 504, true );
        m_eventReceivedEC.CreateEvent( 505, true );
        m_eventReceivedET = new EventThread( m_eventReceivedEC );

    }

    /*
     * Use this to shutdown the HTTP Server
     */
    protected void finalize()
        throws java.lang.Throwable
    {
        try
        {
            // Only a server created by startHTTPServer is stopped. Any exception from stopServer
            // is discarded, so finalization carries on.
            if( null != m_httpServer )
            {
                m_httpServer.stopServer();
            }
        }
        catch( Exception e )
        {
        }
    }

    /**
     * This returns the current log server state
     *
     * @return  a ADMINLOGSTATUS
     */
    synchronized private int getLogServerStatus()
    {
        // Starts at 9007, which displaylogServerStatus shows as offline. A missing response or a
        // missing ADMINLOGSTATUS therefore reads as offline.
        int m_logStatus = 9007;
        RouterMessage rsp = m_logAdmin.getLogServerStatus();
        if( null != rsp )
        {
            // save a copy for the return to the HTTP sender
            m_httpResultMsg = rsp;
            // The status is expected to be stored as an Integer. A response without the key keeps
            // the default.
            Integer stat = (Integer)rsp.getValue( "ADMINLOGSTATUS" );
            if( null != stat )
            {
                m_logStatus = stat.intValue();
            }
        }

        return m_logStatus;
    }

    /**
     * This returns will attempt to start the log server
     *
     * @return  a ADMINLOGSTATUS
     */
    synchronized public int startLogServer()
    {
        // Defaults to 9007 (shown as offline), so a start that gets no response reports the server
        // as still offline.
        int m_logStatus = 9007;
        RouterMessage rsp = m_logAdmin.startLogServer();
        if( null != rsp )
        {
            // save a copy for the return to the HTTP sender
            m_httpResultMsg = rsp;
            Integer stat = (Integer)rsp.getValue( "ADMINLOGSTATUS" );
            if( null != stat )
            {
                m_logStatus = stat.intValue();
            }
            // ADMINRESULT only decides the console line: exactly 1 prints Succeeded and any other
            // value prints Failed. The returned value comes from ADMINLOGSTATUS alone.
            stat = (Integer)rsp.getValue( "ADMINRESULT" );
            if( null != stat )
            {
                String s = "";

                if( 1 == stat.intValue() )
                {
                    s = " Succeeded";
                }
                else
                {
                    s = " Failed";
                }

                System.out.println( "Target: " + m_strTarget + s );
            }            
        }

        return m_logStatus;
    }

    /**
     * This returns will attempt to shutdown the log server
     *
     * @return  a ADMINLOGSTATUS
     */
    synchronized public int shutdownLogServer()
        throws IOException
    {
        // Defaults to 9008, which displaylogServerStatus shows as online. When no response
        // arrives, the server is reported as still running.
        int m_logStatus = 9008;
        RouterMessage rsp = m_logAdmin.shutdownLogServer();
        if( null != rsp )
        {
            // save a copy for the return to the HTTP sender
            m_httpResultMsg = rsp;
            Integer stat = (Integer)rsp.getValue( "ADMINLOGSTATUS" );
            if( null != stat )
            {
                m_logStatus = stat.intValue();
            }
            stat = (Integer)rsp.getValue( "ADMINRESULT" );
            if( null != stat )
            {
                String s = "";

                if( 1 == stat.intValue() )
                {
                    s = " Succeeded";
                }
                else
                {
                    s = " Failed";
                }

                System.out.println( "Target: " + m_strTarget + s );
            }
        }

        return m_logStatus;
    }

    /**
     * This returns will attempt to switch the log file
     *
     * @return  a result code
     */
    synchronized public boolean switchLogFile()
        throws IOException
    {
        boolean result = false;
        RouterMessage rsp = m_logAdmin.switchLogFile();
        if( null != rsp )
        {
            // save a copy for the return to the HTTP sender
            m_httpResultMsg = rsp;
            // Unlike the start and stop methods, any nonzero ADMINRESULT counts as success here.
            // For example, 2 gives true and prints Succeeded, and only 0 gives false.
            Integer stat = (Integer)rsp.getValue( "ADMINRESULT" );
            if( null != stat )
            {
                if( 0 == stat.intValue() )
                {
                    result = false;
                }
                else
                {
                    result = true;
                }

                String s = "";
                if ( result )
                {
                    s = " Succeeded";
                }
                else
                {
                    s = " Failed";
                }
                System.out.println( "Target: " + m_strTarget + s );
            }
        }

        return result;
    }

    /**
     * This will attempt to update the log level
     *
     * @return  a result code
     */
    synchronized public boolean updateLogLevel( int level )
        throws IOException
    {
        // processCmdLineArgs has already limited level to 0 through 7. Success follows the same
        // nonzero rule as switchLogFile.
        boolean result = false;
        RouterMessage rsp = m_logAdmin.updateLogLevel( level );
        if( null != rsp )
        {
            // save a copy for the return to the HTTP sender
            m_httpResultMsg = rsp;
            Integer stat = (Integer)rsp.getValue( "ADMINRESULT" );
            if( null != stat )
            {
                if( 0 == stat.intValue() )
                {
                    result = false;
                }
                else
                {
                    result = true;
                }

                String s = "";
                if ( result )
                {
                    s = " Succeeded";
                }
                else
                {
                    s = " Failed";
                }
                System.out.println( "Target: " + m_strTarget + s );
            }
        }

        return result;
    }

    /**
     * This will attempt to update the log file name
     *
     * @return  a result code
     */
    synchronized public boolean updateLogFileName( String filename )
        throws IOException
    {
        boolean result = false;
        // The name is passed on as given. From the console it is a single whitespace-free token,
        // so a path containing spaces arrives cut at the first space.
        RouterMessage rsp = m_logAdmin.updateLogFileName( filename );
        if( null != rsp )
        {
            // save a copy for the return to the HTTP sender
            m_httpResultMsg = rsp;
            Integer stat = (Integer)rsp.getValue( "ADMINRESULT" );
            if( null != stat )
            {
                if( 0 == stat.intValue() )
                {
                    result = false;
                }
                else
                {
                    result = true;
                }

                String s = "";
                if ( result )
                {
                    s = " Succeeded";
                }
                else
                {
                    s = " Failed";
                }
                System.out.println( "Target: " + m_strTarget + s );
            }
        }

        return result;
    }

    /**
     * @param address       address of the device proxy
     * @param m_devicePort  port of the device proxy
     * @return  a ADMINPROXYSTATUS
     */
    synchronized public int getDeviceProxyStatus( String address,
                                                 int m_devicePort )
    {
        // 5002 is what displaydeviceProxyStatus shows as offline, so a missing response or a
        // missing ADMINPROXYSTATUS reads as offline.
        int m_proxyStatus = 5002;

        RouterMessage rsp = m_proxyAdmin.getDeviceProxyStatus( address, m_devicePort );
        if( null != rsp )
        {
            // save a copy for the return to the HTTP sender
            m_httpResultMsg = rsp;
            Integer stat = (Integer)rsp.getValue( "ADMINPROXYSTATUS" );
            if( null != stat )
            {
                m_proxyStatus = stat.intValue();
            }
        }

        return m_proxyStatus;

    }

    /**
     * @param m_devicePort  port for the new device proxy
     * @return  a ADMINPROXYSTATUS
     */
    synchronized public int startDeviceProxy( int m_devicePort )
    {
        int m_proxyStatus = 5002;

        // Only a port is sent. Unlike status and stop, starting a proxy takes no address.
        RouterMessage rsp = m_proxyAdmin.startDeviceProxy( m_devicePort );
        if( null != rsp )
        {
            // save a copy for the return to the HTTP sender
            m_httpResultMsg = rsp;
            Integer stat = (Integer)rsp.getValue( "ADMINPROXYSTATUS" );
            if( null != stat )
            {
                m_proxyStatus = stat.intValue();
            }
            stat = (Integer)rsp.getValue( "ADMINRESULT" );
            if( null != stat )
            {
                String s = "";

                if( 1 == stat.intValue() )
                {
                    s = " Succeeded";
                }
                else
                {
                    s = " Failed";
                }

                System.out.println( "Target: " + m_strTarget + s );
            }
        }

        return m_proxyStatus;
    }

    /**
     * @param address       address of the device proxy
     * @param m_devicePort  port of the device proxy
     * @return  a ADMINPROXYSTATUS
     */
    synchronized public int shutdownDeviceProxy( String address,
                                                 int m_devicePort )
    {
        int m_proxyStatus = 5002;

        // Returns the proxy status carried in the response. It is not derived from ADMINRESULT,
        // which only affects the printed line.
        RouterMessage rsp = m_proxyAdmin.shutdownDeviceProxy( address, m_devicePort );
        if( null != rsp )
        {
            // save a copy for the return to the HTTP sender
            m_httpResultMsg = rsp;
            Integer stat = (Integer)rsp.getValue( "ADMINPROXYSTATUS" );
            if( null != stat )
            {
                m_proxyStatus = stat.intValue();
            }
            stat = (Integer)rsp.getValue( "ADMINRESULT" );
            if( null != stat )
            {
                String s = "";

                if( 1 == stat.intValue() )
                {
                    s = " Succeeded";
                }
                else
                {
                    s = " Failed";
                }

                System.out.println( "Target: " + m_strTarget + s );
            }
        }

        return m_proxyStatus;
    }

    synchronized public int getHTTPServerStatus()
    {
        // Online (6001) is decided only by whether this object holds a Server instance. The
        // running server is not queried.
        int m_httpStatus = 6002;
        if( null != m_httpServer )
        {
            m_httpStatus = 6001;
        }
        return m_httpStatus;
    }

    synchronized public int startHTTPServer( int port )
    {
        int m_httpStatus = 6002;

        // The whole HTTP stack is built only when no server exists. While one is running, a second
        // start creates nothing new.
        if( null == m_httpServer )
        {
            /*
             * The Socket Listener will listen for,
             * and accept incoming client connections.
             * It will then route to the handler.
             */
            m_socketListener = new SocketListener( 9000, this );
            // The listener uses the fixed port 9000 whatever port is passed in, and routes each
            // accepted socket to addClient.
            m_socketListener.startup();

            /*
             * Create the event thread that handles
             * the admin requests of the HTTP clients.
             */
            m_httpEventThread = new HTTPEventThread( this );
            // Started before the HTTP server so that sockets routed to addClient already have a
            // consumer. startup blocks until run is executing.
            m_httpEventThread.startup();
            /*
             * This just inits the class.
             * Nothing else is start at this point
             */
            m_httpServer = new Server();

            // The HTTP server listens on the port argument, which processCmdLineArgs sets to 9090.
            m_httpServer.startServer( port );

            // 6001 is what displayHTTPServerStatus shows as online.
            m_httpStatus = 6001;

        }

        return m_httpStatus;
    }

    synchronized public int shutdownHTTPServer()
    {
        int m_httpStatus = 6002;
        if( null != m_httpServer )
        {
            // Teardown runs in reverse order. The listener goes first so no new sockets arrive,
            // then the event thread (whose shutdown waits for its loop to end), then the server.
            // The method returns 6002 in both branches.
            m_socketListener.shutdown();
            m_socketListener = null;
            m_httpEventThread.shutdown();
            m_httpEventThread = null;
            m_httpServer.stopServer();
            m_httpServer = null;
        }
        return m_httpStatus;
    }

    /*
     * Thie handles the accepted connection
     */
    public void addClient( Object object )
    {
        // The listener hands connections over as Object, and the cast requires a Socket.
        Socket s = (Socket)object;

        // Each reader gets its own composer and protocol. It shares the HTTPEventThread queue and
        // event thread, which are the two objects run waits on and polls.
        SocketReader reader = new SocketReader(
                s, m_httpEventThread.m_httpQueue,
                new RouterMessageComposer(),
                new RouterMessageProtocol(),
                m_httpEventThread.m_eventThread );

        reader.start();
    }

    public static void main( String[] args )
    {
        // bApping keeps the prompt loop alive until processCmdLineArgs returns false, which
        // happens only for quit.
        boolean bApping = true;
        byte [] b = new byte[64];
        String s = "";
        int nResult = 0;
        VFJavaPOSAdmin admin = new VFJavaPOSAdmin();

        System.out.println( "VFJavaPOSAdmin" );

        // Arguments, unless the first is "help", are joined with single spaces into one command.
        // For example, {"log-level","3"} becomes "log-level 3". A "quit" given here ends the
        // program without showing the prompt.
        if (0 != args.length && 0 != args[0].compareTo( "help" ))
        {
            int i = 0;
            s = args[i];

            for( i = 1; i < args.length; i++ )
            {
                s = s + " " + args[i];
            }

            bApping = admin.processCmdLineArgs( s );
        }
        else
        {
            admin.displayHelpScreen();
        }

        /*
         * The JVM returns cr+lf
         * when the user presses enter on
         * windows platforms.
         */
        String osName = System.getProperty("os.name").toLowerCase(Locale.US);
        // nResult is the number of line-end bytes to drop from console input: 2 for CR+LF on
        // Windows and 1 for LF elsewhere.
        if (osName.indexOf("windows") > -1)
        {
            nResult = 2;
        }
        else
        {
            nResult = 1;
        }

        while( bApping )
        {
            try
            {
                System.out.println( "" );
                System.out.print( "Enter Target:" );
                // Reads up to 64 bytes per prompt. For example, typing log-status on Windows reads
                // 12 bytes and keeps the first 10.
                int nRead = System.in.read( b );
                s = new String( b, 0, nRead - nResult );
                bApping = admin.processCmdLineArgs( s );
            }
            catch( IOException ie )
            {
                // A read error is printed and the prompt is shown again; the loop does not end.
                ie.printStackTrace();
            }
        }

        // Reached only after quit. The two admins started in the constructor are shut down before
        // the process exits with status -1.
        admin.m_logAdmin.shutdown();
        admin.m_proxyAdmin.shutdown();

        System.out.println( "Leaving VFJavaPOSAdmin" );
        System.exit(-1);
    }

    /**
     * Parses one whitespace-separated command and runs it, returning false only for quit. Because
     * it is synchronized, console and HTTP commands run one at a time, and the admin methods it
     * calls re-enter the same lock.
     */
    synchronized public boolean processCmdLineArgs( String params )
    {
        boolean bApping = true;
        String strGuid = null;
        StringTokenizer st = new StringTokenizer( params );

        // must a target name
        if( false == st.hasMoreElements() )
        {
            System.out.println( "Invalid target, enter 'help' for a complete listing." );
            return bApping;
        }

        // The first token selects the command, compared case-sensitively. Any remaining tokens are
        // that command's parameters.
        String target = st.nextToken();

        if( 0 == target.compareTo( "quit" ) )
        {
            bApping = false;
        }
        else if( 0 == target.compareTo( "help" ) )
        {
            displayHelpScreen();
        }
        else if( 0 == target.compareTo( "http-status" ) )
        {
            int nHttpStatus = getHTTPServerStatus();
            m_strTarget = "http-status";
            displayHTTPServerStatus( nHttpStatus );
        }
        else if( 0 == target.compareTo( "http-start" ) )
        {
            int nHttpStatus = startHTTPServer( 9090 );
            m_strTarget = "http-start";
            displayHTTPServerStatus( nHttpStatus );
        }
        else if( 0 == target.compareTo( "http-stop" ) )
        {
            int nHttpStatus = shutdownHTTPServer();
            m_strTarget = "http-stop";
            displayHTTPServerStatus( nHttpStatus );
        }
        else if( 0 == target.compareTo( "log-status" ) )
        {
            int nLogStatus = getLogServerStatus();
            m_strTarget = "log-status";
            displaylogServerStatus( nLogStatus );
        }
        else if( 0 == target.compareTo( "log-start" ) )
        {
            // Status is read first, and the start is sent only when the server is offline (9007).
            // When it is already online, the current status is just displayed.
            int nLogStatus = getLogServerStatus();
            if( 9007 == nLogStatus )
            {
                m_strTarget = "log-start";
                nLogStatus = startLogServer();
            }
            displaylogServerStatus( nLogStatus );
        }
        else if( 0 == target.compareTo( "log-stop" ) )
        {
            // The stop is sent only while the status is 9008. Any other value skips the call and
            // only the display runs.
            int nLogStatus = getLogServerStatus();
            try
            {
                if( 9008 == nLogStatus )
                {
                    m_strTarget = "log-stop";
                    nLogStatus = shutdownLogServer();
                }
            }
            catch( IOException ie )
            {
                ie.printStackTrace();
            }
            displaylogServerStatus( nLogStatus );
        }
        else if( 0 == target.compareTo( "log-roll" ) )
        {
            // No status line is displayed for log-roll. The only output is the Target line from
            // switchLogFile, and only when the server reports 9008.
            int nLogStatus = getLogServerStatus();
            try
            {
                if( 9008 == nLogStatus )
                {
                    m_strTarget = "log-roll";
                    switchLogFile();
                }
            }
            catch( IOException ie )
            {
                ie.printStackTrace();
            }
        }
        else if( 0 == target.compareTo( "log-level" ) )
        {
            try
            {
                // get level
                if( false == st.hasMoreElements() )
                {
                    System.out.println( "invalid parameter (1) [0 - 7] (level) " +
                        "must be a number between 0 and 7.");
                    return bApping;
                }

                // go get the parameter
                String str = st.nextToken();
                // Only the first character is read and turned into a digit. For example, "3" gives
                // 51 - 48 = 3, "12" gives 1, and "a" gives 49, which the range check rejects.
                char ch = str.charAt( 0 );
                int nLevel = (int)(ch - 48);

                // validate it
                if( (0 > nLevel) || (7 < nLevel) )
                {
                    System.out.println( "invalid parameter (1) [0 - 7] (level) " +
                        "must be a number between 0 and 7.");
                    return bApping;
                }

                // check if the log is online
                // update the log level
                int nLogStatus = getLogServerStatus();
                // The level changes only while the log server reports 9008. Otherwise the command
                // has no effect and prints nothing.
                if( 9008 == nLogStatus )
                {
                    m_strTarget = "log-level";
                    updateLogLevel(nLevel);
                }
            }
            catch( IOException ie )
            {
                ie.printStackTrace();
            }
        }
        else if( 0 == target.compareTo( "log-file" ) )
        {
            try
            {
                // get file name
                if( false == st.hasMoreElements() )
                {
                    System.out.println( "invalid parameter (1) [name] " +
                            "expecting a fully qualified path and name." );
                    return bApping;
                }

                // go get the parameter
                String filename = st.nextToken();

                // check if the log is online
                // update the log file name
                int nLogStatus = getLogServerStatus();
                // As with log-level, the new name is sent only while the status is 9008.
                if( 9008 == nLogStatus )
                {
                    m_strTarget = "log-file";
                    updateLogFileName( filename );
                }
            }
            catch( IOException ie )
            {
                ie.printStackTrace();
            }
        }
        else if( 0 == target.compareTo( "proxy-status" ) )
        {
            int nDevicePort = -1;
            String ipaddress = null;

            if( false == st.hasMoreElements() )
            {
                System.out.println( "invalid parameter (1) [ip] (ipaddress)." );
                System.out.println( "default parameters [localhost] [9800]" );
                return bApping;
            }

            // The address token is passed on unchecked. Only the port is validated.
            ipaddress = st.nextToken();

            if( false == st.hasMoreElements() )
            {
                System.out.println( "invalid parameter (2) [p] (port number)." );
                System.out.println( "default parameters [localhost] [9800]" );
                return bApping;
            }

            String strPort = st.nextToken();

            // isNumber accepts ASCII digits only, so a token like "-1" or "80a" is rejected before
            // parseInt.
            if( false ==  isNumber( strPort ) )
            {
                System.out.println( "invalid parameter (2), numbers only." );
                return bApping;
            }

            nDevicePort = Integer.parseInt( strPort );

            m_strTarget = "proxy-status";
            int nProxyStatus = getDeviceProxyStatus( ipaddress, nDevicePort );
            displaydeviceProxyStatus( nProxyStatus );
        }
        else if( 0 == target.compareTo( "proxy-start" ) )
        {
            // proxy-start takes only a port. The proxy is started by this process's
            // DeviceProxyAdmin.
            int nDevicePort = -1;

            if( false == st.hasMoreElements() )
            {
                System.out.println( "invalid parameter [p] (port number." );
                return bApping;
            }

            String strPort = st.nextToken();

            if( false ==  isNumber( strPort ) )
            {
                System.out.println( "invalid parameter, numbers only." );
                return bApping;
            }

            nDevicePort = Integer.parseInt( strPort );

            // Set before the call so the Target line printed by startDeviceProxy names this
            // command.
            m_strTarget = "proxy-start";
            int nProxyStatus = startDeviceProxy( nDevicePort );
            displaydeviceProxyStatus( nProxyStatus );
        }
        else if( 0 == target.compareTo( "proxy-stop" ) )
        {
            int nDevicePort = -1;
            String ipaddress = null;

            if( false == st.hasMoreElements() )
            {
                System.out.println( "invalid parameter (1) [ip] (ipaddress)." );
                System.out.println( "default parameters [localhost] [9800]" );
                return bApping;
            }

            ipaddress = st.nextToken();

            if( false == st.hasMoreElements() )
            {
                System.out.println( "invalid parameter (2) [p] (port number)." );
                System.out.println( "default parameters [localhost] [9800]" );
                return bApping;
            }

            String strPort = st.nextToken();

            if( false ==  isNumber( strPort ) )
            {
                System.out.println( "invalid parameter (2), numbers only." );
                return bApping;
            }

            // Same checks as proxy-status: an address token, then an all-digit port token.
            nDevicePort = Integer.parseInt( strPort );

            m_strTarget = "proxy-stop";
            int nProxyStatus = shutdownDeviceProxy( ipaddress, nDevicePort );
            displaydeviceProxyStatus( nProxyStatus );
        }
        else
        {
            System.out.println( "Invalid target, enter 'help' for a complete listing." );
        }

        return bApping;
    }

    /**
     * Lists the command words processCmdLineArgs recognises. A first program argument of "help"
     * also brings it up.
     */
    public void displayHelpScreen()
    {
        System.out.println("");
        System.out.println("");
        System.out.println("help:");
        System.out.println("");
        System.out.println("     Run VFJavaPOSAdmin with one of the following targets:");
        System.out.println("     -----------------------------------------------------------------------");
        System.out.println("     help                   Displays this message.");
        System.out.println("     http-status            Returns status of HTTP server.");
        System.out.println("     http-start             Starts the HTTP server.");
        System.out.println("     http-stop              Stops the HTTP server.");
        System.out.println("     log-status             Returns status of log server.");
        System.out.println("     log-start              Starts the log server.");
        System.out.println("     log-stop               Stops the log server.");
        System.out.println("     log-roll               Back up current log file and start new one.");
        System.out.println("     log-level [0 to 7]     Changes the logging level, updates all clients.");
        System.out.println("     log-file [name]        Changes the logfile name, must be complete path" );
        System.out.println("     proxy-status [ip] [p]  Returns status of device proxy.");
        System.out.println("     proxy-start [p]        Creates instance of device proxy at given port.");
        System.out.println("     proxy-stop [ip] [p]    Stops a given device proxy.");
        System.out.println("     quit                   Exits this program.");
    }

    /**
     * Any status other than 6002 is shown as online. The text is also kept in m_resultData.
     */
    private void displayHTTPServerStatus( int status )
    {
        if( 6002 == status )
        {
            m_resultData = "HTTPServer is offline.";
            System.out.println( m_resultData );
        }
        else
        {
            m_resultData = "HTTPServer is online.";
            System.out.println( m_resultData );
        }
    }

    /**
     * Only 9007 reads as offline. For example, 9008 or any other value prints online.
     */
    private void displaylogServerStatus( int status )
    {
        if( 9007 == status )
        {
            m_resultData = "LogServer is offline.";
            System.out.println( m_resultData );
        }
        else
        {
            m_resultData = "LogServer is online.";
            System.out.println( m_resultData );
        }
    }

    /**
     * Only 5002 reads as offline. Every other returned status is shown as online.
     */
    private void displaydeviceProxyStatus( int status )
    {
        if( 5002 == status )
        {
            m_resultData = "Device proxy is offline.";
            System.out.println( m_resultData );
        }
        else
        {
            m_resultData = "Device proxy is online.";
            System.out.println( m_resultData );
        }
    }

    /**
     * Each character must lie strictly between 47 and 58, which covers '0' to '9'. For example,
     * "9800" passes and "98.0" fails at '.'. An empty string returns true.
     */
    public boolean isNumber( String s )
    {
        boolean isnumber = true;

        for( int i = 0; i < s.length(); i++ )
        {
            char ch = s.charAt( i );
            if( (47 >= ch) || (58 <= ch) )
            {
                isnumber = false;
                break;
            }
        }

        return isnumber;
    }

    /**
     * This class will create a thread to read events.
     *
     */
    private static class HTTPEventThread extends Thread
    {
        /**
         * Filled by the SocketReader instances created in addClient and by shutdown, and drained
         * only by run.
         */
        public LinkedQueue m_httpQueue = null;

        private Latch m_StartupLatch = null; // gets released once the thread is running
        private Latch m_ShutdownLatch = null; // gets released whenever thread is to exit
        private boolean m_bKeepRunning = false; // if true, the thread keeps running

        /*
         * One event thread to receive new incoming socket connections.
         */
        private EventContainer m_eventContainer = null;
        /**
         * Public so addClient can give it to each SocketReader. run waits on it before polling the
         * queue.
         */
        public EventThread m_eventThread = null;

        /**
         * Outer console instance whose commands and shared reply fields this thread uses.
         */
        private final VFJavaPOSAdmin admin;

        public HTTPEventThread( VFJavaPOSAdmin admin )
        {
            // The thread is only constructed here. startup must be called to run it.
            this.admin = admin;
            m_httpQueue = new LinkedQueue();
            m_StartupLatch = new Latch();
            m_ShutdownLatch = new Latch();
            m_bKeepRunning = false;

            /*
             * Create a 2 event thread to
             * receive incoming sock connections, and
             * to Receive message from our threads
             */
            m_eventContainer = new EventContainer();
            m_eventThread = null;

            m_eventContainer.CreateEvent( 300, true );
            m_eventContainer.CreateEvent( 999, false );
            m_eventThread = new EventThread( m_eventContainer );

        }

        public boolean startup()
        {
            boolean bstatus = true;

            // A repeated startup while running returns true without starting the thread again.
            if( true == m_bKeepRunning )
            {
                return bstatus;
            }

            try
            {
                m_bKeepRunning = true;
                // The flag is set before start so the loop in run sees true on entry. The latch
                // wait makes startup return only after run has begun.
                this.start();
                m_StartupLatch.acquire();
            }
            catch( InterruptedException ih )
            {
                bstatus = false;
                System.out.println( "InterruptedException during start up." );
            }

            return bstatus;
        }

        public boolean shutdown()
        {
            boolean bstatus = true;

            if( false == m_bKeepRunning )
            {
                return bstatus;
            }

            try
            {
                // Clearing the flag lets run leave its loop at the next loop test. The queued
                // type-120 message has no ADMINMSGTYPE, so if it is polled, the null check skips
                // it.
                m_bKeepRunning = false;

                RouterMessage rmsg = new RouterMessage();
                // instrument the message
                rmsg.setValue( "MSGTYPE", new Integer( 120 ));
                m_httpQueue.put( rmsg );

                // now we wait for the thread to release the latch
                m_ShutdownLatch.acquire();
            }
            catch( Exception e )
            {
                bstatus = false;
                System.out.println( "Exception occurred during shutdown." );
            }

            return bstatus;
        }


        public void run()
        {
            int nQidx = 0;
            int nTimeout = 0;
            int nResult = 998;
            String strAppGuid = "";
            RouterMessage message = null;
            Object handler = null;

            // Names the worker thread for diagnostics.
            Thread.currentThread().setName( "VFJavaPOSAdmin" );

            // This must come before the loop, or startup would block forever on the latch.
            m_StartupLatch.release(); // release it so that the startup()method knows we're alive


            /*
             * How long should any given attempt
             * on the queue stay blocked
             */
            int timeout = 25;

            /*
             * How many milliseconds to wait for connections
             */
            int dwWaitForConnection = 5000;

            while( true == m_bKeepRunning )
            {
                try
                {
                    // First do we have any incoming connections
                    nResult = m_eventThread.WaitForMultipleObjects( dwWaitForConnection );

                    // A result of 998 skips the poll and returns to the loop test, which is where
                    // a cleared m_bKeepRunning is noticed.
                    if( nResult == 998 )
                    {
                        continue;
                    }

                    // ok now we have something,
                    // so does it have anything useful
                    message = (RouterMessage) m_httpQueue.poll( timeout );
                    // nothing queued yet, try again
                    if( null == message )
                    {
                        // A signal with an empty queue after the short poll is ignored until the
                        // next pass.
                        continue;
                    }

                    String cmd = null;
                    String param = null;
                    Integer target = null;
                    String ipaddress = null;
                    Integer port = null;

                    // we've got a valid message, deal with it
                    target = (Integer)message.getValue( "ADMINMSGTYPE" );
                    // Messages without ADMINMSGTYPE, including the shutdown message, are dropped
                    // without a reply.
                    if( null == target )
                    {
                        // invalid message, get the next one
                        continue;
                    }

                    // Each request type is turned into the same command text the console accepts,
                    // so both paths share processCmdLineArgs. For example, type 9006 with
                    // ADMINPROXYIP localhost and ADMINPROXYPORT 9800 becomes "proxy-status
                    // localhost 9800".
                    switch( target.intValue() )
                    {
                        case 9001:
                            cmd = "log-status";
                            System.out.println( "log-status (via HTTP)" );
                        break;
                        case 9002:
                            cmd = "log-start";
                            System.out.println( "log-start (via HTTP)" );
                        break;
                        case 9003:
                            cmd = "log-stop";
                            System.out.println( "log-stop (via HTTP)" );
                        break;
                        case 9004:
                            cmd = "log-roll";
                            System.out.println( "log-roll (via HTTP)" );
                        break;
                        case 9005:
                            cmd = "log-level";
                            System.out.println( "log-level (via HTTP)" );
                            // The level string is appended as is. processCmdLineArgs uses only its
                            // first character.
                            param = (String)message.getValue( "ADMINLOGLEVELPARAM" );
                            if( null != param )
                            {
                                cmd = cmd + " " + param;
                            }
                        break;
                        case 9006:
                            cmd = "proxy-status";
                            System.out.println( "proxy-status (via HTTP)" );
                            ipaddress = (String)message.getValue( "ADMINPROXYIP" );
                            if( null != ipaddress )
                            {
                                cmd = cmd + " " + ipaddress;
                            }
                            // A missing address or port leaves the command short, and
                            // processCmdLineArgs then rejects it without calling the proxy admin.
                            port = (Integer)message.getValue( "ADMINPROXYPORT" );
                            if( null != port )
                            {
                                cmd = cmd + " " + port.toString();
                            }
                        break;
                        case 9007:
                            cmd = "proxy-start";
                            System.out.println( "proxy-start (via HTTP)" );
                            // Only the port is appended for proxy-start.
                            ipaddress = "localhost";
                            port = (Integer)message.getValue( "ADMINPROXYPORT" );
                            if( null != port )
                            {
                                cmd = cmd + " " + port.toString();
                            }
                        break;
                        case 9008:
                            cmd = "proxy-stop";
                            System.out.println( "proxy-stop (via HTTP)" );
                            ipaddress = (String)message.getValue( "ADMINPROXYIP" );
                            if( null != ipaddress )
                            {
                                cmd = cmd + " " + ipaddress;
                            }
                            port = (Integer)message.getValue( "ADMINPROXYPORT" );
                            if( null != port )
                            {
                                cmd = cmd + " " + port.toString();
                            }
                        break;
                        case 9009:
                            // This type runs no command, because cmd stays null. The reply is
                            // built here and sent unchanged below.
                            admin.m_resultData = "VFLogicalNames";
                            admin.m_httpResultMsg = new RouterMessage();
                            admin.m_httpResultMsg.setValue( "ADMINRESULTDATA", admin.m_resultData );
                        break;
                        default:
                        // Unknown request types are dropped without any reply to the client.
                        continue;
                    }

                    // now go do the job
                    if( null != cmd )
                    {
                        // Cleared first so an earlier request's reply is never resent. Commands
                        // that reach no admin method leave it null.
                        admin.m_httpResultMsg = null;
                        admin.processCmdLineArgs( cmd );
                    }

                    System.out.println( "" );
                    // Reprints the console prompt, since the command output has interrupted what
                    // the user sees.
                    System.out.print( "Enter Target:" );

                    // we don't normally get here, but just in case,
                    // we really don't want a null pointer exception
                    if( null == admin.m_httpResultMsg )
                    {
                        // For example, http-status or a rejected parameter produces no admin
                        // response, so the client receives ADMINRESULT 0.
                        admin.m_httpResultMsg = new RouterMessage();
                        // attach the default result and return it
                        // this'll atleast fail on the client side
                        admin.m_httpResultMsg.setValue( "ADMINRESULT", new Integer( 0 ));
                    }

                    // get socket an instrument it
                    Socket socket = (Socket)message.getValue( "SOCKET" );

                    // send the result back to the HTTP client
                    admin.m_httpResultMsg.setValue( "HTTPMSGTYPE", new Integer( 6002 ));
                    // Every reply is tagged HTTPMSGTYPE 6002 before it is written. A message
                    // without a SOCKET entry is still processed but gets no reply.
                    sendToClient( socket, admin.m_httpResultMsg );
                }
                catch( InterruptedException e )
                {
                    // An interrupt is printed, and the loop continues while the flag stays set.
                    System.out.println( "InterruptedException" );
                }
            } // while

            // release latch, we're out
            m_ShutdownLatch.release();
        }

        private void sendToClient( Socket socket, RouterMessage message )
        {
            // Serializes with the outer admin's composer and writes the bytes to the socket's
            // stream without closing it. Write errors are only printed.
            if( null == socket )
            {
                return;
            }
            try
            {
                DataOutputStream out = new DataOutputStream( socket.getOutputStream() );
                byte[] msg = admin.m_messageComposer.serialize( message );
                out.write(msg);
            }
            catch( IOException e )
            {
                System.out.println( "Error sending message to Client" );
            }
        }
    }
}
