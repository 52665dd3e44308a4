/*
 * Swing test window that drives a JavaPOS SignatureCapture device through open, claim, enable,
 * capture, release and close, and draws the points it returns. Each button or checkbox handler
 * calls the device, then mirrors its state into the widgets and enables only the controls that fit
 * the next step, so open must come before claim and claim before enable. The frame receives data,
 * error, direct I/O and status events itself. dataOccurred reads a byte-order setting from the
 * JavaPOS registry, swaps point coordinates when needed, and draws them either in one real-time
 * window that grows packet by packet or in a new window for each capture. Every JposException from
 * a device call is shown in a modal dialog.
 */
package com.solralio.javapos.test;

import com.borland.jbcl.control.TransparentImage;
import com.solralio.util.Ascii;
import com.solralio.util.Common;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Enumeration;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jpos.JposConst;
import jpos.JposException;
import jpos.SignatureCapture;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.loader.JposServiceLoader;

/**
 * Acts as the listener for all four JavaPOS event types, so the event handlers read and update the
 * same device object and widgets as the button handlers.
 */
class SigTestFrame extends JFrame implements DataListener, ErrorListener, DirectIOListener,StatusUpdateListener
{

	/**
	 * The single device control used by every handler; open() opens it with the logical name
	 * chosen in the combo box, and it can be opened again after close.
	 */
	private SignatureCapture	m_sc				= new SignatureCapture();
	/**
	 * Viewer of 256 by 128; dataOccurred reads its m_width and m_height, and open, close and exit
	 * start and stop it alongside the device.
	 */
	private ImageViewer			m_iv				= new ImageViewer(256, 128);
	private JComboBox			m_cboLogicalName	= new JComboBox();
	private JButton				m_openButton		= new JButton("     Open     ");
	private JButton				m_closeButton		= new JButton("     Close     ");
	private JButton				m_claimButton		= new JButton("     Claim     ");
	private JCheckBox			m_enableCheckBox	= new JCheckBox("Device Enabled          ");
	private JCheckBox			m_RealenableCheckBox= new JCheckBox("RealTime Enabled          ");
	private JButton				m_beginCapture		= new JButton("   Begin Capture   ");
	private JButton				m_endCapture		= new JButton("   Abort Capture   ");
	private JTextField			StateTextField		= new JTextField( 12);

	private JCheckBox			capDisplayCB			= new JCheckBox("CapDisplay                  ");
	private JCheckBox			capUserTerminatedCB		= new JCheckBox("CapUserTerminated   ");
	private JCheckBox			capRealTimeDataCB		= new JCheckBox("CapRealTimeData          ");
	private JCheckBox			capCompareFirmwareVerCB	= new JCheckBox("CapCompareFirmwareVer");
	private JCheckBox			capUpdateFirmwareCB		= new JCheckBox("CapUpdateFirmware");
	private JCheckBox			capStatisticsreportingCB= new JCheckBox("CapStatisticsReporting");
	private JCheckBox			capUpdateStatisticsCB	= new JCheckBox("CapUpdateStatistics  ");
	private JCheckBox			capPowerreportingCB		= new JCheckBox("CapPowerReporting            ");

	private JTextField			DCDTextField			= new JTextField(26);
	private JTextField			DCVTextField			= new JTextField(10);
	private JTextField			DSDTextField			= new JTextField(26);
	private JTextField			DSVTextField			= new JTextField(10);
	private JTextField			PDDTextField			= new JTextField(26);
	private JTextField			PDNTextField			= new JTextField(10);
	private JTextField			DIOTextField			= new JTextField(30);
	private JTextField			SCFormTextField			= new JTextField(10);
	private JButton				DIOButton				= new JButton("DirectIO");
	private JButton				CHButton				= new JButton("CheckHealth");
	private JButton				UFMButton				= new JButton("UpdateFirmware");
	private JTextField			UFMTextField			= new JTextField(30);
	private JTextField			CHTextField				= new JTextField(30);

	/**
	 * Image data for the viewer; the code here only ever sets it to null and passes that in, at
	 * capture start and on close, to blank the viewer.
	 */
	private int[] 				m_sigData				= null;
	private TransparentImage	plasmaBottom = new TransparentImage();
	private TransparentImage	plasmaLeft = new TransparentImage();
	private TransparentImage	plasmaRight = new TransparentImage();
	private TransparentImage	plasmaTop = new TransparentImage();

