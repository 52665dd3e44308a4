package com.solralio.javapos.admin;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.solralio.router.RouterMessage;
import com.solralio.router.RouterMessageComposer;

/**
 * The console's log commands through EventLogAdmin, against the log server it starts in this
 * process (port 9898, which EventLogAdmin connects to).
 */
public class EventLogAdminTest
{
	private EventLogAdmin m_admin = new EventLogAdmin();

	@Before
	public void logStart()
	{
		m_admin.startup();
		RouterMessage rsp = m_admin.startLogServer();
		assertEquals( 9008, intValue( rsp, "ADMINLOGSTATUS" ) );
	}

	@After
	public void logStop() throws Exception
	{
		m_admin.shutdownLogServer();
		m_admin.shutdown();
		// the log server closes its port after it answers; let it, so the next test starts a new one
		for( int i = 0; i < 50 && portOpen( 9898 ); i++ )
		{
			Thread.sleep( 100 );
		}
	}

	@Test
	public void statusIsOnlineUntilStopped() throws Exception
	{
		RouterMessage rsp = m_admin.getLogServerStatus();
		assertEquals( 9008, intValue( rsp, "ADMINLOGSTATUS" ) );
		assertEquals( "The LogServer is Online.", rsp.getValue( "ADMINRESULTDATA" ) );

		rsp = m_admin.shutdownLogServer();
		assertEquals( 9007, intValue( rsp, "ADMINLOGSTATUS" ) );
		assertEquals( 9007, intValue( m_admin.getLogServerStatus(), "ADMINLOGSTATUS" ) );
	}

	@Test
	public void levelIsSetForEveryProcess() throws Exception
	{
		RouterMessage rsp = m_admin.updateLogLevel( 3 );
		assertEquals( 1, intValue( rsp, "ADMINRESULT" ) );
		Properties config = classpathConfig();
		assertEquals( "3", config.getProperty( "Process.1.Level" ) );
		assertEquals( "3", config.getProperty( "Process.2.Level" ) );
	}

	@Test
	public void fileNameIsSaved() throws Exception
	{
		File file = new File( getClass().getResource( "/com/solralio/config/logserver.properties" ).getFile() );
		byte[] saved = Files.readAllBytes( file.toPath() );
		try
		{
			RouterMessage rsp = m_admin.updateLogFileName( "log/other.txt" );
			assertEquals( 1, intValue( rsp, "ADMINRESULT" ) );
			assertEquals( "log/other.txt", classpathConfig().getProperty( "LogFile" ) );
		}
		finally
		{
			Files.write( file.toPath(), saved );
		}
	}

	@Test
	public void rollMovesTheLogToOld() throws Exception
	{
		File log = new File( "log/log.txt" );
		File old = new File( "log/old" );
		old.mkdirs();
		int backups = old.list().length;

		// one record, as a VFLog client sends it
		RouterMessage record = new RouterMessage();
		record.setValue( "Process", "EventLogAdminTest" );
		record.setValue( "Source", "test" );
		record.setValue( "Level", new Integer( 6 ) );
		record.setValue( "LogString", "a record to roll" );
		record.setValue( "Time", "20000101000000000" );
		record.setValue( "ThreadName", "main" );
		Socket client = new Socket( "localhost", 9898 );
		new DataOutputStream( client.getOutputStream() ).write( new RouterMessageComposer().serialize( record ) );
		for( int i = 0; i < 50 && 0 == log.length(); i++ )
		{
			Thread.sleep( 100 );
		}
		client.close();

		RouterMessage rsp = m_admin.switchLogFile();
		assertEquals( "Log file rolled successfully.", rsp.getValue( "ADMINRESULTDATA" ) );
		assertEquals( backups + 1, old.list().length );
		assertEquals( 0, log.length() );
	}

	private static int intValue( RouterMessage rsp, String name )
	{
		return ((Integer) rsp.getValue( name )).intValue();
	}

	private Properties classpathConfig() throws Exception
	{
		Properties config = new Properties();
		FileInputStream in = new FileInputStream( getClass().getResource( "/com/solralio/config/logserver.properties" ).getFile() );
		config.load( in );
		in.close();
		return config;
	}

	private static boolean portOpen( int port )
	{
		try
		{
			new Socket( "localhost", port ).close();
			return true;
		}
		catch( Exception e )
		{
			return false;
		}
	}
}
