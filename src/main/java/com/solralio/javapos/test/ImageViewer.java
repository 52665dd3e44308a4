package com.solralio.javapos.test;

import EDU.oswego.cs.dl.util.concurrent.Latch;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Random;

/**
 * A Canvas for Displaying mono-chrome bitmaps on the screen.
 * 
 * @see LineDisplayFrame
 */

public class ImageViewer extends Canvas implements Runnable
{
	/**
	 * Number of pixels wide the image is
	 */
	public int m_width = 0;

	/**
	 * Number of pixels tall the image is
	 */
	public int m_height = 0;

	/**
	 * Is the viewer enabled and able to display the image.
	 * 
	 * @see #enableViewer
	 */
	private boolean m_bViewerEnabled = false;

	/**
	 * Integer array of the image data the canvas should display. This array
	 * should contain the offsets into the image array of that bit should have
	 * it's color set positive logic. All other bits will be set negative logic.
	 */
	private int[] m_imageData = null;

	/**
	 * Pixel array used to draw the image.
	 */
	private int[] m_pixels = null;

	/**
	 * Java AWT Image Object for the display mechanism
	 */
	private Image m_image = null;

	/**
	 * Java Random Generator used for screen noise
	 * 
	 * @see #processPixels
	 */
	private Random m_random = new Random();

	/**
	 * Java AWT MediaTracker object to asynchronously draw a picture on the
	 * screen.
	 */
	private MediaTracker m_tracker = null;

	/**
	 * dimension object for the Image Viewer
	 */
	private Dimension m_size = null;

	/**
	 * Java AWT MemoryImageSource used to take the pixel array and create an
	 * image object to show on the screen.
	 */
	private MemoryImageSource m_mis = null;

	/**
	 * Red bit color model used in the IndexColorModel
	 */
	private byte m_red[] = { (byte) 0x00, (byte) 0xFF };

	/**
	 * Green bit color model used in the IndexColorModel
	 */
	private byte m_green[] = { (byte) 0x00, (byte) 0xFF };

	/**
	 * Blue bit color model used in the IndexColorModel
	 */
	private byte m_blue[] = { (byte) 0x00, (byte) 0xFF };

	private Latch m_StartupLatch = null;

	private Latch m_ShutdownLatch = null;

	private boolean m_bKeepRunning = false; 

	/**
	 * Java AWT Thread for drawing our image to the screen
	 * 
	 * @see #prepareImage
	 */
	private Thread m_thread = new Thread( this );

	int m_nTemp;

	/**
	 * Contructor for ImageViewer Class
	 * 
	 * @param width
	 *            Width (in pixels) of the image
	 * @param height
	 *            Height (in pixels) of the height.
	 */
	public ImageViewer( int width, int height )
	{
		m_width = width;
		m_height = height;
		m_pixels = new int[ m_width * m_height ];
		m_tracker = new MediaTracker( this );
		m_size = new Dimension( width, height );
	}

	/**
	 * Sets the integer array of the image data the canvas should display. This
	 * array should contain the offsets into the image array of that bit should
	 * have it's color set positive logic. All other bits will be set negative
	 * logic.
	 */
	public void setImageData( int[] imageData )
	{
		if ( null != m_imageData )
		{
			// Locking the old array does not guard the new reference, so a reader that has already
			// locked the old array may still finish on it.
			synchronized ( m_imageData )
			{
				m_imageData = imageData;
			}
		}
		else
		{
			m_imageData = imageData;
		}
	}

	/**
	 * Sets whether the viewer is enabled or not.
	 */
	public void enableViewer( boolean bEnable )
	{
		m_bViewerEnabled = bEnable;
	}

	/**
	 * Overridden java.awt.Canvas.update method. Simply calls the paint method
	 * to repaint the screen.
	 * 
	 * @see java.awt.Canvas
	 */
	public void update( Graphics g )
	{
		paint( g );
	}

	/**
	 * Overridden java.awt.Canvas.paint method. Uses the graphics context to
	 * draw the associated image to the screen.
	 * 
	 * @see java.awt.Canvas
	 */
	public void paint( Graphics g )
	{
		if ( false == m_bViewerEnabled )
		{
			g.clearRect( 0, 0, m_width, m_height );
			return;
		}

		if ( m_image != null )
			g.drawImage( m_image, 0, 0, Color.white, this );
	}