	/**
	 * Real-time signature window shared across data events: the first real-time packet creates it,
	 * later packets reuse it, and a status-3 event drops it together with signatureComponent1.
	 */
	private JFrame				m_frame=null;
	RealTimeSigComponent signatureComponent1 	= null;
	SignatureComponent			sigComponent		= null;
	/**
	 * Terminal type read from the registry by InitializeLogicalNameList; dataOccurred compares it
	 * with one fixed type string to choose the coordinate range.
	 */
	String						m_strTermType 		= "";
	/**
	 * Running point count shown in the real-time window title; it is reset to zero only when a new
	 * real-time window is created.
	 */
	int 						m_nRpoints = 0;

	private JButton				powerStatusButton			= new JButton("Power Status");
	private JCheckBox			powerNotifyCB			= new JCheckBox("Power Notify");
	/**
	 * Stacks twelve flow-layout rows vertically, wires each control to its handler, sets the
	 * starting enabled states, then sizes and centres the frame and fills the logical-name list.
	 */
	public SigTestFrame()
	{
		super("SolraLio Signature Capture Test Application");
		// Registered once, before any open, and never removed, so the frame keeps receiving events
		// across a close and a later open.
		m_sc.addDataListener(this);
		m_sc.addErrorListener(this);
		m_sc.addDirectIOListener(this);
		m_sc.addStatusUpdateListener(this);

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

		// line 1
		JPanel panel1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
		panel1.add(new JLabel("Logical name:"));
		panel1.add(m_cboLogicalName);
		getContentPane().add(panel1);

		// line 2
		JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel2.add(m_openButton);
		panel2.add(m_closeButton);
		panel2.add(m_claimButton);
		panel2.add(powerNotifyCB);
		panel2.add(m_enableCheckBox);
		panel2.add(m_RealenableCheckBox);
		panel2.add(powerStatusButton);
		getContentPane().add(panel2);

		// line 3
		JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel3.add(new JLabel("Signature Form:"));
		panel3.add(SCFormTextField);
		panel3.add(m_beginCapture);
		panel3.add(m_endCapture);
		getContentPane().add(panel3);

		// line 4
		JPanel panel31 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel31.add(CHButton);
		panel31.add(new JLabel("        CheckHealth Text:"));
		panel31.add(CHTextField);
		getContentPane().add(panel31);

		// line 5
		JPanel panel4 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel4.add(new JLabel(" State:"));
		panel4.add(StateTextField);
		getContentPane().add(panel4);

		// line 6
		JPanel panel41 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel41.add(new JLabel(" DirectIOCmd:"));
		panel41.add(DIOTextField);
		panel41.add(DIOButton);
		getContentPane().add(panel41);
		
		// line 7
		JPanel panel42 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel42.add(new JLabel(" FirmwareFile:"));
		panel42.add(UFMTextField);
		panel42.add(UFMButton);
		getContentPane().add(panel42);

		// line 8
		JPanel panel5 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel5.add(capDisplayCB);
		panel5.add(capRealTimeDataCB);
		panel5.add(capUserTerminatedCB);
		panel5.add(capCompareFirmwareVerCB);
		getContentPane().add(panel5);
		
		// line 9
		JPanel panel6 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel6.add(capUpdateFirmwareCB);
		panel6.add(capStatisticsreportingCB);
		panel6.add(capUpdateStatisticsCB);
		panel6.add(capPowerreportingCB);
		getContentPane().add(panel6);
		
		// line 10
		JPanel panel7 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel7.add(new JLabel(" DeviceControlDesc:   "));
		panel7.add(DCDTextField);
		panel7.add(new JLabel(" DeviceControlVer:"));
		panel7.add(DCVTextField);	
		getContentPane().add(panel7);
		
		// line 11
		JPanel panel8 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel8.add(new JLabel(" DeviceServiceDesc:  "));
		panel8.add(DSDTextField);
		panel8.add(new JLabel(" DeviceServiceVer:"));
		panel8.add(DSVTextField);	
		getContentPane().add(panel8);
		
		// line 12
		JPanel panel9 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel9.add(new JLabel(" PhysicalDeviceDesc:"));
		panel9.add(PDDTextField);
		panel9.add(new JLabel("           DeviceName:"));
		panel9.add(PDNTextField);	
		getContentPane().add(panel9);

		// Disable resize
		setResizable(false);

		// Add Window Exit Handlers
		this.addWindowListener(new WindowAdapter(){ public void windowClosing(WindowEvent we){ exit(); }});
		
		// Add Action Handlers
		m_openButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ae){ open(); }});
		m_closeButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ae){ close(); }});
		m_claimButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ae){ claim(); }});
		m_enableCheckBox.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ae){ deviceEnabled(); }});
		
		m_RealenableCheckBox.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ae)
							{

								boolean bRealTimeOn = false;
								try
								{
									bRealTimeOn = m_RealenableCheckBox.isSelected();
									// The click has already toggled the box, so its current
									// selection is the requested value; dataOccurred reads this
									// same box to pick the real-time drawing path and to force the
									// byte swap.
									m_sc.setRealTimeDataEnabled(bRealTimeOn);
								}

								catch (JposException e)
								{
									// On failure the real-time box goes back to what it was
									// before the click.
									m_RealenableCheckBox.setSelected(!bRealTimeOn);
									handleJposException(e);
								}
							
							}
						});

		DIOButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ae){ sendDirectIOCommand(); }});
		UFMButton.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ae)
						{
							sendFMDload();
						}
					});

		CHButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ae){ CheckHealth(); }});

		m_beginCapture.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ae){OnBeginCapture(); }});
		m_endCapture.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ae){OnEndCapture(); }});
		
		powerNotifyCB.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ae){
							setPowerNotify(); }
					});
		powerStatusButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ae){
						getPowerStatus(); }
				});
	 
		
		
		// Set Button Enable State
		m_enableCheckBox.setEnabled(false);
		// At first only the logical-name list and Open can be used; open, claim and deviceEnabled
		// enable the other controls step by step, and close disables them again.
		m_claimButton.setEnabled(false);
		m_closeButton.setEnabled(false);
		m_beginCapture.setEnabled(false);
		m_endCapture.setEnabled(false);
		m_cboLogicalName.setEnabled( true );
		m_openButton.setEnabled(true);
		m_openButton.requestFocus();
		// Capability boxes are display-only; open() ticks them from the device's capability
		// properties.
		capCompareFirmwareVerCB.setEnabled(false);
		capUpdateFirmwareCB.setEnabled(false);
		capStatisticsreportingCB.setEnabled(false);
		capUpdateStatisticsCB.setEnabled(false);
		capPowerreportingCB.setEnabled(false);
		capDisplayCB.setEnabled(false);
		capUserTerminatedCB.setEnabled(false);
		capRealTimeDataCB.setEnabled(false);
		
		DCDTextField.setEditable(false);
		DCVTextField.setEditable(false);
		DSDTextField.setEditable(false);
		DSVTextField.setEditable(false);
		PDDTextField.setEditable(false);
		PDNTextField.setEditable(false);
		
		DIOButton.setEnabled(false);
		CHButton.setEnabled(false);
		powerStatusButton.setEnabled(false);
		powerNotifyCB.setEnabled(false);
		
		m_RealenableCheckBox.setSelected(false);
		m_RealenableCheckBox.setEnabled(false);
		
		
		pack();
		centerFrame();

		// Runs after pack and centring, filling the combo box from the JavaPOS registry.
		InitializeLogicalNameList();
	}

	/**
	 * Sets PowerNotify from the checkbox. The box is enabled after claim and only while the device
	 * is disabled, because deviceEnabled turns it off on enable. On failure the box is flipped
	 * back before the error dialog is shown.
	 */
	private void setPowerNotify() {

		try {

				if (powerNotifyCB.isSelected()) {

					m_sc.setPowerNotify(JposConst.JPOS_PN_ENABLED);
				} else {

					m_sc.setPowerNotify(JposConst.JPOS_PN_DISABLED);
				}

		} catch (JposException e) {

				if (powerNotifyCB.isSelected()) {

					powerNotifyCB.setSelected(false);
				} else {

					powerNotifyCB.setSelected(true);
				}

				handleJposException(e);
		}

	}

	/**
	 * Shows the device power state in the CheckHealth text field; a value other than the three
	 * handled ones leaves the field's earlier text in place.
	 */
	private void getPowerStatus()
	{
                try 
                {
                    int nPowerState = m_sc.getPowerState();
                    if(nPowerState == JposConst.JPOS_PS_OFF_OFFLINE)
                        CHTextField.setText("OFF _OFFLINE ");
                    if(nPowerState == JposConst.JPOS_PS_ONLINE)
                        CHTextField.setText("ONLINE ");
                    if(nPowerState == JposConst.JPOS_PS_UNKNOWN)
                        CHTextField.setText("UNKNOWN");
                } catch (JposException ex) {
                    handleJposException(ex);
                }
	}
	/**
	 * Enables the device and data events before running checkHealth at level 1, so after a
	 * successful call the device stays enabled even if the Device Enabled box is unticked. The
	 * text the device reports is then shown in the CheckHealth field.
	 */
	void CheckHealth()
	{
		try
		{ 
			m_sc.setDeviceEnabled(true);
			m_sc.setDataEventEnabled(true);
			m_sc.checkHealth(1);
			CHTextField.setText(m_sc.getCheckHealthText());
		}
		catch (JposException e)
		{
			handleJposException(e);
		}
	}
	
	private static Signature getSignature(final Point[] points) throws IOException
	{
		return new Signature(32767, 32767, points, true, false);
	}

	/**
	 * Shared error path for every device call: a modal dialog with the message and the JavaPOS
	 * error code. statusUpdateOccurred also uses it to report power changes.
	 */
	private void handleJposException(JposException je)
	{
		JOptionPane.showMessageDialog(
				this,
				"JposException with message = " + je.getMessage() + " and errorCode = " + je.getErrorCode(),
				"JposException occurred",
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Puts the frame's centre on the screen's centre, e.g. a 1920x1080 screen and a 600x400 frame
	 * give (660, 340); it needs pack() first so getSize is known.
	 */
	private void centerFrame()
	{
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation(screenSize.width / 2 - getSize().width / 2, screenSize.height / 2 - getSize().height / 2);
	}

	/**
	 * Empties the real-time window between packets: it resets the component's stored points, sets
	 * the title to zero and removes the component, which the next real-time packet adds back.
	 * m_nRpoints is not reset here, so the next title continues the running count.
	 */
	private void clearFrame()
	{
		System.out.println("Test app clear");
		signatureComponent1.resetArray();
		m_frame.setTitle("Captured signature (0 points)");
		m_frame.getContentPane().removeAll();
		m_frame.repaint();

	}
	/**
	 * Runs on window closing: it stops the viewer and closes the device if it is not already
	 * closed. dispose() sits in the finally block, so the window goes away even when close throws.
	 */
	void exit()
	{
		try
		{
			m_iv.shutdown();
			if(m_sc.getState() != JposConst.JPOS_S_CLOSED)
			{
				m_sc.close();
			}
		}
		catch (JposException e)
		{
			handleJposException(e);
		}
		finally
		{
			dispose();
		}
	}

	/**
	 * Opens the device with the selected logical name, then copies its capabilities and
	 * descriptions into the read-only fields. Any JposException puts the buttons back in their
	 * pre-open layout and tries a close whose own failure is ignored.
	 */
	void open()
	{
		try
		{
			// Started before the device is opened; close and exit stop it.
			m_iv.startup();
			m_sc.open((String) m_cboLogicalName.getSelectedItem());
			m_openButton.setEnabled(false);
			m_cboLogicalName.setEnabled(false);
			m_claimButton.setEnabled(true);
			m_claimButton.requestFocus();
			m_closeButton.setEnabled(true);

			capCompareFirmwareVerCB.setSelected(m_sc.getCapCompareFirmwareVersion());
			capUpdateFirmwareCB.setSelected(m_sc.getCapUpdateFirmware());
			capStatisticsreportingCB.setSelected(m_sc.getCapStatisticsReporting());
			capUpdateStatisticsCB.setSelected(m_sc.getCapUpdateStatistics());
			// CapPowerReporting is an int level; only STANDARD ticks the box, so both NONE and
			// ADVANCED show it unticked.
			if( m_sc.getCapPowerReporting() == JposConst.JPOS_PR_STANDARD)
			{
				capPowerreportingCB.setSelected(true);
			}
			else
			{
				capPowerreportingCB.setSelected(false);
			}
			capDisplayCB.setSelected(m_sc.getCapDisplay());
			capUserTerminatedCB.setSelected(m_sc.getCapUserTerminated());
			capRealTimeDataCB.setSelected(m_sc.getCapRealTimeData());
			
			DCDTextField.setText(m_sc.getDeviceControlDescription());
			DCVTextField.setText(Integer.toString(m_sc.getDeviceControlVersion()));
			DSDTextField.setText(m_sc.getDeviceServiceDescription());
			DSVTextField.setText(Integer.toString(m_sc.getDeviceServiceVersion()));
			PDDTextField.setText(m_sc.getPhysicalDeviceDescription());
			PDNTextField.setText(m_sc.getPhysicalDeviceName());
			
			// Real-time data can be toggled as soon as the device is open, before claim.
			m_RealenableCheckBox.setEnabled(true);
			
			StateTextField.setText(Common.GetStateText(m_sc.getState()));
		}
		catch (JposException e)
		{
			handleJposException(e);
			m_openButton.setEnabled(true);
			m_claimButton.setEnabled(false);
			m_closeButton.setEnabled(false);
			m_cboLogicalName.setEnabled(true);
			try
			{
				m_sc.close();
			}
			catch (Exception e2)
			{}
		}
	}

	/**
	 * Releases first if claimed, then closes and returns every control to its starting state. If
	 * release throws, nothing is reset. If close throws, the controls set above it are already
	 * reset but the viewer and fields below it are not.
	 */
	void close()
	{
		try
		{
			if (m_sc.getClaimed())
			{
				m_sc.release();
			}
			m_enableCheckBox.setSelected(false);
			m_enableCheckBox.setEnabled(false);
			m_claimButton.setEnabled(false);
			m_closeButton.setEnabled(false);
			m_beginCapture.setEnabled(false);
			m_endCapture.setEnabled(false);
			m_openButton.setEnabled(true);
			m_openButton.requestFocus();
			
			m_sc.close();
			// Passing null blanks the viewer before it is disabled and stopped.
			m_sigData = null;
			m_iv.setImageData(m_sigData);
			
			m_iv.enableViewer(false);
			m_iv.shutdown();
			m_cboLogicalName.setEnabled( true );
			capDisplayCB.setSelected(false);
			capUserTerminatedCB.setSelected(false);
			capRealTimeDataCB.setSelected(false);
			capCompareFirmwareVerCB.setSelected(false);
			capUpdateFirmwareCB.setSelected(false);
			capStatisticsreportingCB.setSelected(false);
			capUpdateStatisticsCB.setSelected(false);
			capPowerreportingCB.setSelected(false);
			DCDTextField.setText("");
			DCVTextField.setText("");
			DSDTextField.setText("");
			DSVTextField.setText("");
			PDDTextField.setText("");
			PDNTextField.setText("");
			DIOTextField.setText("");
			SCFormTextField.setText("");
			DIOButton.setEnabled(false);
			CHButton.setEnabled(false);
			
			m_RealenableCheckBox.setSelected(false);
			m_RealenableCheckBox.setEnabled(false);
			powerStatusButton.setEnabled(false);
			powerNotifyCB.setEnabled(false);
			powerNotifyCB.setSelected(false);
			
			
			StateTextField.setText(Common.GetStateText(m_sc.getState()));
			
		}
		catch (JposException e)
		{
			handleJposException(e);
		}
	}

	/**
	 * Claims with a 1000 ms timeout; on success it enables the controls that need a claimed
	 * device: Device Enabled, DirectIO, CheckHealth and Power Notify.
	 */
	void claim()
	{
		try
		{
			m_sc.claim(1000);
			m_claimButton.setEnabled(false);
			m_enableCheckBox.setEnabled(true);
			m_enableCheckBox.requestFocus();
			DIOButton.setEnabled(true);
			CHButton.setEnabled(true);
			powerNotifyCB.setEnabled(true);
			StateTextField.setText(Common.GetStateText(m_sc.getState()));
		}
		catch (JposException e)
		{
			handleJposException(e);
		}
	}

	/**
	 * Applies the checkbox to DeviceEnabled and matches the viewer and capture buttons to it.
	 * Power Notify is usable only while the device is disabled and Power Status only while it is
	 * enabled. On failure the box is flipped back, and when the failed request was an enable,
	 * Power Notify is enabled again.
	 */
	void deviceEnabled()
	{
		try
		{
			boolean bEnable = m_enableCheckBox.isSelected();
			m_sc.setDeviceEnabled(bEnable);
			m_iv.enableViewer(bEnable);
			m_beginCapture.setEnabled(bEnable);
			m_endCapture.setEnabled(bEnable);

			StateTextField.setText(Common.GetStateText(m_sc.getState()));


			if (bEnable) {


				powerNotifyCB.setEnabled(false);
				m_beginCapture.requestFocus();
				powerStatusButton.setEnabled(true);
			} else {

				powerNotifyCB.setEnabled(true);
				powerStatusButton.setEnabled(false);
			}
		}
		catch (JposException e)
		{
			if( m_enableCheckBox.isSelected())
			{
				m_enableCheckBox.setSelected(false);
				powerNotifyCB.setEnabled(true);

			}
			else
				 m_enableCheckBox.setSelected(true);

			handleJposException(e);
		}
	}

	/**
	 * Blanks any earlier image, starts capture with the form name typed in the Signature Form
	 * field (which may be empty), then enables data events so captured points reach dataOccurred.
	 */
	void OnBeginCapture()
	{
		try
		{
		  if(null != m_sigData)
		  {
			  m_sigData= null;
			  m_iv.setImageData(m_sigData);
		  }
			m_sc.beginCapture(SCFormTextField.getText());
			m_sc.setDataEventEnabled(true);
			StateTextField.setText(Common.GetStateText(m_sc.getState()));
		}
		catch (JposException e)
		{
			handleJposException(e);
		}
	}
	/**
	 * Asks the device to end capture; any JposException goes to the error dialog.
	 */
	void OnEndCapture()
		{
			try
			{
				m_sc.endCapture();
			}
			catch (JposException e)
			{
				handleJposException(e);
			}
		}

    /**
     * Passes the Firmware File text to updateFirmware; only if the call returns without an
     * exception is a completion note appended to the same field.
     */
    void sendFMDload()
        {
           try
           {                                         
		m_sc.updateFirmware(UFMTextField.getText());
		UFMTextField.setText(UFMTextField.getText()+" Download complete");
           }
           catch (JposException e)
           {
              handleJposException(e);
           }
        }

	/**
	 * Handles each data event. It first works out the byte order, then acts on statuses 3 and 2,
	 * and finally swaps and draws the points. Status 2 and both drawing paths re-enable data
	 * events, because JavaPOS turns DataEventEnabled off when it delivers a data event; status 3
	 * and a null point array do not.
	 */
	public void dataOccurred(DataEvent e)
	{
		System.out.println("data received from Service Object.");

		
		int nFrom = 0,j=0,k=0;
		final int nTotalPoints = 0;
		int nDataSize = 0;
		
		boolean bEndian = false;
		
		int nMaxX = 0;
		int nMaxY = 0;
		
	
		// One terminal type string selects a 4096x4096 coordinate range; any other value,
		// including the default, gives 2048x1536.
		if(m_strTermType.equalsIgnoreCase("OMNI7000"))
		{
			nMaxX = 4096;
			nMaxY = 4096;
		}
		else
		{
			nMaxX = 2048;
			nMaxY = 1536;
		}
		
		// Integer scale from device range to viewer size: with 2048x1536 and the 256x128 viewer
		// these are 8 and 12.
		int nDivX = nMaxX / m_iv.m_width;
		int nDivY = nMaxY/ m_iv.m_height;
		
		if(false == e.getSource() instanceof SignatureCapture)
		{
			System.out.println("Unknown event source.");
			return;
		}
		
		// The registry is reloaded on every data event. The last entry that has an Endian property
		// decides: "1" sets bEndian and any other string clears it. j records that such an entry
		// was found.
		JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
		registry.load();

		 for( Enumeration en = registry.getEntries(); en.hasMoreElements(); )
		 {
			JposEntry entry = (JposEntry)en.nextElement();

			 if(entry.hasPropertyWithName("Endian") == true)
			 {
				 String strEndian = (String) entry.getPropertyValue("Endian");
				 j = 1;
				 if(strEndian.equals("1"))
					 bEndian = true;
				 else
					 bEndian = false;
			 }
		 }

		// If no entry has an Endian property, the code falls back to swapping, as the console
		// message says.
		if(j == 0)
		{
			bEndian = true;
			System.out.println("Entry Not found :Defaulting to Big Endian in Test App");
		}
		
		
		// status 3: last real-time packet, status 2: clear the real-time view
		if (e.getStatus() == 3)
		{
			System.out.println("Last Packet in TestApp ");
			m_frame = null;
			signatureComponent1=null;
			return;
		}
		else if( e.getStatus() == 2)
		{
		   // clearFrame dereferences signatureComponent1 and m_frame, so it is skipped until a
		   // real-time packet has created them. Data events are re-enabled so that more
		   // packets keep arriving.
		   if (m_frame != null && signatureComponent1 != null)
			   clearFrame();   
			try {
			 	m_sc.setDataEventEnabled(true);
			}catch(JposException pe) {
 	 		}
			return;
		}
		try
                {

                    // Mirrors the device's current enabled state into the checkbox.
                    if (m_sc.getDeviceEnabled()) 
					{
			    m_enableCheckBox.setSelected(true);
			}
                    else 
					{
			    m_enableCheckBox.setSelected(false);
					}

			Point[] pointData = m_sc.getPointArray();
			// A null point array ends handling here without re-enabling data events.
			if(pointData == null)
			{
			System.out.println("Check SigCap.Tif!");
			return;
			}
			int[] shortData = new int[pointData.length * 2];
			
			// Swaps the two bytes of each 16-bit coordinate when the registry asks for it, or
			// whenever real-time mode is on; e.g. x = 0x1234 becomes 0x3412. The masks keep the
			// result in 0 to 65535 even when the cast to short made the value negative, so 0x8000
			// becomes 0x0080.
			if(bEndian || m_RealenableCheckBox.isSelected())
			{
			    System.out.println("Big endian");
			    for (int i=0; i<pointData.length; i=i+1)
			    {
				short temp1 = (short)pointData[i].x;
				short temp2 = (short)pointData[i].y;

				pointData[i].x=((temp1 & 0x00ff) << 8) | ((temp1 & 0xff00) >> 8);
				pointData[i].y=((temp2 & 0x00ff) << 8) | ((temp2 & 0xff00) >> 8);

			    }
			}

			if (m_RealenableCheckBox.isSelected())
			{
				// First real-time packet since the window was dropped: it creates the window and
				// restarts the point count.
				if(m_frame == null)
				{
					m_frame = new JFrame();
					m_frame.getContentPane().removeAll();
					m_frame.repaint();
					m_nRpoints = 0;
				}

				// The title shows the total across packets, e.g. packets of 40 and then 25 points
				// give 65.
				m_nRpoints += pointData.length;
				m_frame.setTitle("Captured signature (" + m_nRpoints + " points)");
				if(signatureComponent1==null)
				{
					signatureComponent1 = new RealTimeSigComponent();
				}


				// Re-adds the shared component, which clearFrame may have removed; Swing does not
				// hold one component twice in a container, so repeated adds leave a single copy.
				m_frame.getContentPane().add(signatureComponent1);
		        signatureComponent1.setSignature(
						new Signature(pointData, true, false));

				m_frame.setSize(800, 600);
				m_frame.validate();
				m_frame.setVisible(true);
				m_sc.setDataEventEnabled(true);
			}
			else
			{
				// Create Signature Data
				JFrame m_frame  = new JFrame();
					
				m_frame.getContentPane().removeAll();
				m_frame.repaint();

				m_frame.setTitle("Captured signature (" + pointData.length + " points)");
				sigComponent = new SignatureComponent();
				m_frame.getContentPane().add(sigComponent);
		        sigComponent.setSignature(
						new Signature(pointData, true, false));

				m_frame.setSize(800, 600);
				m_frame.validate();
				m_frame.setVisible(true);
				m_sc.setDataEventEnabled(true);
				m_frame=null;
			}

		}
		catch (JposException je)
		{
			handleJposException(je);
		}
	}

	/**
	 * For an error while reading input, it answers CONTINUEINPUT and re-enables data events so
	 * capture data can still be delivered; for any other error locus the response the service set
	 * is kept.
	 */
	public void errorOccurred(ErrorEvent e)
	{
		  if(false == e.getSource() instanceof SignatureCapture)
		  {
			  System.out.println("Unknown event source.");
			  return;
		  }
		  System.out.println("Error received from Service Object.");
		  try
			{
			  if( m_sc.getDeviceEnabled())
			  {
				  m_enableCheckBox.setSelected(true);
			  }
			  else
			  {
				  m_enableCheckBox.setSelected(false);
			  }
			  if(JposConst.JPOS_EL_INPUT_DATA == e.getErrorLocus())
			  {
				  e.setErrorResponse(JposConst.JPOS_ER_CONTINUEINPUT);
				  m_sc.setDataEventEnabled(true);
			  }

			}

		  catch (JposException je)
		  {
				handleJposException(je);
		  }
	}

	/**
	 * Fills the combo box, in registry order, with logical names that contain "Signature",
	 * skipping entries that have no name. The last such entry with a TERMTYPE property sets
	 * m_strTermType; otherwise it keeps the default set below.
	 */
	private void InitializeLogicalNameList() {

		String nameStr = ""; //$NON-NLS-1$
		String typeStr = ""; //$NON-NLS-1$

		JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
		registry.load();


		 Enumeration en = registry.getEntries();
		m_strTermType = "OMNI7100";
		 while( en.hasMoreElements() )
		 {
			 JposEntry entry = (JposEntry)en.nextElement();

			 nameStr = (String) entry.getPropertyValue( "logicalName" ); //$NON-NLS-1$
			 typeStr = (String) entry.getPropertyValue( "serviceType" ); //$NON-NLS-1$

			 if( nameStr == null || nameStr.indexOf("Signature") < 0 )
				 continue;
			 if(entry.hasPropertyWithName("TERMTYPE") == true)
			 {
				m_strTermType = (String) entry.getPropertyValue("TERMTYPE");
			 }
			 if( ( nameStr != null ) && ( 0 != nameStr.compareTo( "" ) ) )   //$NON-NLS-1$
				{
					 m_cboLogicalName.addItem(nameStr);
				}
		 }
	}
/**
 * directIOOccurred shows the packet data returned by the service object
 * @param 	evt DirectIOEvent carrying the received packet
 */	
	public void directIOOccurred(DirectIOEvent evt){
		
		
	   int	data[] = {1};
                byte [] controlBytes = new byte[1];
                controlBytes[0] = 0x1C;

                String fsString = new String(controlBytes);
                char fs=0x1C;
                short bytesRead;
				int shortData = 0;
			
		int responseLength;
		

		int timeout = 20000;
		String text = "";
		int pktSize=0;
		int pktRemainder=0;
		
                if(false == evt.getSource() instanceof SignatureCapture)
                {
                      System.out.println("Unknown event source.");
                      return;
                }
                
                System.out.println("Received DirectIOEvent from Service Object.");

		try
		{
			// Only a non-null payload is shown: it is cast to byte[] and formatted by
			// Ascii.FormatBinaryData. Any failure, including a payload of another type, is printed
			// to the console rather than shown.
			if (evt.getObject() != null)
			{ 
				text = Ascii.FormatBinaryData(
					(byte[]) evt.getObject());
		
				
				System.out.println("Packet received: " + text);
				DIOTextField.setText("");
				DIOTextField.setText("Packet received: " + text);
			}
		} 
		catch (Exception ex)
		{
			
			setCursor(null);
			ex.printStackTrace();
		}
	}
/**
 * sendDirectIOCommand sends the bracketed command text entered in the DirectIO field
 */	
	void sendDirectIOCommand()
	{
	
	   int	data[] = {1};
                byte [] controlBytes = new byte[1];
                controlBytes[0] = 0x1C;

                String fsString = new String(controlBytes);
                char fs=0x1C;
		
		String text;
		try
		{
			text = DIOTextField.getText();
			// Empty text sends nothing. Otherwise the text is passed through Ascii.UnBracket, and
			// that string, not its bytes, goes out as the object of directIO command 100 with the
			// one-element data array; the ISO-8859-1 bytes are used only for the console log.
			if (text.length() <= 0)
				return;
				text = Ascii.UnBracket(text);	

			byte[] ddata = text.getBytes("ISO-8859-1");
			System.out.println("Sending packet: " + Ascii.FormatBinaryData(ddata));
			
			m_sc.setDataEventEnabled(true);
			m_sc.directIO(100,data, text);	
		}
		catch (JposException e)
		{
			handleJposException(e);
		}
		catch (Exception ex)
		{
			
			ex.printStackTrace();
		}
	}
		
	/**
	 * Reacts only to the power off-offline and online transitions, reusing the error dialog with
	 * the status code as the error code; all other status updates are ignored.
	 */
	public void statusUpdateOccurred(StatusUpdateEvent evt)
	{
		if(evt.getStatus() == JposConst.JPOS_SUE_POWER_OFF_OFFLINE)
		{
			handleJposException(new JposException( JposConst.JPOS_SUE_POWER_OFF_OFFLINE, "Link Disconnected"));
		}
		if(evt.getStatus() == JposConst.JPOS_SUE_POWER_ONLINE)
		{
			handleJposException(new JposException( JposConst.JPOS_SUE_POWER_ONLINE, "Link Connected"));
		}
	}

}
