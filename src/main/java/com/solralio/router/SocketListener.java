/*
 * Runs a server socket accept loop on its own thread and passes each accepted Socket to the
 * optional connection handler. startup starts the thread and waits on a latch until run has tried
 * to bind the port, returning false if binding failed. shutdown clears the run flag and closes the
 * server socket, which makes the blocked accept throw. It then waits on a second latch until run
 * has closed the socket and finished.
 */
package com.solralio.router;

import EDU.oswego.cs.dl.util.concurrent.Latch;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This class listens on a particular port for connections.  When it
 * accepts a connection, it asks the connection handler to add a client for
 * the new connection if the connection handler isn't null.
 */
public class SocketListener extends Thread 
{
	protected int m_portToListenOn;
	private ServerSocket m_ss = null;
	private Latch m_StartupLatch = null;
	private Latch m_ShutdownLatch = null;
	/**
	 * Written by startup, shutdown, run and ShutDownServerSocket from different threads.
	 */
	private boolean m_bKeepRunning     = false;
	private boolean m_bPortAlreadyOpen = false;

	private ListenerConnectionHandler m_listenerConnectionHandler = null;

	/**
	 * Constructor
	 * @param p_portToListenOn  The port to listen on
	 * @param p_connectionHandler The connection handler, may be null  
	 */
	public SocketListener(int p_portToListenOn, ListenerConnectionHandler p_connectionHandler )
	{
		super("SocketListener");
		m_portToListenOn = p_portToListenOn;
		m_listenerConnectionHandler = p_connectionHandler;
	}

	public boolean startup()
	{
		boolean returnValue = true; 

		if ( true == m_bKeepRunning )
		{
			return( returnValue);
		}

		// The latches are created here before start, because run releases both of them.
		m_StartupLatch = new Latch();
		m_ShutdownLatch = new Latch();
		try
		{
			m_bKeepRunning = true;
			start(); 
			m_StartupLatch.acquire();
			
			// run sets this flag before it releases the startup latch, so its value is settled
			// once acquire returns.
			if ( m_bPortAlreadyOpen )
			{
				returnValue = false;
			}

		}
		catch( InterruptedException p_exception )
		{
			returnValue = false;
			System.err.println( "Exception occurred during start up: " + p_exception.getMessage() );
			p_exception.printStackTrace();
		}

		return ( returnValue );
	}

	public boolean shutdown()
	{
		boolean returnValue = true;

		if ( false == m_bKeepRunning)
		{
			return( returnValue);
		}

		try
		{
			m_bKeepRunning = false;
			System.out.println( "closing the server socket listening on : " + m_portToListenOn);
			// Closing the socket unblocks accept with an IOException, which run sees with the flag
			// already false and does not print.
			m_ss.close();
			m_ShutdownLatch.acquire();
		}
		catch( Exception p_exception )
		{
			returnValue = false;
			System.err.println( "Exception occurred during shut down: " + p_exception.getMessage() );
			p_exception.printStackTrace();
		}

		return( returnValue);
	}

	public void run()
	{
		boolean bDebug = Boolean.getBoolean( "com.solralio.router.SocketListener.DEBUG" );

		try
		{
		    try {
		        if ( bDebug )
		        {
		            System.out.println("Attempting to open server socket on port " + m_portToListenOn + " ..." );
		        }

		        // Binds the given port on all local addresses.
		        m_ss = new java.net.ServerSocket (m_portToListenOn);

		        if ( bDebug )
		        {
		            System.out.println("Opened server socket: " + m_ss);
		        }
		    } catch (BindException bEx) {
                //Probably port is already opened.
                System.out.println("Port : "+m_portToListenOn+" is already opened");
                bEx.printStackTrace();
                // On any bind failure the flag is cleared, so the accept loop does not run and
                // startup reports false; m_ss stays null.
                m_bKeepRunning = false;
                m_bPortAlreadyOpen = true; 
            } catch (Exception e) {
                e.printStackTrace();
                m_bKeepRunning = false;
                m_bPortAlreadyOpen = true;
            }
            
			// Released after the bind attempt, whether or not it succeeded.
			m_StartupLatch.release();

			while(m_bKeepRunning){
				// Blocks until a client connects. With a null handler, the accepted socket is not
				// passed anywhere.
				java.net.Socket s = m_ss.accept();
				if ( bDebug )
				{
					System.out.println("Accepted socket: " + s);
				}

				if (m_listenerConnectionHandler != null){
					m_listenerConnectionHandler.addClient(s);
				}
			}
		} catch (java.io.IOException ex) {
			// An IOException after the flag was cleared is the expected result of closing m_ss and
			// is not printed.
			if ( m_bKeepRunning )
			{
				// if we didn't intend to take a shutdown, then it was a real exception...
				ex.printStackTrace();
			}
		} 
        //Close the server socket
        try
        {
            // m_ss is null when binding failed. Closing an already closed ServerSocket has no
            // effect.
            if(null != m_ss)
            {
                m_ss.close();
            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        catch (Exception ioe)
        {
            ioe.printStackTrace();
        }
        
		// Lets a waiting shutdown call return.
		m_ShutdownLatch.release();
	}
    
    /**
     * Closes the server socket and clears the flag without waiting on the shutdown latch. The flag
     * is cleared even if close fails.
     */
    public void ShutDownServerSocket()
    {
        try
        {
            m_ss.close();
            m_bKeepRunning = false;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            m_bKeepRunning = false;
        }
    }
}//end SocketListener