	/**
	 * Processes the pixels currently in the pixel array assigned by the
	 * setImageData method. All bytes with corresponding index in the image data
	 * array are set a logic zero. All other bits are set logic '1'. If random
	 * image (setImageData was not called), then all the pixels will have a
	 * random value.
	 */
	protected void processPixels()
	{
		if ( null != m_imageData )
		{
			for ( int i = 0; i < m_pixels.length; i++ )
			{
				// Index 0xFF in a two-entry color model is out of range for it; listed offsets get
				// index 0, which is black.
				m_pixels[ i ] = 0x00FF;
			}

			synchronized ( m_imageData )
			{
				for ( int i = 0; i < m_imageData.length; i++ )
				{
					// Every index must lie within width*height, or an
					// ArrayIndexOutOfBoundsException is thrown and caught in prepareImage, which
					// skips that frame.
					m_pixels[ m_imageData[ i ] ] = 0x0000;
				}
			}
		}
		else
		{
			for ( int k = 0; k < m_pixels.length; k++ )
			{
				m_pixels[ k ] = m_random.nextInt();
			}
		}
	}

	/**
	 * Returns the minimum allowed size of this component.
	 */
	public Dimension getMinimumSize()
	{
		return m_size;
	}

	/**
	 * Returns the preferred size of this component.
	 */
	public Dimension getPreferredSize()
	{
		return m_size;
	}

	public boolean startup()
	{
		boolean bRetValue = true;
	    
		if ( true == m_bKeepRunning )
		{
			return bRetValue;
		}

        // A thread that has finished cannot be started again, so each startup makes a new one.
        m_thread = new Thread( this );  // a finished thread cannot be started again
		m_StartupLatch = new Latch();
		m_ShutdownLatch = new Latch();

		try
		{
			m_bKeepRunning = true;
			m_thread.start();
			// startup blocks until run has begun, so shutdown never finds the latches still unset.
			m_StartupLatch.acquire();
		}
		catch ( InterruptedException e )
		{
			bRetValue = false;
			System.out.println( "InterruptedException during start up." );			
		}
		return bRetValue;
	}

	public boolean shutdown()
	{
		boolean bRetValue = true;

		if ( false == m_bKeepRunning )
		{
			return bRetValue;
		}

		try
		{
			// The flag is read by the drawing loop outside any lock and is not volatile, so the
			// loop may take a while to see the change.
			m_bKeepRunning = false;
			m_ShutdownLatch.acquire();
		}
		catch ( Exception e )
		{
			bRetValue = false;
			System.out.println( "Exception occurred during shut down." );
		}
		return bRetValue;
	}

	/**
	 * Keeps preparing and showing images until shut down is requested.
	 */
	public synchronized void run()
	{
		m_StartupLatch.release();

		while ( true == m_bKeepRunning )
		{
			prepareImage();	
		}
        // One more frame is drawn after the stop request so the final image data is shown.
        prepareImage();  // Make sure we display a final image.
        
		m_ShutdownLatch.release();  // Release any thread waiting for shut down. 
		m_StartupLatch = null;
		m_ShutdownLatch = null;
		m_thread = null;
	}
    
    private void prepareImage()
    {
        try
        {
            if ( null != m_imageData )
            {
                // A two-entry 8-bit palette maps index 0 to black and 1 to white.
                IndexColorModel icm = new IndexColorModel( 8, 2, m_red, m_green, m_blue );
    
                // fill pixel array with image data
                processPixels();
    
                m_mis = new MemoryImageSource( m_width, m_height, icm, m_pixels, 0, m_width );
            }
            else
            {
                processPixels();
                m_mis = new MemoryImageSource( m_width, m_height, m_pixels, 0, m_width );
            }
    
            m_image = createImage( m_mis );
            m_tracker.addImage( m_image, 0 );
            // Waiting on the tracker makes sure the image is fully built before repaint, and it is
            // removed after the hold so entries do not pile up.
            m_tracker.waitForID( 0 );
            repaint();
    
            // Hold the image for a while so it stays visible.
            Thread.sleep( 200 );  

            m_tracker.removeImage( m_image );
            m_image.flush();
        }
        catch ( Exception e )
        {
            System.out.println( "Exception caught in ImageViewer Thread" + e );
        }
    }
}
