/*
 * Serves an HTML page that forwards log-server commands to a listener on this machine and shows
 * its reply. service turns the POST body or the GET parameters into a LookupTable. dispatchCommand
 * writes the header, runs the routine picked by the first name, then writes the control forms and
 * the footer, which closes the stream. Each routine sends a RouterMessage through sendToAdmin,
 * whose SocketReader shares m_adminQueue and m_eventThread, then waits on the event thread and
 * polls the queue for the reply. Request, response, image base and socket live in fields, so
 * service is synchronized and closes the socket last.
 */
package com.solralio.httpserver;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.events.EventContainer;
import com.solralio.events.EventThread;
import com.solralio.httpserver.servlet.ServletException;
import com.solralio.httpserver.servlet.ServletInputStream;
import com.solralio.httpserver.servlet.ServletOutputStream;
import com.solralio.httpserver.servlet.http.HttpServlet;
import com.solralio.httpserver.servlet.http.HttpServletRequest;
import com.solralio.httpserver.servlet.http.HttpServletResponse;
import com.solralio.router.RouterMessage;
import com.solralio.router.RouterMessageComposer;
import com.solralio.router.RouterMessageProtocol;
import com.solralio.router.SocketReader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;

/**
 * The fields below hold per-request state that each call to service overwrites. The event, event
 * thread and queue made in the constructor live as long as the instance and are reused by every
 * command.
 */
public class VFLogServlet extends HttpServlet
{
    // Holds the request from the Web Server
    private HttpServletRequest  m_req = null;
    // Holds the response to the Web Server
    private HttpServletResponse m_res = null;
    /**
     * Owns the event the command routines wait for; it is registered once, in the constructor,
     * before the event thread is built from it.
     */
    private EventContainer      m_eventContainer = new EventContainer();
    /**
     * Waited on by each command routine and also handed to every SocketReader started by
     * sendToAdmin, so the reader and the waiting routine meet through this object.
     */
    private EventThread         m_eventThread = null;
    /**
     * Receives reply RouterMessages: sendToAdmin gives it to the SocketReader, and the command
     * routines poll it after event 300 fires. Only poll takes items out, so a reply that arrives
     * after a routine stops polling stays queued for a later poll.
     */
    private LinkedQueue         m_adminQueue = null;
    /**
     * Set by sendToAdmin to the connection opened for the current command, then closed and reset
     * to null at the end of service; it stays null when no socket could be created.
     */
    private Socket              m_adminSocket = null;
    /**
     * Prefix for image URLs, rebuilt from the request in every service call before any HTML is
     * written, so header, status and footer images point back at the scheme, host and port the
     * browser used.
     */
    private String              m_imageBase = "";


    /***********************************************************************
     *
     * Create a new instance of VFLogServlet
     *
     **********************************************************************/
    public VFLogServlet()
    {
        // Setup EventThread processing.
        m_adminQueue = new LinkedQueue();
        // Registers event number 300, the index on which the command routines poll m_adminQueue;
        // it must exist before the EventThread below is built on the container.
        m_eventContainer.CreateEvent(300, true);
        m_eventThread = new EventThread(m_eventContainer);
    }


    /***********************************************************************
     *
     * VFLogServlet Info
     *
     **********************************************************************/
    public String getServletInfo()
    {
        return("VFLog Servlet");
    }


