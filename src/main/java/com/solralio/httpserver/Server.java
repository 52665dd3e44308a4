/*
 * Serves HTTP/1.0 on one background thread. run accepts a connection, and handleRequest parses the
 * request line, the query string and the Content-Length and Host headers into a Request. The
 * answer comes from the servlet registered for the path, else from a class-path file under /res/,
 * else it is a 404. The answer is buffered in a Response so its length is known before the head is
 * written. startServer must open the socket before run uses it, and stopServer ends the loop by
 * closing that socket.
 */
package com.solralio.httpserver;

import com.solralio.httpserver.servlet.ServletException;
import com.solralio.httpserver.servlet.ServletInputStream;
import com.solralio.httpserver.servlet.ServletOutputStream;
import com.solralio.httpserver.servlet.http.HttpServlet;
import com.solralio.httpserver.servlet.http.HttpServletRequest;
import com.solralio.httpserver.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * A plain HTTP/1.0 server for the admin pages. It answers one request at a time on its own
 * thread: POSTs to the admin servlets, and the files under /res/, which it reads from the
 * resources next to this class (com/solralio/httpserver/res/).
 */
public class Server implements Runnable
{
	/**
	 * Path-to-servlet table filled by the constructor; handleRequest looks it up with the path cut
	 * before any '?'.
	 */
	private WildcardDictionary m_servlets = new WildcardDictionary();
	private ServerSocket m_serverSocket = null;

	public Server()
	{
		m_servlets.put("/VFLogServlet", new VFLogServlet());
		m_servlets.put("/DeviceProxyServlet", new DeviceProxyServlet());
		m_servlets.put("/JPOSPropServlet", new JPOSPropServlet());
	}

	/**
	 * Listens on the port and serves requests on a new thread.
	 */
	public void startServer(int port)
	{
		try
		{
			// The socket is bound on the calling thread, so a port already in use is reported here
			// and no server thread starts.
			m_serverSocket = new ServerSocket(port);
			new Thread(this, "HTTPServer").start();
		}
		catch (IOException e)
		{
			System.out.println("HTTPServer cannot listen on port " + port + ": " + e.getMessage());
		}
	}

	/**
	 * Closes the listening socket; the server thread then ends.
	 */
	public void stopServer()
	{
		try
		{
			if (null != m_serverSocket)
			{
				m_serverSocket.close();
			}
		}
		catch (IOException e)
		{
		}
		// Clearing the field does not stop run, which keeps its own copy of the socket.
		m_serverSocket = null;
	}

