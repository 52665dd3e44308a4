package com.solralio.httpserver.servlet.http;

import com.solralio.httpserver.servlet.ServletException;

import java.io.IOException;

/**
 * A servlet the HTTP server calls once per request on its path.
 */
public abstract class HttpServlet
{
	public abstract String getServletInfo();

	/**
	 * ServletException signals a request this servlet cannot handle.
	 */
	public abstract void service(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException;
}
