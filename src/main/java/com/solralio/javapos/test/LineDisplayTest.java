package com.solralio.javapos.test;

/**
 * The main test entry point for the LineDisplay driver.
 * 
 * The static main() method opens the test application on its own; the
 * create() and destroy() methods manage it when it runs inside another
 * application.
 */
public class LineDisplayTest
{
	LineDisplayFrame m_frame = null;

   /**
    *  Create the test driver user interface.
    */
	public void create()
	{
      // An open frame is closed first so only one test window exists at a time.
      if ( null != m_frame )
      {
         m_frame.exit();  // let it go, if already running
         m_frame = null;
      }

		m_frame = new LineDisplayFrame();
		m_frame.setVisible( true );
	}

   /**
    *  Destroy the test driver user interface.
    */
	public void destroy()
	{
      // The frame reference is kept after exit, so a later create still calls exit on it again.
      if ( null != m_frame )
      {
   		m_frame.exit();  
      }
	}

	/**
	 * Test Driver's entry point when run as a standalone application.
	 */
	public static void main( String[] args )
	{
		System.out.println( "Opening SolraLio Line Display Test Application" );

		LineDisplayFrame frame = new LineDisplayFrame();
		frame.setVisible( true );
	}
}
