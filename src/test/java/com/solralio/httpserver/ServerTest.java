/*
 * Binds a VFJavaPOSAdmin's HTTP server to a free port once for the whole class, and each test
 * sends a real HttpURLConnection request to a servlet or resource path. Every test then checks the
 * returned page text. The class teardown stops the server first and then the admin's log and proxy
 * parts.
 */
package com.solralio.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.solralio.javapos.admin.VFJavaPOSAdmin;

/**
 * One HTTP round trip per servlet through Server, answered by the console's admin listener
 * (port 9000, fixed in the servlets); the server itself runs on a free port.
 */
public class ServerTest
{
	private static VFJavaPOSAdmin s_admin;
	private static int s_port;

	@BeforeClass
	public static void httpStart() throws Exception
	{
		// Binding port 0 lets the OS pick a port that is free at that moment. Closing the socket
		// before startHTTPServer leaves a short window in which another process could take that
		// port.
		try ( ServerSocket s = new ServerSocket( 0 ) )
		{
			s_port = s.getLocalPort();
		}
		s_admin = new VFJavaPOSAdmin();
		s_admin.startHTTPServer( s_port );
	}

	@AfterClass
	public static void httpStop()
	{
		// Stopping only the HTTP server would leave the admin's m_logAdmin and m_proxyAdmin
		// running after the class ends.
		s_admin.shutdownHTTPServer();
		s_admin.m_logAdmin.shutdown();
		s_admin.m_proxyAdmin.shutdown();
	}

	@Test
	public void logServletShowsLogStatusOnPostAndGet() throws Exception
	{
		String page = request( "POST", "/VFLogServlet", "GetLogStatus=" );
		assertTrue( page, page.contains( "/res/redlight.gif\">" ) );
		assertTrue( page, page.contains( "The LogServer is Offline." ) );
		// A GET carrying the command in the query string must give a page identical to the POST
		// that sends it as a form body.
		assertEquals( page, request( "GET", "/VFLogServlet?GetLogStatus=", null ) );
	}

	@Test
	public void proxyServletShowsProxyStatus() throws Exception
	{
		// the servlet asks about localhost:9800
		String state = 5001 == s_admin.getDeviceProxyStatus( "localhost", 9800 ) ? "Online." : "Offline.";
		// The expected text comes from the admin's own probe of localhost:9800, so the test passes
		// whether or not a proxy is listening there. The probe's 5001 pairs with "Online.".
		String page = request( "POST", "/DeviceProxyServlet", "GetProxyStatus=" );
		assertTrue( page, page.contains( "The Proxy Server is " + state ) );
	}

	@Test
	public void propServletShowsLogicalNames() throws Exception
	{
		String page = request( "POST", "/JPOSPropServlet", "GetPropStatus=" );
		assertTrue( page, page.contains( "SELECTED>VFLogicalNames" ) );
	}

	@Test
	public void pagesOpenWithoutACommand() throws Exception
	{
		for( String servlet : new String[] { "/VFLogServlet", "/DeviceProxyServlet", "/JPOSPropServlet" } )
		{
			// Even with no command, each servlet must answer 200 with a page that contains
			// "Administration".
			assertTrue( servlet, request( "GET", servlet, null ).contains( "Administration" ) );
		}
	}

	@Test
	public void resServesTheEntryPage() throws Exception
	{
		String page = request( "GET", "/res/JavaPOSAdmin.htm", null );
		assertTrue( page, page.contains( "<FORM ACTION=\"/JPOSPropServlet\" METHOD=\"POST\">" ) );
	}

	private static String request( String method, String path, String body ) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL( "http://127.0.0.1:" + s_port + path ).openConnection();
		c.setRequestMethod( method );
		if( null != body )
		{
			c.setDoOutput( true );
			c.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
			// getBytes uses the platform charset, which is enough for these ASCII form bodies.
			c.getOutputStream().write( body.getBytes() );
		}
		// getResponseCode sends the request and reads the status. A non-200 status fails here,
		// before getInputStream, which would throw on an error status.
		assertEquals( 200, c.getResponseCode() );
		InputStream in = c.getInputStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while( -1 != (count = in.read( buffer )) )
		{
			page.write( buffer, 0, count );
		}
		// The page is decoded with the platform default charset.
		return page.toString();
	}
}
