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

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;

public class DeviceProxyServlet extends HttpServlet
{
    // Data members
    private HttpServletRequest  m_req           = null;
    private HttpServletResponse m_res           = null;
    private EventContainer      m_eventContainer= new EventContainer();
    private EventThread         m_eventThread   = null;
    private LinkedQueue         m_adminQueue    = new LinkedQueue();
    private Socket              m_adminSocket   = null;
    private String              m_imageBase     = "";

    // Constructor
    public DeviceProxyServlet()
    {
        super();
        // Setup event handling
        m_eventContainer.CreateEvent(300, true);
        // WaitForMultipleObjects polls on the request thread that calls it, not on a separate
        // thread.
        m_eventThread = new EventThread(m_eventContainer);
    }

    public String getServletInfo()
    {
        return "DeviceProxy Servlet";
    }

    /**
     * Synchronized per instance because m_req, m_res, m_imageBase and m_adminSocket are fields
     * reused by every call; concurrent requests would overwrite each other's.
     */
    public synchronized void service(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        // Save request and response for member functions
        m_req = req;
        m_res = res;
        // Output response with OK status
        m_res.setStatus(200);
        m_res.setContentType("text/html");
        ServletOutputStream out = m_res.getOutputStream();
        // Setup dynamic state variables
        m_imageBase = m_req.getScheme() + "://" +
                      m_req.getServerName() + ":" +
                      m_req.getServerPort() + "/res/";

        // Determine type of request
        if ( 0 == m_req.getMethod().compareToIgnoreCase("POST") )
        {
            // POST request
            // Get the input to this POST
            ServletInputStream instr = null;
            try
            {
                instr = req.getInputStream();
                byte[] postData = new byte[m_req.getContentLength()];
                instr.read(postData);
                // Decoded with the platform default charset.
                String postString = new String(postData);
                // Parse POST request
                QueryStringParser parser = new QueryStringParser(postString,
                                                "&", "=");
                LookupTable table   = parser.parse();
                String[] parameters = table.getNames();
                String[] values     = table.getValues();

                out.println("");

                // Dispatch the correct command
                dispatchCommand(table);
            }
            catch ( IOException ioe )
            {
                // Handle
                System.out.println("IOException while reading POST data");
            }
        }
        else
        {
            //GET
            // Get the request parameters
            Enumeration reqParams = m_req.getParameterNames();
            // Parameters are rebuilt into the same name=value& form as a POST body so one parser
            // handles both; for example a=1 and b=2 give "a=1&b=2&". Only the first value of a
            // repeated name is kept.
            String  postData = "";

            while ( reqParams.hasMoreElements() )
            {
                String paramName = (String) reqParams.nextElement();
                String paramValue = m_req.getParameter(paramName);
                postData += paramName + "=" + paramValue + "&";
            }

            QueryStringParser parser = new QueryStringParser(postData, "&", "=");
            LookupTable table   = parser.parse();
            String[] parameters = table.getNames();

            out.println("");

            // Dispatch the correct command
            dispatchCommand(table);
        }

        // Ensure admin socket is closed
        if ( null != m_adminSocket )
        {
            m_adminSocket.close();
            m_adminSocket = null;
        }
    }

    // Private section      -------------------------------

    // Called to dispatch the commands to this nested servlet
    // Input parameters     -- table -- QueryStringParser procuced container
    // Output parameters    -- None
    // Returns              -- None
    private void dispatchCommand(LookupTable table)
        throws ServletException, IOException
    {
        String[] parameters = table.getNames();
        // Only the first parameter name selects the command, compared without case; an empty table
        // or unknown name runs no command but still writes the full page.
        String   method     = parameters.length > 0 ? parameters[0] : "";

        // Setup response
        buildResponseHeader("VFDeviceProxy Administration");

        if ( 0 == method.compareToIgnoreCase("GETPROXYSTATUS") )
            // Query the proxy server status
            getProxyStatus();
        else if ( 0 == method.compareToIgnoreCase("STARTPROXYSERVER") )
            // Start the proxy server
            startProxyServer();
        else if ( 0 == method.compareToIgnoreCase("STOPPROXYSERVER") )
            // Stop the proxy server
            stopProxyServer();

        // Close response
        buildResponseBody();
        // The footer flushes and closes the stream, so it must be written last.
        buildResponseFooter();
    }