	public void run()
	{
		// A local copy, because stopServer sets the field to null while this loop may still be
		// checking isClosed.
		ServerSocket serverSocket = m_serverSocket;
		while (!serverSocket.isClosed())
		{
			Socket socket = null;
			try
			{
				// accept blocks; once stopServer closes the socket it throws, and that throw goes
				// unprinted because the socket is then closed.
				socket = serverSocket.accept();
				handleRequest(socket);
			}
			catch (Throwable e)
			{
				if (!serverSocket.isClosed())
				{
					System.out.println("HTTPServer: " + e);
				}
			}
			try
			{
				// Closed after every request, answered or failed, so each connection carries one
				// request.
				if (null != socket)
				{
					socket.close();
				}
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Reads one request, has it answered and writes the answer.
	 */
	private void handleRequest(Socket socket) throws IOException, ServletException
	{
		// Buffered because readLine pulls single bytes; the body is later read from this same
		// stream, right after the header lines.
		InputStream in = new BufferedInputStream(socket.getInputStream());
		StringTokenizer requestLine = new StringTokenizer(readLine(in));
		// An empty first line, such as from a connection closed before sending anything, gets no
		// answer.
		if (!requestLine.hasMoreTokens())
		{
			return;
		}

		Request req = new Request();
		req.m_method = requestLine.nextToken();
		String path = requestLine.nextToken();
		String query = null;
		// Example: "/res/a.gif?x=1" gives path "/res/a.gif" and query "x=1"; without a '?' the
		// query stays null.
		int q = path.indexOf('?');
		if (-1 != q)
		{
			query = path.substring(q + 1);
			path = path.substring(0, q);
		}
		req.m_query = new QueryStringParser(query, "&", "=").parse();
		req.m_serverName = socket.getLocalAddress().getHostAddress();
		req.m_serverPort = socket.getLocalPort();

		String line;
		// readLine also returns "" at end of stream, so a request cut off inside its headers ends
		// this loop as if the blank line had come.
		while (0 != (line = readLine(in)).length())
		{
			int colon = line.indexOf(':');
			if (-1 == colon)
			{
				continue;
			}
			String name = line.substring(0, colon).trim();
			String value = line.substring(colon + 1).trim();
			if (name.equalsIgnoreCase("Content-Length"))
			{
				// A value that is not a number throws; run prints it and the connection closes
				// unanswered.
				req.m_contentLength = Integer.parseInt(value);
			}
			else if (name.equalsIgnoreCase("Host"))
			{
				// host, host:port, [v6 address] or [v6 address]:port
				int portColon = value.lastIndexOf(':');
				req.m_serverName = value;
				// The colon is a port separator only after the last ']': "[::1]:8080" has ':' at 5
				// and ']' at 4, giving "[::1]" and 8080; "[::1]" has ':' at 2, so it stays whole;
				// "host:80" has ':' at 4 and ']' at -1, so it splits.
				if (portColon > value.lastIndexOf(']'))
				{
					req.m_serverName = value.substring(0, portColon);
					req.m_serverPort = Integer.parseInt(value.substring(portColon + 1));
				}
			}
		}
		// Without Content-Length the length stays -1, which becomes an empty body; readFully waits
		// for every declared byte and throws if the stream ends first.
		req.m_body = new byte[Math.max(0, req.m_contentLength)];
		new DataInputStream(in).readFully(req.m_body);

		Response res = new Response();
		// A registered servlet wins over a /res/ file with the same path.
		HttpServlet servlet = (HttpServlet) m_servlets.get(path);
		InputStream resource = null;
		if (path.startsWith("/res/"))
		{
			// Dropping the leading '/' makes the name relative to this class's package, so
			// "/res/a.gif" is looked up as "res/a.gif" next to Server.class.
			resource = Server.class.getResourceAsStream(path.substring(1));
		}

		if (null != servlet)
		{
			servlet.service(req, res);
		}
		else if (null != resource)
		{
			res.setContentType(contentType(path));
			byte[] buffer = new byte[4096];
			int count;
			while (-1 != (count = resource.read(buffer)))
			{
				res.m_body.write(buffer, 0, count);
			}
			resource.close();
		}
		else
		{
			res.setStatus(404);
			res.getOutputStream().println("<HTML><BODY>Not found: " + path + "</BODY></HTML>");
		}

		OutputStream out = socket.getOutputStream();
		// The reason phrase depends only on whether the status is 200; Content-Length is the size
		// of the buffered body.
		String head = "HTTP/1.0 " + res.m_status + (200 == res.m_status ? " OK" : " Not Found") + "\r\n"
			+ "Content-Type: " + res.m_contentType + "\r\n"
			+ "Content-Length: " + res.m_body.size() + "\r\n"
			+ "\r\n";
		out.write(head.getBytes());
		res.m_body.writeTo(out);
		out.flush();
	}

	/**
	 * @return the next header line without its line end; "" at the end of the stream
	 */
	private static String readLine(InputStream in) throws IOException
	{
		StringBuffer line = new StringBuffer();
		int c;
		// Stops at '\n' or end of stream and drops every '\r'; each byte becomes one char, so
		// bytes above 127 become Latin-1 characters.
		while (-1 != (c = in.read()) && '\n' != c)
		{
			if ('\r' != c)
			{
				line.append((char) c);
			}
		}
		return line.toString();
	}

	private static String contentType(String path)
	{
		// Chosen by case-sensitive ending only; ".GIF" or any other ending is sent as
		// application/octet-stream.
		if (path.endsWith(".htm") || path.endsWith(".html"))
		{
			return "text/html";
		}
		if (path.endsWith(".gif"))
		{
			return "image/gif";
		}
		if (path.endsWith(".jpg"))
		{
			return "image/jpeg";
		}
		return "application/octet-stream";
	}

	private static class Request implements HttpServletRequest
	{
		private String m_method;
		private String m_serverName;
		private int m_serverPort;
		/**
		 * Stays -1 until a Content-Length header is read, as getContentLength promises when there
		 * is none.
		 */
		private int m_contentLength = -1;
		private LookupTable m_query;
		private byte[] m_body;

		public String getScheme()
		{
			return "http";
		}

		public String getServerName()
		{
			return m_serverName;
		}

		public int getServerPort()
		{
			return m_serverPort;
		}

		public String getMethod()
		{
			return m_method;
		}

		public int getContentLength()
		{
			return m_contentLength;
		}

		public ServletInputStream getInputStream()
		{
			// A new stream over the same bytes on each call, so every caller reads the body from
			// its first byte.
			final ByteArrayInputStream body = new ByteArrayInputStream(m_body);
			return new ServletInputStream()
			{
				public int read()
				{
					return body.read();
				}

				public int read(byte[] b, int off, int len)
				{
					return body.read(b, off, len);
				}
			};
		}

		public Enumeration getParameterNames()
		{
			return Collections.enumeration(Arrays.asList(m_query.getNames()));
		}

		public String getParameter(String name)
		{
			return m_query.getValue(name);
		}
	}

	private static class Response implements HttpServletResponse
	{
		/**
		 * Defaults a servlet keeps unless it sets them; the body stays in memory until
		 * handleRequest writes it.
		 */
		private int m_status = 200;
		private String m_contentType = "text/html";
		private ByteArrayOutputStream m_body = new ByteArrayOutputStream();
		/**
		 * Routes everything a servlet writes into m_body; ServletOutputStream's print and println
		 * reach these write methods.
		 */
		private ServletOutputStream m_out = new ServletOutputStream()
		{
			public void write(int b)
			{
				m_body.write(b);
			}

			public void write(byte[] b, int off, int len)
			{
				m_body.write(b, off, len);
			}
		};

		public void setStatus(int status)
		{
			m_status = status;
		}

		public void setContentType(String type)
		{
			m_contentType = type;
		}

		public ServletOutputStream getOutputStream()
		{
			return m_out;
		}
	}
}
