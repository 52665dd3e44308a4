/*
 * Starts a DeviceProxy on a free port and checks through DeviceProxyLoader that it reports 5001.
 * It then stops the proxy through DeviceProxyAdmin and expects 5002.
 */
package com.solralio.javapos.devices;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

import com.solralio.javapos.admin.DeviceProxyAdmin;

public class DeviceProxyTest
{
	@Test
	public void proxyAnswersStatusUntilAdminShutsItDown() throws Exception
	{
		int port;
		try ( ServerSocket s = new ServerSocket( 0 ) ) { port = s.getLocalPort(); }

		new DeviceProxy( port );
		assertEquals( 5001, DeviceProxyLoader.getProxyStatus( "localhost", port ) );

		DeviceProxyAdmin admin = new DeviceProxyAdmin();
		admin.startup();
		admin.shutdownDeviceProxy( "localhost", port );
		// The fixed six-second wait gives the proxy time to stop before the second probe.
		Thread.sleep( 6000 );
		assertEquals( 5002, DeviceProxyLoader.getProxyStatus( "localhost", port ) );
	}
}