    // Called to obtain the status of the current proxy server
    // Input parameters     -- None
    // Output parameters    -- None
    // Returns              -- None
    private void getProxyStatus()
        throws ServletException, IOException
    {
        // 998 is the timeout code from WaitForMultipleObjects; the loop below ends on it or on
        // reading a reply.
        int DEADRESULTCODE = 998;
        String DEADRESULTTEXT = "No response.";
        String noResponse = "";

        // Send the proxy status request to admin
        RouterMessage instrMsg = new RouterMessage();
        // The three commands differ only in this message type.
        instrMsg.setValue("ADMINMSGTYPE", new Integer(9006));
        instrMsg.setValue("ADMINPROXYIP", "localhost");
        instrMsg.setValue("ADMINPROXYPORT", new Integer(9800));
        // The request goes out before the wait; sendToAdmin hands m_adminQueue and m_eventThread
        // to the reader it starts.
        sendToAdmin(instrMsg);

        // Wait for result
        int rslt = 0;
        do
        {
            // Wait for event
            rslt = m_eventThread.WaitForMultipleObjects(5000);
            // Test if event occurred or we timed out.
            // If the message got sent then we will get a response
            // which contains data in it.  We want to stream this
            // response data back to the calling page.
            try
            {
                // Get the response stream
                ServletOutputStream out = m_res.getOutputStream();

                // The 300 entry was already removed by auto reset; the reply itself is taken from
                // m_adminQueue, waiting at most 25 ms.
                if ( 300 == rslt )
                {
                    //  Read the next message
                    RouterMessage resp = (RouterMessage) m_adminQueue.poll(25);
                    // With no reply queued nothing is written and the loop waits again.
                    if ( resp != null )
                    {
                        String notifyData = (String) resp.getValue("ADMINRESULTDATA");
                        Integer rsltCode  = (Integer) resp.getValue("ADMINPROXYSTATUS");
                        String imageName = "questionmark.gif";
                        // Both fields are needed for a green or red light; without either the
                        // question mark is shown.
                        if ( (null != notifyData) && (null != rsltCode) )
                        {
                            Integer display;
                            if ( null != rsltCode )
                                display = rsltCode;
                            else
                                display = new Integer(5002);

                            // Check the rslt code for what image to display
                            if ( 5001 == display.intValue() )
                                // We got a response ok
                                imageName = "greenlight.gif";
                            else
                                imageName = "redlight.gif";
                        }
                        else
                        {
                            imageName = "questionmark.gif";
                        }

                        out.println("<IMG SRC=\"" + m_imageBase + imageName + "\">");
                        out.println("");
                        out.println(notifyData);
                        // Leaves the do-while, so one reply ends the command.
                        break;
                    }
                }
                else
                {
                    // Every result other than 300 writes this; 998 then ends the loop, while 999
                    // or -1 wait again and may repeat the line.
                    out.println("<IMG SRC=\"" + m_imageBase +
                                "questionmark.gif" + "\">");
                    out.println("Proxy Server Status: Unknown");
                }
            }
            catch ( InterruptedException ie )
            {
            }
        }   while ( rslt != DEADRESULTCODE );
    }

