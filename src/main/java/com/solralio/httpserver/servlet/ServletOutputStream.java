package com.solralio.httpserver.servlet;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of a response, as a servlet writes it.
 */
public abstract class ServletOutputStream extends OutputStream
{
	public void print(String s) throws IOException
	{
		// A null s prints as "null", encoded in the platform default charset.
		write(String.valueOf(s).getBytes());
	}

	public void println(String s) throws IOException
	{
		print(s + "\r\n");
	}
}
