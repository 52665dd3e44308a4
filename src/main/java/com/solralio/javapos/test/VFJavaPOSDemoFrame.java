/*
 * Builds the main demo window: a row of clickable device pictures, each with a button under it,
 * plus a File menu with Editor and Exit. Both the picture and the button for a device lead to the
 * same method, which calls create() on the test object held in a field for that device; clicks on
 * a picture are routed through mouseReleased by the component's name. All seven test objects are
 * built when the frame is built, and exit() calls destroy() on each before ending the process. The
 * constructor lays out the panels, wires the listeners, packs and centers the frame, and then
 * loads the pictures from the classpath.
 */
package com.solralio.javapos.test;

import com.borland.jbcl.control.TransparentImage;
import com.solralio.javapos.propertyeditor.PropertyEditor;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jpos.JposException;

/**
 * JavaPOS Demo Application. Demonstrates how to exercise some of the basic JavaPOS functionality.
 */
class VFJavaPOSDemoFrame extends JFrame implements MouseListener
{
    /**
     * These static flags are read once in the constructor and only decide whether the forms panel
     * and the MICR panel are placed in the window; the MICR picture and button are still built,
     * loaded and wired when the flag is false.
     */
    private static boolean bAllowFormObject = true;
    private static boolean bAllowMicrObject = false;
    private static final String m_strThisPackagePath = "com/solralio/javapos/test";
    
	/**
	 * Component names set on the pictures; mouseReleased compares the clicked component's name
	 * against these to choose the test.
	 */
	private static final String LINEDISP = "LINEDISP";

	private static final String KBD 	   = "KBD";
	private static final String MSR 	   = "MSR";
	private static final String PIN 	   = "PIN";
	private static final String MICR 	   = "MICR";
	private static final String SIG 	   = "SIG";
	private static final String FORMDISP   = "FORMDISP";
	
    /**
     * Each test object exists for the frame's whole life, so repeated clicks call create() on the
     * same instance and exit() can destroy every one of them.
     */
    LineDisplayTest m_ld = new LineDisplayTest();
    POSKeyboardTest m_kb = new POSKeyboardTest();
    MSRTest         m_msr = new MSRTest();
    PINPadTest        m_pp = new PINPadTest();
    MICRTest          m_micr = new MICRTest();
    SigCaptureTest    m_sc = new SigCaptureTest();
    VFFormTest        m_fd= new VFFormTest();

    private TransparentImage linedisplayImage = new TransparentImage();
    private TransparentImage keyboardImage = new TransparentImage();
    private TransparentImage msrImage = new TransparentImage();
    private TransparentImage pinpadImage = new TransparentImage();
    private TransparentImage sigcapImage = new TransparentImage();
    private TransparentImage micrImage = new TransparentImage();
    private TransparentImage formdisplayImage = new TransparentImage();

    private JButton linedisplayButton = new JButton("Display");
    private JButton keyboardButton = new JButton("Keyboard");
    private JButton msrButton = new JButton("MSR");
    private JButton pinpadButton = new JButton("PINPad");
    private JButton sigcapButton = new JButton("Signature");
    private JButton micrButton = new JButton("MICR");
    private JButton formdisplayButton = new JButton("Forms Display");