    // Called to start a proxy server
    // Input parameters     -- None
    // Output parameters    -- None
    // Returns              -- None
    private void startProxyServer()
        throws ServletException, IOException
    {
        // Same request and wait loop as getProxyStatus, with message type 9007.
        int DEADRESULTCODE = 998;
        String DEADRESULTTEXT = "No response.";
        String noResponse = "";

        // Send the proxy start request to admin
        RouterMessage instrMsg = new RouterMessage();
        instrMsg.setValue("ADMINMSGTYPE", new Integer(9007));
        instrMsg.setValue("ADMINPROXYIP", "localhost");
        instrMsg.setValue("ADMINPROXYPORT", new Integer(9800));
        sendToAdmin(instrMsg);

        // Wait for result
        int rslt = 0;
        do
        {
            // Wait for event
            rslt = m_eventThread.WaitForMultipleObjects(5000);
            // Test if event occurred or we timed out.
            // If the message got sent then we will get a response
            // which contains data in it.  We want to stream this
            // response data back to the calling page.
            try
            {
                // Get the response stream
                ServletOutputStream out = m_res.getOutputStream();

                if ( 300 == rslt )
                {
                    //  Read the next message
                    RouterMessage resp = (RouterMessage) m_adminQueue.poll(25);
                    if ( resp != null )
                    {
                        String notifyData = (String) resp.getValue("ADMINRESULTDATA");
                        Integer rsltCode  = (Integer) resp.getValue("ADMINPROXYSTATUS");
                        String imageName = "questionmark.gif";
                        if ( (null != notifyData) && (null != rsltCode) )
                        {
                            Integer display;
                            if ( null != rsltCode )
                                display = rsltCode;
                            else
                                display = new Integer(5002);

                            // Check the rslt code for what image to display
                            if ( 5001 == display.intValue() )
                                // We got a response ok
                                imageName = "greenlight.gif";
                            else
                                imageName = "redlight.gif";
                        }
                        else
                        {
                            imageName = "questionmark.gif";
                        }

                        out.println("<IMG SRC=\"" + m_imageBase + imageName + "\">");
                        out.println("");
                        out.println(notifyData);
                        break;
                    }
                }
                else
                {
                    out.println("<IMG SRC=\"" + m_imageBase +
                                "questionmark.gif" + "\">");
                    out.println("Proxy Server Status: Unknown");
                }
            }
            catch ( InterruptedException ie )
            {
            }
        }   while ( rslt != DEADRESULTCODE );
    }

    // Called to stop a proxy server
    // Input parameters     -- None
    // Output parameters    -- None
    // Returns              -- None
    private void stopProxyServer()
        throws ServletException, IOException
    {
        // Same request and wait loop as getProxyStatus, with message type 9008.
        int DEADRESULTCODE = 998;
        String DEADRESULTTEXT = "No response.";
        String noResponse = "";

        // Send the proxy stop request to admin
        RouterMessage instrMsg = new RouterMessage();
        instrMsg.setValue("ADMINMSGTYPE", new Integer(9008));
        instrMsg.setValue("ADMINPROXYIP", "localhost");
        instrMsg.setValue("ADMINPROXYPORT", new Integer(9800));
        sendToAdmin(instrMsg);

        // Wait for result
        int rslt = 0;
        do
        {
            // Wait for event
            rslt = m_eventThread.WaitForMultipleObjects(5000);
            // Test if event occurred or we timed out.
            // If the message got sent then we will get a response
            // which contains data in it.  We want to stream this
            // response data back to the calling page.
            try
            {
                // Get the response stream
                ServletOutputStream out = m_res.getOutputStream();

                if ( 300 == rslt )
                {
                    //  Read the next message
                    RouterMessage resp = (RouterMessage) m_adminQueue.poll(25);
                    if ( resp != null )
                    {
                        String notifyData = (String) resp.getValue("ADMINRESULTDATA");
                        Integer rsltCode = (Integer) resp.getValue("ADMINPROXYSTATUS");
                        String imageName = "questionmark.gif";
                        if ( (null != notifyData) && (null != rsltCode) )
                        {
                            Integer display;
                            if ( null != rsltCode )
                                display = rsltCode;
                            else
                                display = new Integer(5002);

                            // Check the rslt code for what image to display
                            if ( 5001 == display.intValue() )
                                // We got a response ok
                                imageName = "greenlight.gif";
                            else
                                imageName = "redlight.gif";
                        }
                        else
                        {
                            imageName = "questionmark.gif";
                        }

                        out.println("<IMG SRC=\"" + m_imageBase + imageName + "\">");
                        out.println("");
                        out.println(notifyData);
                        break;
                    }
                }
                else
                {
                    out.println("<IMG SRC=\"" + m_imageBase +
                                "questionmark.gif" + "\">");
                    out.println("Proxy Server Status: Unknown");
                }
            }
            catch ( InterruptedException ie )
            {
            }
        }   while ( rslt != DEADRESULTCODE );
    }



