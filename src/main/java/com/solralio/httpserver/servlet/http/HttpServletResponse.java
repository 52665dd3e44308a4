/*
 * The calls a servlet makes on its response: the status code, the content type, and the stream its
 * body is written to.
 */
package com.solralio.httpserver.servlet.http;

import com.solralio.httpserver.servlet.ServletOutputStream;

import java.io.IOException;

/**
 * The response a servlet fills in.
 */
public interface HttpServletResponse
{
	public void setStatus(int status);

	public void setContentType(String type);

	public ServletOutputStream getOutputStream() throws IOException;
}