    /***********************************************************************
     *
     * Handle a GET or POST request and dispatch the contained command.
     *
     ***********************************************************************/
    public synchronized void service(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
    {
        // Kept in fields because the command and HTML builder methods take no parameters and read
        // the response from here; synchronized on service keeps a second request from replacing
        // them mid-command.
        m_req = req;
        m_res = res;

        // Preset the HTTP Status & Data Type
        m_res.setStatus(200);
        // Status and type are set before the stream is fetched and anything is written, since
        // every later method prints HTML to this same response stream.
        m_res.setContentType("text/html");
        // Each builder and command routine fetches this stream again. m_imageBase, built next from
        // scheme, server name and port, ends in ':8080/res/' for a request arriving on port 8080.
        ServletOutputStream out = m_res.getOutputStream();

        // Build base uri for images.
        m_imageBase = m_req.getScheme()
                      + "://"
                      + m_req.getServerName()
                      + ":"
                      + m_req.getServerPort()
                      + "/res/";
        // Filled by either branch below from a string of name=value pairs joined by '&', then
        // handed to dispatchCommand.
        LookupTable lookupTable = null;

        // Let's check for incoming GETs and POSTs.
        if (0 == m_req.getMethod().compareToIgnoreCase("POST"))
        {
            // Read the input data from the POST stream.
            try {
            // Any method other than POST, compared ignoring case, takes the GET branch. Here the
            // body is read as raw bytes rather than through getParameter, then parsed like a query
            // string.
            ServletInputStream sis = req.getInputStream();
            // If this length is negative, remaining stays negative, the countdown never runs and
            // reading goes on until read returns -1. A length of 0 skips the loop and yields an
            // empty body.
            int contentLength = m_req.getContentLength();
            ByteArrayOutputStream postData = new ByteArrayOutputStream();
            // At most 1024 bytes are requested per call. For a length of 2500 the loop asks for
            // 1024, 1024 and then 452 bytes; if read returns fewer, remaining shrinks only by what
            // actually arrived.
            byte postBuffer[] = new byte[1024];
            int remaining = contentLength;
            while (0 != remaining)
            {
                int toRead = postBuffer.length;
                // Only a positive remainder smaller than the buffer shortens the request, so the
                // read never asks for bytes past the declared body length.
                if (remaining > 0 && remaining < toRead)
                {
                    toRead = remaining;
                }
                int bytesRead = sis.read(postBuffer, 0, toRead);
                // A negative count means end of stream; stopping here keeps a body shorter than
                // its declared length from looping forever.
                if (bytesRead < 0)
                {
                    break;
                }
                postData.write(postBuffer, 0, bytesRead);
                if (remaining > 0)
                {
                    remaining -= bytesRead;
                }
            }
            // The bytes are decoded with the platform default charset, then split on '&' and '='
            // into the table.
            String postStr = new String(postData.toByteArray());
            QueryStringParser qsc = new QueryStringParser(postStr, "&", "=");
            lookupTable = qsc.parse();
            String names[] = lookupTable.getNames();
            String values[] = lookupTable.getValues();

            out.println("");
            // dispatchCommand sits inside the try. An IOException from reading the body or from
            // the command's own output therefore lands in the catch below, which only prints to
            // the console and leaves the rest of the page unwritten.
            dispatchCommand(lookupTable);
            }
            catch (IOException ioEx)
            {
                System.out.println("IOException while reading POST data");
            }
        }
        else
        {
            // Must be a GET, read path parameters.
            Enumeration eParams = m_req.getParameterNames();
            String paramName;
            String getStr = "";

            // Rebuilds a query string from the decoded parameters, each pair followed by '&'.
            // Parameters a=1 and b=2 become 'a=1&b=2&' in enumeration order, so the same parser
            // serves both branches.
            while (eParams.hasMoreElements())
            {
                paramName = (String) eParams.nextElement();
                String value = m_req.getParameter(paramName);
                getStr += paramName + "=" + value + "&";
            }

            QueryStringParser qsc = new QueryStringParser(getStr, "&", "=");
            lookupTable = qsc.parse();
            String names[] = lookupTable.getNames();

            // Dump the output
            out.println("");
            // No try surrounds this call, so an IOException from the command output propagates out
            // of service.
            dispatchCommand(lookupTable);
        }

        // Closed only after dispatchCommand returns, because the command routine needs the
        // connection open while it waits for the reply. The field is reset so the next request
        // starts without one.
        if (null != m_adminSocket)
        {
            m_adminSocket.close();
            m_adminSocket = null;
        }
    }


    /***********************************************************************
     *
     * Dispatch to a specific routine for commands.
     *
     ***********************************************************************/
    private void dispatchCommand(LookupTable lookupTable)
    throws ServletException, IOException
    {
        // Don't know how we would get more then a single name in the table
        // passed on to us but its here we decide on which routine to call.
        String names[] = lookupTable.getNames();
        // Only the first name selects the command, and the comparisons ignore case, so a name sent
        // as StartLogServer matches STARTLOGSERVER. An empty table gives an empty command that
        // matches nothing; the header, forms and footer are still drawn.
        String command = (names.length > 0) ? names[0] : "";

        // Respond with header
        buildResponseHeader("VFEventLog Administration");

        // The header is written before the routine runs, so the routine's status image and text
        // land inside the PRE block the header opens.
        if (0 == command.compareToIgnoreCase("GETLOGSTATUS"))
        {
            getLogStatus();
        }
        else if (0 == command.compareToIgnoreCase("STARTLOGSERVER"))
        {
            startLogServer();
        }
        else if (0 == command.compareToIgnoreCase("STOPLOGSERVER"))
        {
            stopLogServer();
        }
        else if (0 == command.compareToIgnoreCase("ROLLLOGFILE"))
        {
            switchLogFile();
        }
        else if (0 == command.compareToIgnoreCase("SETLOGLEVEL"))
        {
            // Only this command needs the table, because it also reads the Level value chosen in
            // the form that buildResponseBody writes.
            setLogLevel(lookupTable);
        }

        // Respond with data
        buildResponseBody();

        // Respond with footer
        buildResponseFooter();
    }


    /***********************************************************************
     *
     * Ask the admin listener for the log status and print it.
     *
     ***********************************************************************/
    private void getLogStatus()
    throws ServletException, IOException
    {
        int eventIndex;
        String resultData = "No response.";
        String targetHost = "";

        // Message type 9001 carries no other fields; the reply is read for ADMINRESULTDATA and
        // ADMINLOGSTATUS.
        RouterMessage rmToSend = new RouterMessage();
        rmToSend.setValue("ADMINMSGTYPE", new Integer(9001));
        // sendToAdmin returns right after starting the reader, and the loop below collects the
        // reply. If the connection failed, nothing is sent and no reader is started for this
        // request.
        sendToAdmin(rmToSend);

        // Wait in a loop until a response arrives or the wait times out.
        do
        {
            // Each pass waits with a limit of 5000 and repeats until the returned index is 998.
            // Index 300 is the event registered in the constructor.
            eventIndex = m_eventThread.WaitForMultipleObjects(5000);

            try
            {
                // Get stream to write access to output
                ServletOutputStream out = m_res.getOutputStream();

                // On index 300 the queue is polled for up to 25 milliseconds. LinkedQueue.poll
                // returns null when nothing arrives and throws InterruptedException when
                // interrupted; the catch below absorbs that and the loop goes on.
                if (300 == eventIndex)
                {
                    rmToSend = (RouterMessage) m_adminQueue.poll(25);
                    Integer logStatus = null;
                    String imageSource;

                    // Unlike the other command routines, a null poll here still prints a
                    // question-mark image with the preset 'No response.' text and ends the loop.
                    if (null != rmToSend)
                    {
                        resultData = (String) rmToSend.getValue("ADMINRESULTDATA");
                        logStatus = (Integer) rmToSend.getValue("ADMINLOGSTATUS");
                    }

                    // Did we get a good status update.
                    if (null == logStatus)
                    {
                        // A missing status shows the question mark, whether no reply came or the
                        // reply lacked ADMINLOGSTATUS.
                        imageSource = "questionmark.gif";
                    }
                    else
                    {
                        // Otherwise decide status.
                        int iLogStatus = 9007;
                        if (null != logStatus)
                        {
                            iLogStatus = logStatus.intValue();
                        }

                        // Any status other than 9008 shows the red image and only 9008 shows
                        // green; a reply with status 9007, for example, renders redlight.gif
                        // followed by its ADMINRESULTDATA text.
                        imageSource = "redlight.gif";
                        if (9008 == iLogStatus)
                        {
                            imageSource = "greenlight.gif";
                        }
                    }

                    out.println("<IMG SRC=\"" + m_imageBase + imageSource + "\">");
                    out.println("");
                    out.println(resultData);
                    // break leaves the do-while at once, so one handled reply ends the wait
                    // whatever the next index would have been.
                    break;
                }
                // Any index other than 300 prints this fallback and, unless it was 998, waits
                // again, so several fallback lines can appear before a reply arrives.
                out.println("<IMG SRC=\"" + m_imageBase + "questionmark.gif\">");
                out.println("LogServer Status: Unknown");
            }
            catch (InterruptedException ieEx)
            {
                // NoOp
            }
        }
        while (998 != eventIndex);
    }

    /***********************************************************************
     *
     * Ask the admin listener to start the log server and print the result.
     *
     ***********************************************************************/
    private void startLogServer()
    throws ServletException, IOException
    {
        int eventIndex;
        String resultData = "No response.";
        String targetHost = "";

        RouterMessage rmToSend = new RouterMessage();
        // Same send-and-wait pattern as getLogStatus with message type 9002; only the handling of
        // a missing reply differs.
        rmToSend.setValue("ADMINMSGTYPE", new Integer(9002));
        sendToAdmin(rmToSend);

        // Wait in a loop until a response arrives or the wait times out.
        do
        {
            eventIndex = m_eventThread.WaitForMultipleObjects(5000);

            try
            {
                // Get stream to write access to output
                ServletOutputStream out = m_res.getOutputStream();

                if (300 == eventIndex)
                {
                    rmToSend = (RouterMessage) m_adminQueue.poll(25);
                    // A null poll prints nothing and loops back to wait again, so output appears
                    // only for a real reply or for an index other than 300.
                    if (null != rmToSend)
                    {
                        resultData = (String) rmToSend.getValue("ADMINRESULTDATA");
                        Integer logStatus = (Integer) rmToSend.getValue("ADMINLOGSTATUS");
                        String imageSource;

                        // Decide state of the LOG status first.
                        if (null == resultData || null == logStatus)
                        {
                            // A missing result text also forces the question mark here, whereas
                            // getLogStatus checks only the status.
                            imageSource = "questionmark.gif";
                        }
                        else
                        {
                            // Otherwise decide status.
                            int iLogStatus = 9007;
                            if (null != logStatus)
                            {
                                iLogStatus = logStatus.intValue();
                            }

                            // Status 9008 gives the green image and any other value gives red.
                            imageSource = "redlight.gif";
                            if (9008 == iLogStatus)
                            {
                                imageSource = "greenlight.gif";
                            }
                        }

                        out.println("<IMG SRC=\"" + m_imageBase + imageSource + "\">");
                        out.println("");
                        out.println(resultData);
                        break;
                    }
                }
                else
                {
                    // Reached for every index other than 300, including the final 998, which
                    // prints this fallback once more before the loop condition ends the wait.
                    out.println("<IMG SRC=\"" + m_imageBase + "questionmark.gif\">");
                    out.println("LogServer Status: Unknown");
                }
            }
            catch (InterruptedException ieEx)
            {
                // NoOp
            }
        }
        while (998 != eventIndex);
    }


    /***********************************************************************
     *
     * Ask the admin listener to stop the log server and print the result.
     *
     ***********************************************************************/
    private void stopLogServer()
    throws ServletException, IOException
    {
        int eventIndex;
        String resultData = "No response.";
        String targetHost = "";

        RouterMessage rmToSend = new RouterMessage();
        // Message type 9003; the waiting and rendering below match startLogServer exactly.
        rmToSend.setValue("ADMINMSGTYPE", new Integer(9003));
        sendToAdmin(rmToSend);

        // Wait in a loop until a response arrives or the wait times out.
        do
        {
            eventIndex = m_eventThread.WaitForMultipleObjects(5000);

            try
            {
                // Get stream to write access to output
                ServletOutputStream out = m_res.getOutputStream();

                if (300 == eventIndex)
                {
                    // A null poll prints nothing here either, and the routine keeps waiting until
                    // a reply or index 998.
                    rmToSend = (RouterMessage) m_adminQueue.poll(25);
                    if (null != rmToSend)
                    {
                        resultData = (String) rmToSend.getValue("ADMINRESULTDATA");
                        Integer logStatus = (Integer) rmToSend.getValue("ADMINLOGSTATUS");
                        String imageSource;

                        // Decide state of the LOG status first.
                        if (null == resultData || null == logStatus)
                        {
                            imageSource = "questionmark.gif";
                        }
                        else
                        {
                            // Otherwise decide status.
                            int iLogStatus = 9007;
                            if (null != logStatus)
                            {
                                iLogStatus = logStatus.intValue();
                            }

                            imageSource = "redlight.gif";
                            if (9008 == iLogStatus)
                            {
                                imageSource = "greenlight.gif";
                            }
                        }

                        out.println("<IMG SRC=\"" + m_imageBase + imageSource + "\">");
                        out.println("");
                        out.println(resultData);
                        break;
                    }
                }
                else
                {
                    out.println("<IMG SRC=\"" + m_imageBase + "questionmark.gif\">");
                    out.println("LogServer Status: Unknown");
                }
            }
            catch (InterruptedException ieEx)
            {
                // NoOp
            }
        }
        while (998 != eventIndex);
    }


    /***********************************************************************
     *
     * Ask the admin listener to roll the log file and print the result.
     *
     ***********************************************************************/
    private void switchLogFile()
    throws ServletException, IOException
    {
        int eventIndex;
        String resultData = "No response.";
        String targetHost = "";

        RouterMessage rmToSend = new RouterMessage();
        // Message type 9004, sent for the ROLLLOGFILE command; reply handling matches
        // startLogServer.
        rmToSend.setValue("ADMINMSGTYPE", new Integer(9004));
        sendToAdmin(rmToSend);

        // Wait in a loop until a response arrives or the wait times out.
        do
        {
            eventIndex = m_eventThread.WaitForMultipleObjects(5000);

            try
            {
                // Get stream to write access to output
                ServletOutputStream out = m_res.getOutputStream();

                if (300 == eventIndex)
                {
                    rmToSend = (RouterMessage) m_adminQueue.poll(25);
                    if (null != rmToSend)
                    {
                        resultData = (String) rmToSend.getValue("ADMINRESULTDATA");
                        Integer logStatus = (Integer) rmToSend.getValue("ADMINLOGSTATUS");
                        String imageSource;

                        // Decide state of the LOG status first.
                        if (null == resultData || null == logStatus)
                        {
                            imageSource = "questionmark.gif";
                        }
                        else
                        {
                            // Otherwise decide status.
                            int iLogStatus = 9007;
                            if (null != logStatus)
                            {
                                iLogStatus = logStatus.intValue();
                            }

                            imageSource = "redlight.gif";
                            if (9008 == iLogStatus)
                            {
                                imageSource = "greenlight.gif";
                            }
                        }

                        out.println("<IMG SRC=\"" + m_imageBase + imageSource + "\">");
                        out.println("");
                        out.println(resultData);
                        break;
                    }
                }
                else
                {
                    out.println("<IMG SRC=\"" + m_imageBase + "questionmark.gif\">");
                    out.println("LogServer Status: Unknown");
                }
            }
            catch (InterruptedException ieEx)
            {
                // NoOp
            }
        }
        while (998 != eventIndex);
    }


    /***********************************************************************
     *
     * Ask the admin listener to set the logging level and print the result.
     *
     ***********************************************************************/
    private void setLogLevel(LookupTable lookupTable)
    throws ServletException, IOException
    {
        // Level is the OPTION value from the form's SELECT named Level, 0 to 7 when that form is
        // used. If the request has no Level pair, whatever getValue returns for a missing name is
        // sent on unchanged.
        String logLevel = lookupTable.getValue("Level");
        int eventIndex;
        String resultData = "No response.";
        String targetHost = "";

        RouterMessage rmToSend = new RouterMessage();
        rmToSend.setValue("ADMINMSGTYPE", new Integer(9005));
        // The level travels as the raw string read from the request, next to message type 9005,
        // without being parsed.
        rmToSend.setValue("ADMINLOGLEVELPARAM", logLevel);
        sendToAdmin(rmToSend);

        // Wait in a loop until a response arrives or the wait times out.
        do
        {
            eventIndex = m_eventThread.WaitForMultipleObjects(5000);

            try
            {
                // Get stream to write access to output
                ServletOutputStream out = m_res.getOutputStream();

                if (300 == eventIndex)
                {
                    // Reply handling from here on matches startLogServer, so a null poll keeps the
                    // loop waiting.
                    rmToSend = (RouterMessage) m_adminQueue.poll(25);
                    if (null != rmToSend)
                    {
                        resultData = (String) rmToSend.getValue("ADMINRESULTDATA");
                        Integer logStatus = (Integer) rmToSend.getValue("ADMINLOGSTATUS");
                        String imageSource;

                        // Decide state of the LOG status first.
                        if (null == resultData || null == logStatus)
                        {
                            imageSource = "questionmark.gif";
                        }
                        else
                        {
                            // Otherwise decide status.
                            int iLogStatus = 9007;
                            if (null != logStatus)
                            {
                                iLogStatus = logStatus.intValue();
                            }

                            imageSource = "redlight.gif";
                            if (9008 == iLogStatus)
                            {
                                imageSource = "greenlight.gif";
                            }
                        }
                        out.println("<IMG SRC=\"" + m_imageBase + imageSource + "\">");
                        out.println("");
                        out.println(resultData);
                        break;
                    }
                }
                else
                {
                    out.println("<IMG SRC=\"" + m_imageBase + "questionmark.gif\">");
                    out.println("LogServer Status: Unknown");
                }
            }
            catch (InterruptedException ieEx)
            {
                // NoOp
            }
        }
        while (998 != eventIndex);
    }



    /***********************************************************************
     * Connect to the Admin listener.
     **********************************************************************/
    private void sendToAdmin(RouterMessage rmToSend)
    {
        // Any IOException from connecting or writing is swallowed. The caller cannot tell whether
        // the message went out and simply waits for a reply.
        try
        {
            // A new connection to port 9000 on localhost is opened for every command; the field
            // keeps it so service can close it after the reply loop ends.
            m_adminSocket = new Socket("localhost", 9000);
            RouterMessageComposer rmc = new RouterMessageComposer();
            DataOutputStream dos = new DataOutputStream(m_adminSocket.getOutputStream());
            // The whole message is written in one call as the bytes from
            // RouterMessageComposer.serialize. No flush or close is issued here, and the socket
            // stays open for the reader.
            dos.write(rmc.serialize(rmToSend));

            // Spawn the SocketReader thread to see if we get a response.
            SocketReader socketReader = new SocketReader(  m_adminSocket,
                                                m_adminQueue,
                                                new RouterMessageComposer(),
                                                new RouterMessageProtocol(),
                                                m_eventThread);
            // The reader gets its own composer and protocol objects plus the shared queue and
            // event thread, which is how the waiting command routine later finds the reply.
            socketReader.start();

        }
        // Problem creating socket connection.
        catch (IOException ioEx)
        {
            // Ignored.
        }
    }


    /***********************************************************************
     *
     * Construct the HTML Output.
     *
     **********************************************************************/
    private void buildResponseHeader(String specialMessage)
    {
        // Opens the HTML document and a PRE block that the command output and
        // buildResponseFooter's closing tags rely on; specialMessage becomes the H2 heading.
        String logoName = "vflogo.jpg";

        // The IOException is ignored, so a broken stream does not stop dispatchCommand from
        // running the command itself.
        try
        {
            ServletOutputStream out = m_res.getOutputStream();
            out.println("<HTML><HEAD>");
            out.println("<TITLE>VFEventLog Servlet Output</TITLE>");
            out.println("</HEAD><BODY>");
            out.println("<IMG SRC=\"" + m_imageBase + logoName + "\">");
            out.println("<H2>" + specialMessage + "</H2>");
            out.println("<HR>");
            out.println("<PRE>");
            out.println("");
        }
        catch (IOException ioEx)
        {
            // Ignored.
        }
    }


    /***********************************************************************
     *
     * Construct the HTML Output Body.
     *
     **********************************************************************/
    private void buildResponseBody()
    {
        try
        {
            ServletOutputStream out = m_res.getOutputStream();
            // Form targets and button images use a fixed absolute host with port 9090 instead of
            // m_imageBase, so they do not follow the host the page was requested from.
            out.println("<FORM ACTION=\"http://adminhost.example:9090/VFLogServlet\""
                        + "METHOD=\"POST\">");
            // Each form posts a hidden field whose name matches a dispatchCommand command when
            // case is ignored. An image input also submits its click coordinates, so the hidden
            // field is not the only pair in the body.
            out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"StartLogServer\">");
            out.print("Start Server -> ");
            out.println("<INPUT TYPE=\"IMAGE\" NAME=\"VFSTARTLOGSERVER\" SRC=\"http://adminhost.example:9090/res/startbutton.gif\" ALIGN=\"MIDDLE\">");
            out.println("</FORM>");
            out.println("");
            out.println("<FORM ACTION=\"http://adminhost.example:9090/VFLogServlet\""
                        + "METHOD=\"POST\">");
            out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"StopLogServer\">");
            out.print("Stop Server -> ");
            out.println("<INPUT TYPE=\"IMAGE\" NAME=\"VFSTOPLOGSERVER\" SRC=\"http://adminhost.example:9090/res/stopbutton.gif\" ALIGN=\"MIDDLE\">");
            out.println("</FORM>");
            out.println("<FORM ACTION=\"http://adminhost.example:9090/VFLogServlet\""
                        + "METHOD=\"POST\">");
            // RollLogFile is matched to ROLLLOGFILE by dispatchCommand and runs switchLogFile.
            out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"RollLogFile\">");
            out.print("Roll Log File --> ");
            out.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Roll Log\" ALIGN=\"MIDDLE\">");
            out.println("</CENTER>");
            out.println("</FORM>");
            out.println("<FORM ACTION=\"http://adminhost.example:9090/VFLogServlet\" METHOD=\"POST\">");
            // SetLogLevel plus the selected Level value reach setLogLevel, which reads Level from
            // the same table.
            out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"SetLogLevel\">");
            out.println("Logging level");
            out.println("<SELECT NAME=\"Level\">");
            out.println("<OPTION VALUE=\"0\" SELECTED> 0 (Trace 0)");
            out.println("<OPTION VALUE=\"1\" SELECTED> 1 (Trace 1)");
            out.println("<OPTION VALUE=\"2\" SELECTED> 2 (Trace 2)");
            out.println("<OPTION VALUE=\"3\" SELECTED> 3 (Trace 3)");
            out.println("<OPTION VALUE=\"4\" SELECTED> 4 (Activity)");
            out.println("<OPTION VALUE=\"5\" SELECTED> 5 (Warning)");
            out.println("<OPTION VALUE=\"6\" SELECTED> 6 (Severe)");
            out.println("<OPTION VALUE=\"7\" SELECTED> 7 (Fatal)");
            out.print("</SELECT>");
            out.print("  Set Logging Level --> ");
            out.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Log Level\" ALIGN=\"MIDDLE\">");
            out.println("</FORM>");
        }
        catch (IOException ioEx)
        {
            // Ignored.
        }
    }


    /***********************************************************************
     *
     * Construct the HTML Output Footer.
     *
     **********************************************************************/
    private void buildResponseFooter()
    {
        try
        {
            // Must run last: it flushes and closes the response stream, so anything written after
            // this call would go to a closed stream.
            ServletOutputStream out = m_res.getOutputStream();
            String homeKeyName = "homekey.gif";
            out.println("");
            out.println("");
            // The home form targets a fixed absolute admin page, while its button image uses
            // m_imageBase.
            out.println("<FORM ACTION=\"http://adminhost.example:9090/res/JavaPOSAdmin.htm\">");
            out.print("Main Admin Page -> ");
            out.println("<INPUT TYPE=\"IMAGE\" NAME=\"HOME\" SRC=\"" + m_imageBase + homeKeyName + "\"" + "ALIGN=\"MIDDLE\">");
            out.println("</FORM");
            out.println("</PRE>");
            out.println("<HR>");
            out.println("</BODY></HTML>");
            out.flush();
            out.close();
        }
        catch(IOException ioEx)
        {
            // Ignored.
        }
    }
}