    // Called to send the administrative request to the
    // VFRouter
    // Input parameters     -- req -- Instructions to admin
    // Output parameters    -- None
    // Returns              -- None
    private void sendToAdmin(RouterMessage req)
    {
        try
        {
            // A new connection per command, kept in the field so service can close it after the
            // page is written.
            m_adminSocket = new Socket("localhost", 9000);
            // Compose the message
            RouterMessageComposer composer = new RouterMessageComposer();
            byte[] packet = composer.serialize(req);
            // Send request to admin
            DataOutputStream outStream = new DataOutputStream(m_adminSocket.getOutputStream());
            outStream.write(packet);

            // Get response from admin
            SocketReader sr = new SocketReader(m_adminSocket, m_adminQueue,
                            new RouterMessageComposer(), new RouterMessageProtocol(), m_eventThread);
            sr.start();
        }
        catch ( IOException ioe )
        {
        }
    }


    // Called to build one of the variable parts of the response
    // Input parameters     -- heading -- Descriptive header to output
    // Output parameters    -- None
    // Returns              -- None
    private void buildResponseHeader(String heading)
    {
        ServletOutputStream out;
        String imageName = "vflogo.jpg";

        // Write errors are ignored here and in the body and footer, so the rest of the page is
        // still attempted.
        try
        {
            out = m_res.getOutputStream();
            out.println("<HTML><HEAD>");
            out.println("<TITLE>VFDeviceProxy Servlet Output</TITLE>");
            out.println("</HEAD><BODY>");
            // Output the logo and header
            out.println("<IMG SRC=\"" + m_imageBase + imageName + "\">");
            out.println("<H2>" + heading + "</H2>");
            out.println("<HR>");
            out.println("<PRE>");
            out.println("");
        }
        catch ( IOException ioe )
        {
        }
    }

    // Called to build the response portion of the output
    // Input parameters     -- None
    // Output parameters    -- None
    // Returns              -- None
    private void buildResponseBody()
    {
        ServletOutputStream out;
        String imageName = "vflogo.jpg";
        try
        {
            out = m_res.getOutputStream();

            out.println("<FORM ACTION=\"http://proxyadmin.example:9090/DeviceProxyServlet\"" +
                        "METHOD=\"POST\">");
            out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"StartProxyServer\">");
            out.print("Start Server -> ");
            out.println("<INPUT TYPE=\"IMAGE\" NAME=\"VFSTARTPROXYSERVER\" " +
                        "SRC=\"http://proxyadmin.example:9090/res/startbutton.gif\" " +
                        "ALIGN=\"MIDDLE\">");
            out.println("</FORM>");
            out.println("");

            out.println("<FORM ACTION=\"http://proxyadmin.example:9090/DeviceProxyServlet\"" +
                        "METHOD=\"POST\">");
            out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"StopProxyServer\">");
            out.print("Stop Server -> ");
            out.println("<INPUT TYPE=\"IMAGE\" NAME=\"VFSTOPPROXYSERVER\" " +
                        "SRC=\"http://proxyadmin.example:9090/res/stopbutton.gif\" " +
                        "ALIGN=\"MIDDLE\">");
            out.println("</FORM>");
        }
        catch ( IOException ioe )
        {
        }
    }

    // Called to build teh footer of the output
    // Input parameters     -- None
    // Output parameters    -- None
    // Returns              -- None
    private void buildResponseFooter()
    {
        ServletOutputStream out ;
        String homeKey  = "homekey.gif";
        try
        {
            // Get teh response writer and write the footer
            out = m_res.getOutputStream();
            out.println("");
            out.println("");
            out.println("<FORM ACTION=\"http://proxyadmin.example:9090/res/JavaPOSAdmin.htm\">");
            out.print("Main Admin Page -> ");
            out.println("<INPUT TYPE=\"IMAGE\" NAME=\"HOME\" SRC=\"" +
                        m_imageBase + homeKey + "\"" +
                        "ALIGN=\"MIDDLE\">");
            out.println("</FORM>");
            out.println("</PRE>");
            out.println("<HR>");
            // Write the footer and forcibly flush and close the response stream
            out.println("</BODY></HTML>");
            out.flush();
            out.close();
        }
        catch ( IOException ioe )
        {
        }
    }

}