    public VFJavaPOSDemoFrame()
    {
        super("SolraLio JavaPOS Demo Application");

        // Stacks the picture row vertically in the content pane.
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

        // Centered flow with 20-pixel gaps both ways, so the device panels sit side by side.
        JPanel iconPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 20));

        // The forms panel is added before the others, so when enabled it is the leftmost entry.
        if ( bAllowFormObject ) {
            JPanel formdisplayPanel = new JPanel(new BorderLayout(5, 5));
            formdisplayPanel.add(formdisplayImage, BorderLayout.CENTER);
            formdisplayPanel.add(formdisplayButton, BorderLayout.SOUTH);
            iconPanel.add(formdisplayPanel);
        }

        JPanel linedisplayPanel = new JPanel(new BorderLayout(5, 5));
        linedisplayPanel.add(linedisplayImage, BorderLayout.CENTER);
        linedisplayPanel.add(linedisplayButton, BorderLayout.SOUTH);
        iconPanel.add(linedisplayPanel);

        JPanel keyboardPanel = new JPanel(new BorderLayout(5, 5));
        keyboardPanel.add(keyboardImage, BorderLayout.CENTER);
        keyboardPanel.add(keyboardButton, BorderLayout.SOUTH);
        iconPanel.add(keyboardPanel);

        JPanel msrPanel = new JPanel(new BorderLayout(5, 5));
        msrPanel.add(msrImage, BorderLayout.CENTER);
        msrPanel.add(msrButton, BorderLayout.SOUTH);
        iconPanel.add(msrPanel);

        JPanel pinpadPanel = new JPanel(new BorderLayout(5, 5));
        pinpadPanel.add(pinpadImage, BorderLayout.CENTER);
        pinpadPanel.add(pinpadButton, BorderLayout.SOUTH);
        iconPanel.add(pinpadPanel);

        JPanel sigcapPanel = new JPanel(new BorderLayout(5, 5));
        sigcapPanel.add(sigcapImage, BorderLayout.CENTER);
        sigcapPanel.add(sigcapButton, BorderLayout.SOUTH);
        iconPanel.add(sigcapPanel);

        if ( bAllowMicrObject ) {
            JPanel micrPanel = new JPanel(new BorderLayout(5, 5));
            micrPanel.add(micrImage, BorderLayout.CENTER);
            micrPanel.add(micrButton, BorderLayout.SOUTH);
            iconPanel.add(micrPanel);
        }

        getContentPane().add(iconPanel);

        JMenu fileMenu = new JMenu("File");
        JMenuItem editorMenuItem = new JMenuItem("Editor...");

        JMenuItem exitMenuItem = new JMenuItem("Exit");
        fileMenu.add(editorMenuItem);
        fileMenu.addSeparator();

        fileMenu.add(exitMenuItem);
        JMenuBar mainMenuBar = new JMenuBar();
        mainMenuBar.add(fileMenu);
        setJMenuBar(mainMenuBar);

        setResizable(false);

        // Closing the window runs the same shutdown as the Exit menu item, so tests are destroyed
        // and the process ends instead of the frame only being hidden.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent we)
            {
                exit();
            }
        });

        formdisplayButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                formdisplay();
            }
        });

        linedisplayButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                linedisplay();
            }
        });
        
        keyboardButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                keyboard();
            }
        });
        
        msrButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                msr();
            }
        });
        
        pinpadButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                pinpad();
            }
        });
        
        sigcapButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                sigcap();
            }
        });
        
        micrButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                micr();
            }
        });

        editorMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                editor();
            }
        });
        
        exitMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                exit();
            }
        });

        // Image names are used in mouseReleased to pick the device test
        formdisplayImage.addMouseListener(this);
		formdisplayImage.setName(FORMDISP);
        
        linedisplayImage.addMouseListener(this);
		linedisplayImage.setName(LINEDISP);
        
        keyboardImage.addMouseListener(this);
		keyboardImage.setName(KBD);
        
        msrImage.addMouseListener(this);
		msrImage.setName(MSR);
        
        pinpadImage.addMouseListener(this);
		pinpadImage.setName(PIN);
        
        sigcapImage.addMouseListener(this);
		sigcapImage.setName(SIG);
        
        micrImage.addMouseListener(this);
		micrImage.setName(MICR);
        
        // pack() must run before centerFrame(), since centering reads the frame size, which is
        // zero until the frame is packed.
        pack();
        centerFrame();

       try 
    {
    	Image formdisplay = null;
    	// The tracker lets the constructor block until all pictures are loaded before handing them
    	// to the image components.
    	MediaTracker tracker = new MediaTracker(this);
    	java.net.URL fdurl = this.getClass().getResource("/com/solralio/res/forms.jpg");
    	Image img1 = formdisplayImage.getToolkit().getImage(fdurl);
    	// Forms and line display share tracker ID 0; this does not matter because waitForAll below
    	// waits on every ID.
    	tracker.addImage(img1, 0);

    	java.net.URL ldurl = this.getClass().getResource("/com/solralio/res/LineDisplay.jpg");
    	Image linedisplay = linedisplayImage.getToolkit().getImage(ldurl);
    	tracker.addImage(linedisplay, 0);
    	
    	java.net.URL kburl = this.getClass().getResource("/com/solralio/res/mx850.jpg");
    	Image keyboard = keyboardImage.getToolkit().getImage(kburl);
    	tracker.addImage(keyboard, 1);

    	java.net.URL msrurl = this.getClass().getResource("/com/solralio/res/msr.jpg");
    	Image msr = msrImage.getToolkit().getImage(msrurl);
    	tracker.addImage(msr, 2);

    	java.net.URL ppurl = this.getClass().getResource("/com/solralio/res/pinpad.jpg");
    	Image pinpad = pinpadImage.getToolkit().getImage(ppurl);
    	tracker.addImage(pinpad, 3);
    	
    	java.net.URL sigurl = this.getClass().getResource("/com/solralio/res/signature.jpg");
    	Image signature = sigcapImage.getToolkit().getImage(sigurl);
    	tracker.addImage(signature, 4);

       java.net.URL micrurl = this.getClass().getResource("/com/solralio/res/micr.jpg");
       Image micr = micrImage.getToolkit().getImage(micrurl);
       tracker.addImage( micr,5);
        
    	// Blocks until each tracked picture has finished loading or failed; an interruption here
    	// lands in the catch below, and then none of the pictures is set.
    	tracker.waitForAll();
    	
       formdisplayImage.setImage( img1);
       formdisplayImage.setVisible(true);
       formdisplayImage.setDrawEdge(false);

       linedisplayImage.setImage( linedisplay);
       linedisplayImage.setVisible( true);
       linedisplayImage.setDrawEdge(false);
       
       keyboardImage.setImage( keyboard);
       keyboardImage.setVisible(true);
       keyboardImage.setDrawEdge(false);
       
       msrImage.setImage( msr);
       msrImage.setVisible( true);
       msrImage.setDrawEdge(false);
       
       pinpadImage.setImage( pinpad);
       pinpadImage.setVisible( true);
       pinpadImage.setDrawEdge(false);
       
       sigcapImage.setImage( signature);
       sigcapImage.setVisible( true);
       sigcapImage.setDrawEdge(false);
       
       micrImage.setImage(micr);
       micrImage.setVisible( true);
       micrImage.setDrawEdge(false);
    } 
    catch( Exception e) 
    {
        // A loading failure is only printed; the frame still opens, with empty picture areas.
        System.out.println("Exception thrown loading images" + e);
    }
	  }


	public void mouseReleased(MouseEvent me) 
	{
		// Only the seven pictures register this listener, and each gets its name before the frame
		// is shown, so s is one of the constants above; a name matching none of them does nothing.
		String s = me.getComponent().getName();
		
		if( 0 == LINEDISP.compareTo(s))
			linedisplay();
		else if( 0 == KBD.compareTo(s))
			keyboard();
		else if( 0 == MSR.compareTo(s))
			msr();
		else if( 0 == PIN.compareTo(s))
			pinpad();
		else if( 0 == MICR.compareTo(s))
			micr();
		else if( 0 == SIG.compareTo(s))
			sigcap();
		else if( 0 == FORMDISP.compareTo(s))
			formdisplay();
	}
	
	/**
	 * Empty bodies are required by MouseListener; only the release of a click on a picture starts
	 * a test.
	 */
	public void mousePressed(MouseEvent me)
	{
	}
	
	public void mouseEntered(MouseEvent me)
	{
	}
	
	public void mouseExited(MouseEvent me)
	{
	}
	
	public void mouseClicked(MouseEvent me)
	{
	}
	
    /**
     * Shows a modal error dialog over this frame with the exception's message and its JavaPOS
     * error code.
     */
    private void handleJposException(JposException je)
    {
        JOptionPane.showMessageDialog(this, "JposException with message = " + je.getMessage() + " and errorCode = " + je.getErrorCode(), "JposException occurred", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Places the frame's top-left corner so its center meets the screen's center; for example, a
     * 1920x1080 screen and an 800x300 frame give (960-400, 540-150) = (560, 390).
     */
    private void centerFrame()
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation(screenSize.width/2 - getSize().width/2, screenSize.height/2 - getSize().height/2);
    }

    /**
     * Shows a wait cursor while a PropertyEditor is built, then puts back the cursor saved
     * beforehand; no reference to the editor is kept.
     */
    void editor()
    {
        Cursor cursor = getCursor();
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        PropertyEditor pe = new PropertyEditor();
        setCursor(cursor);
    }

    /**
     * Calls destroy() on every test object, whether or not its test was ever opened, then ends the
     * JVM with status 0.
     */
    void exit()
    {
        m_ld.destroy();
        m_kb.destroy();
        m_msr.destroy();
        m_pp.destroy();
        m_sc.destroy();
        m_micr.destroy();
        m_fd.destroy();
        
        System.exit(0);
    }

    /**
     * Each device method only calls create() on its test object; the buttons and the picture
     * clicks both reach these methods.
     */
    void linedisplay()
    {
        m_ld.create();
    }

    void formdisplay()
    {
        m_fd.create();
    }

    void keyboard()
    {
        m_kb.create();
    }

    void msr()
    {
        m_msr.create();
    }

    void pinpad()
    {
        m_pp.create();
    }

    void sigcap()
    {
        m_sc.create();
    }

    void micr()
    {
        m_micr.create();
    }

    /**
     * The frame is built, images loaded and centered before it is made visible.
     */
    public static void main(String[] args)
    {
        new VFJavaPOSDemoFrame().setVisible(true);
    }
}
