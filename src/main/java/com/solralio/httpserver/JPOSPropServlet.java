/*
 * Serves an HTML administration page for both GET and POST requests. The request's parameters are
 * gathered into one query string, parsed into a LookupTable, and the first parameter name picks a
 * command. The page is always written in the same order: header, optional status section, body
 * form, then footer, which closes the stream. For the status command, a RouterMessage is sent over
 * a local TCP socket, and a SocketReader thread queues the reply and signals an event that the
 * waiting loop checks. The request, response, image base and admin socket live in instance fields
 * that service sets before any helper reads them.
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

public class JPOSPropServlet extends HttpServlet
{
    /**
     * Set at the start of each service call; every build method writes through m_res, so those
     * methods depend on service having run first.
     */
    private HttpServletRequest m_req = null;
    private HttpServletResponse m_res = null;
    /**
     * The constructor creates event 300 in this container, and its EventThread is shared with each
     * SocketReader so the reader can signal the waiting status loop.
     */
    private EventContainer m_eventContainer = new EventContainer();
    private EventThread m_eventThread = null;
    /**
     * SocketReader threads add admin replies to this queue, and getPropStatus polls it for the
     * result.
     */
    private LinkedQueue m_adminQueue = new LinkedQueue();
    /**
     * Holds a connection only from sendToAdmin until the end of service, which closes it and
     * resets the field to null.
     */
    private Socket m_adminSocket = null;
    private String m_imageBase = ("");

    public JPOSPropServlet()
        {
        super();
        // getPropStatus compares the wait result against this id, 300, to detect that a reply was
        // signalled.
        m_eventContainer.CreateEvent(300, true);
        m_eventThread = new EventThread(m_eventContainer);
        }

    public String getServletInfo()
    {
        return "JPOSProp Servlet";
    }

    public void service(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        m_req = req;
        m_res = res;
        m_res.setStatus(200);
        m_res.setContentType("text/html");

        ServletOutputStream out = m_res.getOutputStream();
        m_imageBase = ( m_req.getScheme() +
                        "://" +
                        m_req.getServerName() +
                        ":" +
                        m_req.getServerPort() +
                        "/res/" );

        // compareToIgnoreCase returns 0 on a match, so "post" also takes this branch; every other
        // method falls to the parameter branch below.
        if (0 == m_req.getMethod().compareToIgnoreCase("POST"))
            {
            // Extract the POST data
            try
                {
                ServletInputStream inStream = m_req.getInputStream();

                // Read just the amount of data represented by the content-length header
                int remaining = m_req.getContentLength();
                // The loop stops early if the stream ends first. A zero or negative content length
                // skips it, which leaves postData empty.
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                byte [] chunk = new byte[4096];
                while (remaining > 0)
                    {
                    // Reads never go past the declared length; a length of 10000 is read as 4096,
                    // 4096, then 1808 bytes.
                    int count = inStream.read(chunk, 0, Math.min(chunk.length, remaining));
                    if (count < 0)
                        {
                        break;
                        }
                    received.write(chunk, 0, count);
                    remaining -= count;
                    }

                // Decodes with the platform default charset.
                String postData = new String(received.toByteArray());

                // Parse the data and send to the appropriate path...
                LookupTable lt = new QueryStringParser(postData, "&","=").parse();

                lt.getNames();
                lt.getValues();

                out.println("");

                // Build the response and branch according to the button the user pressed.
                dispatchCommand(lt);
                }
            catch (IOException e)
                {
                System.out.println("IOException while reading POST data");
                }
            }
        else   //This request is a GET method, the query is encoded at the end of the 'uri'
            {
            // Rebuilds a query string from the parsed parameters; a=1 and b=2 become "a=1&b=2&",
            // with the trailing separator passed on to the parser.
            Enumeration parmNames = req.getParameterNames();

            String queryString = "";
            while(parmNames.hasMoreElements())
                {
                String thisParam = (String)parmNames.nextElement();
                queryString += thisParam + "=" + req.getParameter(thisParam) + "&";
                }

            // Parse the data and send to the appropriate path...
            LookupTable lt = new QueryStringParser(queryString, "&","=").parse();

            lt.getNames();

            out.println("");

            // Build the response and branch according to the button the user pressed.
            dispatchCommand(lt);
            }

        // Done with this socket...
        if (null != m_adminSocket)
            {
            m_adminSocket.close();
            m_adminSocket = null;
            }

    }
        /**
         * Only the first parameter name counts. With no parameters the action is "" and no branch
         * matches, but the header, body and footer are still written.
         */
        private void dispatchCommand(LookupTable lt) throws ServletException, IOException
            {
            // The first parameter name selects the command
            String keys[] = lt.getNames();
            String action = (keys.length > 0) ? keys[0] : "";

            buildResponseHeader("VFJPOSProperties Administration");

            if (0 == action.compareToIgnoreCase("GETPROPSTATUS"))
                {
                getPropStatus();
                }
            else if (0 == action.compareToIgnoreCase("STARTPROXYSERVER"))
                {
                }
            else if (0 == action.compareToIgnoreCase("STOPPROXYSERVER"))
                {
                }

            // The body comes after any status section, so a status form appears between the header
            // selects and the List Props form.
            buildResponseBody();

            // Must be the last write, because the footer flushes and closes the output stream.
            buildResponseFooter();
            }

        private void getPropStatus() throws ServletException, IOException
            {
            // Send request to VFJPOSNetAdmin to look up
            // the property status.

            int returnCode;
            // Stays "No response." when the queue poll returns null, and that text is then shown
            // as the single option.
            String propStatus = "No response.";
            RouterMessage msgToSend = new RouterMessage();
            // The ADMINMSGTYPE value 9009 is the only field set on this request.
            msgToSend.setValue("ADMINMSGTYPE",
                               new Integer(9009));

            // Send to the VFJPOSNetAdmin
            sendToAdmin( msgToSend );

            do
                {
                // The result decides the branch: 300 prints the status form and returns, and any
                // other value prints an unknown-status line and repeats the wait. The loop stops
                // only on 300 or 998.
                returnCode = m_eventThread.WaitForMultipleObjects(5000);
                try {
                    ServletOutputStream out = m_res.getOutputStream();

                    if (300 == returnCode)
                        {
                        // Might not be data yet...
                        RouterMessage propData = (RouterMessage) m_adminQueue.poll(25);
                        if (null != propData)
                            {
                            propStatus = (String)propData.getValue("ADMINRESULTDATA");
                            }
             			out.println("<FORM ACTION=\"http://pos-admin.example:9090/JPOSPropServlet\"" +
                                         "METHOD=\"POST\">");
                        out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"LogicalName\">");

                        out.println("Logical Names:");
                        out.println("<SELECT NAME=\"LogicalNames\">");

                        // Runs once, with i = 0, so the list holds one option whose value is "0".
                        for (int i = 0; i < 1; i++)
                            {
                            out.println("<OPTION VALUE=\"" +i+ "\" SELECTED>"+propStatus);
                            }

                        out.println("</SELECT>");
                        out.println("</FORM>");
                       out.println(propStatus);
                        return;
                        }
                    else  // no admin response signalled
                        {
                        // Each extra wait that ends without the event adds one more image and
                        // "Unknown" line to the page.
                        out.println("<IMG SRC=\"" + m_imageBase + "questionmark.gif" + "\">");
                        out.println("Property Status: Unknown");
                        }
                    } catch (InterruptedException e)
                         {
                         }
                } while (998 != returnCode);
            }

        /**
         * Opens the admin connection, writes the serialized message, and starts a SocketReader
         * that shares the queue and event thread. The socket is kept in m_adminSocket so that
         * service can close it. Any IOException is swallowed, and then no reader thread is
         * started.
         */
        private void sendToAdmin(RouterMessage message)
            {
            try {
            // Assume that VFJPOSNetAdmin is running on local system and waiting
            // for connection on TCP 9000.
            m_adminSocket = new Socket("localhost", 9000);

            RouterMessageComposer composer = new RouterMessageComposer();

            // Send the message on to VFJPOSNetAdmin
            DataOutputStream out = new DataOutputStream( m_adminSocket.getOutputStream() );
            byte[] data = composer.serialize( message );
            out.write( data );

            // Fire up a thread to read the response and add it to the queue
            (new SocketReader(m_adminSocket,
                              m_adminQueue,
                              new RouterMessageComposer(),
                              new RouterMessageProtocol(),
                              m_eventThread)).start();

                } catch (IOException e) {}
            }

        /**
         * Writes the HTML head, the logo and the given heading, and opens a PRE block that the
         * footer closes. It then writes two select lists, device type and service type, with every
         * option marked SELECTED.
         */
        private void buildResponseHeader(String header)
            {
            String vfLogo = "vflogo.jpg";
            try {
                ServletOutputStream out = m_res.getOutputStream();
                out.println("<HTML><HEAD>");
                out.println("<TITLE>VFJPOSProperties Servlet Output</TITLE>");
                out.println("</HEAD><BODY>");
                out.println("<IMG SRC=\"" + m_imageBase + vfLogo + "\">");
                out.println("<H2>" + header + "</H2>");
                out.println("<HR>");
			    out.println("<PRE>");

                out.println("");
                out.println("Device Type:");
                out.println("<SELECT NAME=\"DeviceType\">");
                out.println("<OPTION VALUE=\"pp1000\" SELECTED> PINpad 1000");
                out.println("<OPTION VALUE=\"pp101\" SELECTED> PINpad 101");
                out.println("<OPTION VALUE=\"pp101a\" SELECTED> PINpad 101a");
                out.println("<OPTION VALUE=\"pp201\" SELECTED> PINpad 201");
                out.println("<OPTION VALUE=\"everest\" SELECTED> Everest+");
                out.println("<OPTION VALUE=\"omni1450 \" SELECTED> OMNI 1450");
                out.println("<OPTION VALUE=\"omni7k\" SELECTED> OMNI 7000");
                out.println("</SELECT>");

                out.println("");
                out.println("Service Description:");
                out.println("<SELECT NAME=\"SERVICETYPE\">");
                out.println("<OPTION VALUE=\"MSRService\" SELECTED> MSR");
                out.println("<OPTION VALUE=\"LineDisplayService\" SELECTED> LineDisplay");
                out.println("<OPTION VALUE=\"PINPadService\" SELECTED> PINPad");
                out.println("<OPTION VALUE=\"POSKeyboardService\" SELECTED> POSKeyboard");
                out.println("<OPTION VALUE=\"SignatureCaptureService\" SELECTED> Signature Capture");
                out.println("</SELECT>");

                } catch (IOException e) {}

            }

        /**
         * Writes a form whose only field is a hidden ListProperties input. Its name matches none
         * of the dispatch actions, so submitting it only redraws the header, body and footer.
         */
        private void buildResponseBody()
            {
            try {
                ServletOutputStream out = m_res.getOutputStream();
                out.println("<FORM ACTION=\"http://pos-admin.example:9090/JPOSPropServlet\"" +
                             "METHOD=\"POST\">");
                out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"ListProperties\">");
                out.print("List Properties -> ");
                out.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"List Props\" ALIGN=\"MIDDLE\">");
                out.println("</FORM>");
                } catch (IOException e) {}
            }

        /**
         * Closes the PRE block and the document, with a form linking back to the main admin page
         * through the home image.
         */
        private void buildResponseFooter()
            {
			String gotoHome = "homekey.gif";

            try {
                ServletOutputStream out = m_res.getOutputStream();
                out.println("");
                out.println("");
                out.println("<FORM ACTION=\"http://pos-admin.example:9090/res/JavaPOSAdmin.htm\">");
                out.print("Main Admin Page -> ");
                out.println("<INPUT TYPE=\"IMAGE\" NAME=\"HOME\" SRC=\"" +
                                m_imageBase + gotoHome + "\"" +
                                "ALIGN=\"MIDDLE\">" );
                out.println("</FORM>");
                out.println("</PRE>");
                out.println("<HR>");
                out.println("</BODY></HTML>");
                // Flushing before closing sends all buffered page output. Nothing can be written
                // to the response after this point.
                out.flush();
                out.close();
                } catch (IOException e) {}
            }

}
