/*
 * Drives EventLogAdmin's start, status, shutdown, log level, file name and roll commands, and
 * checks the codes in each reply RouterMessage and their effect on logserver.properties and the
 * log files. Every test begins with a server started in logStart, and logStop stops it and waits
 * for its port to close. Tests that change the classpath properties file write its saved bytes
 * back in finally. sendRecord writes records straight to the server's socket to show which file
 * they land in.
 */
package com.solralio.javapos.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
	/**
	 * JUnit 4 builds a new test instance for each test method, so each test uses its own
	 * EventLogAdmin.
	 */
	private EventLogAdmin m_admin = new EventLogAdmin();

	@Before
	public void logStart()
	{
		m_admin.startup();
		RouterMessage rsp = m_admin.startLogServer();
		// 9008 is the status that statusIsOnlineUntilStopped pairs with the Online text, so every
		// test starts with a running server.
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
			// At most 50 waits of 100 ms, about five seconds; the loop ends as soon as a connect
			// is refused.
			Thread.sleep( 100 );
		}
	}

	@Test
	public void statusIsOnlineUntilStopped() throws Exception
	{
		RouterMessage rsp = m_admin.getLogServerStatus();
		assertEquals( 9008, intValue( rsp, "ADMINLOGSTATUS" ) );
		assertEquals( "The LogServer is Online.", rsp.getValue( "ADMINRESULTDATA" ) );
		// Starting a server that is already running still answers 9008.
		assertEquals( 9008, intValue( m_admin.startLogServer(), "ADMINLOGSTATUS" ) );

		rsp = m_admin.shutdownLogServer();
		// 9007 is the stopped status, and a status query afterwards reports it too.
		assertEquals( 9007, intValue( rsp, "ADMINLOGSTATUS" ) );
		assertEquals( 9007, intValue( m_admin.getLogServerStatus(), "ADMINLOGSTATUS" ) );
	}

	@Test
	public void levelIsSetForEveryProcess() throws Exception
	{
		RouterMessage rsp = m_admin.updateLogLevel( 3 );
		// ADMINRESULT 1 marks success; fileNameIsSaved shows 0 for a refused request.
		assertEquals( 1, intValue( rsp, "ADMINRESULT" ) );
		Properties config = classpathConfig();
		assertEquals( "3", config.getProperty( "Process.1.Level" ) );
		assertEquals( "3", config.getProperty( "Process.2.Level" ) );
	}

	@Test
	public void aSecondLevelChangeGetsItsOwnAnswer() throws Exception
	{
		m_admin.updateLogLevel( 3 );
		// The reply must describe the second change, level 4, not repeat the answer to the first.
		RouterMessage rsp = m_admin.updateLogLevel( 4 );
		assertEquals( new Integer( 1 ), rsp.getValue( "ADMINRESULT" ) );
		assertTrue( String.valueOf( rsp.getValue( "ADMINRESULTDATA" ) ).startsWith( "Process Level: 4" ) );
	}

	@Test
	public void levelIsSavedInTheWorkingDirectoryWithoutAClasspathCopy() throws Exception
	{
		File onClasspath = new File( getClass().getResource( "/com/solralio/config/logserver.properties" ).getFile() );
		File aside = new File( onClasspath.getPath() + ".aside" );
		File inWorkDir = new File( "com/solralio/config/logserver.properties" );
		// Any existing working-directory copy is kept so finally can put it back; otherwise the
		// copy made here is deleted.
		byte[] saved = inWorkDir.exists() ? Files.readAllBytes( inWorkDir.toPath() ) : null;
		inWorkDir.getParentFile().mkdirs();
		Files.copy( onClasspath.toPath(), inWorkDir.toPath(), StandardCopyOption.REPLACE_EXISTING );
		// With the classpath file moved aside, updateLogLevel can only find and update the
		// working-directory copy.
		onClasspath.renameTo( aside );
		try
		{
			assertEquals( new Integer( 1 ), m_admin.updateLogLevel( 2 ).getValue( "ADMINRESULT" ) );
			Properties config = new Properties();
			FileInputStream in = new FileInputStream( inWorkDir );
			config.load( in );
			in.close();
			assertEquals( "2", config.getProperty( "Process.1.Level" ) );
		}
		finally
		{
			aside.renameTo( onClasspath );
			if( null != saved ) Files.write( inWorkDir.toPath(), saved ); else inWorkDir.delete();
		}
	}

	@Test
	public void fileNameIsSaved() throws Exception
	{
		File file = new File( getClass().getResource( "/com/solralio/config/logserver.properties" ).getFile() );
		// These bytes are written back in finally, undoing the LogFile change for later tests.
		byte[] saved = Files.readAllBytes( file.toPath() );
		try
		{
			RouterMessage rsp = m_admin.updateLogFileName( "log/other.txt" );
			assertEquals( 1, intValue( rsp, "ADMINRESULT" ) );
			assertEquals( "log/other.txt", classpathConfig().getProperty( "LogFile" ) );
			File other = new File( "log/other.txt" );
			long before = other.length();
			sendRecord( "a record for the new file", other );
			// The log grows only if the running server already writes records to the newly named
			// file.
			assertTrue( other.length() > before );

			// a log outside the log folder is refused, and the setting stays
			File outside = new File( System.getProperty( "java.io.tmpdir" ), "other.txt" );
			assertEquals( 0, intValue( m_admin.updateLogFileName( outside.getAbsolutePath() ), "ADMINRESULT" ) );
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
		// The backup count is taken first so the roll can be shown to add exactly one.
		int backups = old.exists() ? old.list().length : 0;
		// The record makes the log non-empty, so a zero length afterwards shows the roll emptied
		// it.
		sendRecord( "a record to roll", log );

		RouterMessage rsp = m_admin.switchLogFile();
		assertEquals( "Log file rolled successfully.", rsp.getValue( "ADMINRESULTDATA" ) );
		assertEquals( backups + 1, old.list().length );
		assertEquals( 0, log.length() );
	}

	/** Sends one record, as a VFLog client sends it, and waits until the log file grows. */
	private static void sendRecord( String text, File log ) throws Exception
	{
		long before = log.length();
		RouterMessage record = new RouterMessage();
		record.setValue( "Process", "EventLogAdminTest" );
		record.setValue( "Source", "test" );
		record.setValue( "Level", new Integer( 6 ) );
		record.setValue( "LogString", text );
		record.setValue( "Time", "20000101000000000" );
		record.setValue( "ThreadName", "main" );
		Socket client = new Socket( "localhost", 9898 );
		new DataOutputStream( client.getOutputStream() ).write( new RouterMessageComposer().serialize( record ) );
		// Polls for about five seconds at most and does not fail on timeout; callers check the
		// file length themselves.
		for( int i = 0; i < 50 && before == log.length(); i++ )
		{
			Thread.sleep( 100 );
		}
		client.close();
	}

	private static int intValue( RouterMessage rsp, String name )
	{
		// A missing field throws NullPointerException and a non-Integer field throws
		// ClassCastException, failing the test.
		return ((Integer) rsp.getValue( name )).intValue();
	}

	private Properties classpathConfig() throws Exception
	{
		Properties config = new Properties();
		// Reads the classpath copy straight from disk through the resource URL's path.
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
