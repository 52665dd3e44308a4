package com.solralio.httpserver.servlet.http;

import com.solralio.httpserver.servlet.ServletInputStream;

import java.io.IOException;
import java.util.Enumeration;

/**
 * The request a servlet is asked to handle.
 */
public interface HttpServletRequest
{
	public String getScheme();

	public String getServerName();

	public int getServerPort();

	public String getMethod();

	/** The Content-Length header, or -1 when there is none. */
	public int getContentLength();

	/**
	 * The body stream; getContentLength gives its byte count, or -1 when no Content-Length header
	 * came.
	 */
	public ServletInputStream getInputStream() throws IOException;

	/** The names in the query string of the request URI. */
	public Enumeration getParameterNames();

	/** The first value of a query string name, or null. */
	public String getParameter(String name);
}
