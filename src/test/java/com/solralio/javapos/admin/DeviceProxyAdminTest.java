/*
 * Runs the console's proxy commands through a DeviceProxyAdmin, from startup to status queries.
 * Each test calls startup itself, and the @After method shuts the admin down.
 */
package com.solralio.javapos.admin;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

import com.solralio.router.RouterMessage;

/**
 * The console's proxy commands through DeviceProxyAdmin, against a DeviceProxy it starts on a free port.
 */
public class DeviceProxyAdminTest
{
	/**
	 * JUnit creates a new instance for each test method, so every test gets its own admin.
	 */
	private DeviceProxyAdmin m_admin = new DeviceProxyAdmin();

	@After
	public void shutdown()
	{
		m_admin.shutdown();
	}

	@Test
	public void startedProxyIsOnlineUntilStopped() throws Exception
	{
		int port = freePort();
		m_admin.startup();

		RouterMessage rsp = m_admin.startDeviceProxy( port );
		// A response that reports 5001 carries the "Online." text, and one that reports 5002
		// carries "Offline.", as the asserts below pair them.
		assertEquals( 5001, intValue( rsp, "ADMINPROXYSTATUS" ) );
		assertEquals( "The Proxy Server is Online.", rsp.getValue( "ADMINRESULTDATA" ) );
		assertEquals( 5001, intValue( m_admin.getDeviceProxyStatus( "localhost", port ), "ADMINPROXYSTATUS" ) );

		rsp = m_admin.shutdownDeviceProxy( "localhost", port );
		assertEquals( 5002, intValue( rsp, "ADMINPROXYSTATUS" ) );
		assertEquals( "The Proxy Server is Offline.", rsp.getValue( "ADMINRESULTDATA" ) );
		assertEquals( 5002, intValue( m_admin.getDeviceProxyStatus( "localhost", port ), "ADMINPROXYSTATUS" ) );
	}

	@Test
	public void portWithoutProxyIsOffline() throws Exception
	{
		m_admin.startup();
		// A port with nothing listening is reported as offline (5002) while ADMINRESULT stays 0,
		// so an unreachable proxy is not treated as a failed command.
		RouterMessage rsp = m_admin.getDeviceProxyStatus( "localhost", freePort() );
		assertEquals( 5002, intValue( rsp, "ADMINPROXYSTATUS" ) );
		assertEquals( 0, intValue( rsp, "ADMINRESULT" ) );
	}

	private static int intValue( RouterMessage rsp, String name )
	{
		// The cast expects an Integer. A missing field gives null and fails with a
		// NullPointerException, not with an assertion message.
		return ((Integer) rsp.getValue( name )).intValue();
	}

	private static int freePort() throws Exception
	{
		try ( ServerSocket s = new ServerSocket( 0 ) )
		{
			return s.getLocalPort();
		}
	}
}
