/*
 * Provides a Swing test window that drives one JavaPOS PIN pad device through open, claim, enable,
 * EFT transaction, health check, power and DirectIO calls, and shows what the device reports. All
 * device access goes through the single m_pp control; button and check box handlers call the
 * methods further down, and the four listener callbacks update the same text fields when the
 * service delivers events. Buttons start disabled and are switched on step by step (open, then
 * claim, then enable), so the screen follows the usual JavaPOS call order. Each JposException
 * raised by a handler is shown in a modal dialog by handleJposException.
 */
package com.solralio.javapos.test;

import com.solralio.util.Ascii;
import com.solralio.util.Common;

import javax.swing.JPanel;

// PinPadFrame represents the Swing JFrame used to interact with the
// PIN Pad JavaPOS service object.
class PINPadFrame extends javax.swing.JFrame implements jpos.events.DataListener, jpos.events.ErrorListener, jpos.events.DirectIOListener,jpos.events.StatusUpdateListener
{
	// The JavaPOS PinPad service object.
	private jpos.PINPad m_pp;
	// Gui elements
	private javax.swing.JComboBox cboLogicalName;
	/**
	 * Shows the encrypted PIN string that dataOccurred reads after a completed entry;
	 * clearDataFields empties it.
	 */
	private javax.swing.JTextField displayTextField;
	/**
	 * Shows the value of getAdditionalSecurityInformation from the same data event, written next
	 * to the encrypted PIN.
	 */
	private javax.swing.JTextField KSNTextField;

	private javax.swing.JButton openButton;
	private javax.swing.JButton closeButton;
	private javax.swing.JButton claimButton;
	private javax.swing.JCheckBox enableCheckBox;
	private javax.swing.JButton beginEFTButton;
	private javax.swing.JButton endEFTButton;
	private javax.swing.JTextField DCDTextField;
	private javax.swing.JTextField DCVTextField;
	private javax.swing.JTextField DSDTextField;
	private javax.swing.JTextField DSVTextField;
	private javax.swing.JTextField PDDTextField;
	private javax.swing.JTextField PDNTextField;
	private javax.swing.JTextField DIOTextField;
	private javax.swing.JTextField CapDisplayTextField;
	private javax.swing.JTextField CapLanguageTextField;
	private javax.swing.JButton DIOButton;
	private javax.swing.JButton CHButton;
	/**
	 * Shared output field: CheckHealth writes the health text here, and getPowerStatus writes the
	 * power state text here too.
	 */
	private javax.swing.JTextField CHTextField;
	private javax.swing.JCheckBox eventCheckBox;
	/**
	 * Holds the text form of m_pp.getState() from Common.GetStateText; it is refreshed after each
	 * call that can change the device state.
	 */
	private javax.swing.JTextField StateTextField;
	private javax.swing.JCheckBox capCompareFirmwareVerCB;
	private javax.swing.JCheckBox capUpdateFirmwareCB;
	private javax.swing.JCheckBox capStatisticsreportingCB;
	private javax.swing.JCheckBox capUpdateStatisticsCB;
	private javax.swing.JCheckBox capPowerreportingCB;
	private javax.swing.JCheckBox capToneCB;
	private javax.swing.JCheckBox capKeyBoardCB;
	private javax.swing.JCheckBox capMacCalculationCB;
	/**
	 * These two radio buttons are not put in a ButtonGroup, so DUKPTRB and MasterSessionRB keep
	 * them exclusive by hand; the one selected picks the key management name passed to
	 * beginEFTTransaction.
	 */
	private javax.swing.JRadioButton DUKPTRadioButton;
	private javax.swing.JRadioButton	MSRadioButton;
	private javax.swing.JButton powerStatusButton;
	private javax.swing.JCheckBox powerNotifyCB;
	/**
	 * Prompt language choices: a fixed DEFAULT entry followed by every LANGUAGELIST token read
	 * from the JavaPOS registry.
	 */
	private javax.swing.JComboBox promptCB;

    // Constructor
    public PINPadFrame() {
		super("SolraLio PIN Pad Test Application");

		// Create the PinPad JavaPOS service object.
		m_pp = new jpos.PINPad();

		// Set up the events we need to respond to:
		m_pp.addDataListener(this);
		// Listeners are registered before open, so events that arrive as soon as the device is
		// opened or enabled already reach this frame.
		m_pp.addErrorListener(this);
		m_pp.addDirectIOListener(this);
		m_pp.addStatusUpdateListener(this);

		// Create top panel for selecting logical name.
		getContentPane().setLayout(new
			javax.swing.BoxLayout(getContentPane(),
			javax.swing.BoxLayout.Y_AXIS));
		javax.swing.JPanel panel = new
			javax.swing.JPanel(new java.awt.FlowLayout(1));
		panel.add(new javax.swing.JLabel("Logical name:"));
		cboLogicalName = new javax.swing.JComboBox();
		panel.add(cboLogicalName);
		getContentPane().add(panel);

		// Add device selection buttons.
		javax.swing.JPanel panelButtons = new
			javax.swing.JPanel(new java.awt.FlowLayout(0));
		openButton = new javax.swing.JButton("  Open  ");
		panelButtons.add(openButton);
		closeButton = new javax.swing.JButton("  Close  ");
		panelButtons.add(closeButton);
		claimButton = new javax.swing.JButton("  Claim  ");
		panelButtons.add(claimButton);
		powerNotifyCB = new javax.swing.JCheckBox("Power Notify");
		panelButtons.add(powerNotifyCB);
		enableCheckBox = new javax.swing.JCheckBox("Device Enabled");
		panelButtons.add(enableCheckBox);
		eventCheckBox = new javax.swing.JCheckBox("DataEvent Enabled");
		panelButtons.add(eventCheckBox);
		promptCB = new javax.swing.JComboBox();
		panelButtons.add(promptCB);
		powerStatusButton = new javax.swing.JButton("Power Status");
		panelButtons.add(powerStatusButton);
		getContentPane().add(panelButtons);
        	
		javax.swing.JPanel panelRadioButtons = new
			javax.swing.JPanel(new java.awt.FlowLayout(0));
		panelRadioButtons.add( new javax.swing.JLabel("Key Management Method:    "));
		DUKPTRadioButton=new javax.swing.JRadioButton("DUKPT        ", true);
		panelRadioButtons.add(DUKPTRadioButton);
		MSRadioButton = new javax.swing.JRadioButton("M/S", false);
		panelRadioButtons.add(MSRadioButton);
		getContentPane().add(panelRadioButtons);

		// Add PIN display fields and EFT buttons.
		JPanel panelCmdButtons = new
			javax.swing.JPanel(new java.awt.FlowLayout(1));
		panelCmdButtons.add(new javax.swing.JLabel("Encrytped PIN:"));
		displayTextField = new javax.swing.JTextField(15);
		panelCmdButtons.add(displayTextField);
		panelCmdButtons.add(new javax.swing.JLabel("KSN:"));
		KSNTextField = new javax.swing.JTextField(15);
		panelCmdButtons.add(KSNTextField);
		beginEFTButton = new javax.swing.JButton("   Begin EFT   ");
		panelCmdButtons.add(beginEFTButton);
		endEFTButton = new javax.swing.JButton("   End EFT   ");
		panelCmdButtons.add(endEFTButton);

		getContentPane().add(panelCmdButtons);
		
		// Add Check Health Button and Textfield.
		JPanel panelCHButtons = new
			javax.swing.JPanel(new java.awt.FlowLayout(0));
		CHButton = new javax.swing.JButton("CheckHealth");
		panelCHButtons.add(CHButton);
		panelCHButtons.add(new javax.swing.JLabel("        CheckHealth Text:"));
		CHTextField = new javax.swing.JTextField(30);
		panelCHButtons.add(CHTextField);
		getContentPane().add(panelCHButtons);
		
		// Add Pin Pad state.
		JPanel panelStateButtons = new
			javax.swing.JPanel(new java.awt.FlowLayout(0));
		panelStateButtons.add(new javax.swing.JLabel(" State:"));
		StateTextField = new javax.swing.JTextField(12);
		panelStateButtons.add(StateTextField);
		getContentPane().add(panelStateButtons);
		
		// Add DirectIO Button and command Textfield.
		JPanel panelDIOButtons = new
			javax.swing.JPanel(new java.awt.FlowLayout(0));
		panelDIOButtons.add(new javax.swing.JLabel(" DirectIOCmd:"));
		DIOTextField = new javax.swing.JTextField(30);
		panelDIOButtons.add(DIOTextField);
		DIOButton = new javax.swing.JButton("DirectIO");
		panelDIOButtons.add(DIOButton);
		getContentPane().add(panelDIOButtons);

		// Add Capabilities Checkboxes
		JPanel panelCapabilitiesCB1 = new
			javax.swing.JPanel(new java.awt.FlowLayout(0));
		capCompareFirmwareVerCB = new javax.swing.JCheckBox("CapCompareFirmwareVer");
		panelCapabilitiesCB1.add(capCompareFirmwareVerCB);
		capUpdateFirmwareCB = new javax.swing.JCheckBox("CapUpdateFirmware");
		panelCapabilitiesCB1.add(capUpdateFirmwareCB);
		capStatisticsreportingCB = new javax.swing.JCheckBox("CapStatisticsReporting");
		panelCapabilitiesCB1.add(capStatisticsreportingCB);
		capUpdateStatisticsCB = new javax.swing.JCheckBox("CapUpdateStatistics");
		panelCapabilitiesCB1.add(capUpdateStatisticsCB);
		getContentPane().add(panelCapabilitiesCB1);
		JPanel panelCapabilitiesCB2 = new
			javax.swing.JPanel(new java.awt.FlowLayout(0));
		capPowerreportingCB = new javax.swing.JCheckBox("CapPowerReporting            ");
		panelCapabilitiesCB2.add(capPowerreportingCB);
		capToneCB = new javax.swing.JCheckBox("CapTone                     ");
		panelCapabilitiesCB2.add(capToneCB);
		capKeyBoardCB = new javax.swing.JCheckBox("CapKeyboard                   ");
		panelCapabilitiesCB2.add(capKeyBoardCB);
		capMacCalculationCB = new javax.swing.JCheckBox("capMacCalculation");
		panelCapabilitiesCB2.add(capMacCalculationCB);
		getContentPane().add(panelCapabilitiesCB2);	
		
		// Add Capabilities Display and Language
		JPanel panelCapabilities = new
			javax.swing.JPanel(new java.awt.FlowLayout(0));
		panelCapabilities.add(new javax.swing.JLabel(" CapDisplay:"));
		CapDisplayTextField = new javax.swing.JTextField(18);
		panelCapabilities.add(CapDisplayTextField);
		panelCapabilities.add(new javax.swing.JLabel("                     CapLanguage:"));
		CapLanguageTextField = new javax.swing.JTextField(18);
		panelCapabilities.add(CapLanguageTextField);
		getContentPane().add(panelCapabilities); 
		
		// Add Capability textfields.
		JPanel panelCapabilityTextFields1 = new
			javax.swing.JPanel(new java.awt.FlowLayout(0));
		panelCapabilityTextFields1.add(new javax.swing.JLabel(" DeviceControlDesc:   "));
		DCDTextField = new javax.swing.JTextField(26);
		panelCapabilityTextFields1.add(DCDTextField);
		panelCapabilityTextFields1.add(new javax.swing.JLabel(" DeviceControlVer:"));
		DCVTextField = new javax.swing.JTextField(10);
		panelCapabilityTextFields1.add(DCVTextField);
		getContentPane().add(panelCapabilityTextFields1);

		JPanel panelCapabilityTextFields2 = new
			javax.swing.JPanel(new java.awt.FlowLayout(0));
		panelCapabilityTextFields2.add(new javax.swing.JLabel(" DeviceServiceDesc:  "));
		DSDTextField = new javax.swing.JTextField(26);
		panelCapabilityTextFields2.add(DSDTextField);
		panelCapabilityTextFields2.add(new javax.swing.JLabel(" DeviceServiceVer:"));
		DSVTextField = new javax.swing.JTextField(10);
		panelCapabilityTextFields2.add(DSVTextField);
		getContentPane().add(panelCapabilityTextFields2);

		JPanel panelCapabilityTextFields3 = new
			javax.swing.JPanel(new java.awt.FlowLayout(0));
		panelCapabilityTextFields3.add(new javax.swing.JLabel(" PhysicalDeviceDesc:"));
		PDDTextField = new javax.swing.JTextField(26);
		panelCapabilityTextFields3.add(PDDTextField);
		panelCapabilityTextFields3.add(new javax.swing.JLabel("           DeviceName:"));
		PDNTextField = new javax.swing.JTextField(10);
		panelCapabilityTextFields3.add(PDNTextField);
		getContentPane().add(panelCapabilityTextFields3);

		setResizable(false);

		// Set up window listener to respond to the window being closed.
		addWindowListener(new java.awt.event.WindowAdapter()
			{
				public void windowClosing(java.awt.event.WindowEvent e)
				{
					exit();
				}
			});

		// Add event handlers for various buttons.

		promptCB.addItem("DEFAULT");
		// DEFAULT is added and selected before the action listener below is attached, so this
		// selection does not call the device; later addItem calls leave DEFAULT selected because
		// the model already has a selection.
		promptCB.setSelectedIndex(0);
		promptCB.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					String sLanguage = (String)promptCB.getSelectedItem();

					// Choosing a real language sets the PIN pad prompt language, while going back
					// to DEFAULT only clears pending input on the device. A failure on the DEFAULT
					// path is printed to the console rather than shown in a dialog.
					if(!sLanguage.equals("DEFAULT"))
					{
					try
						{
							System.out.println(" Setting fields through language -"+sLanguage+"-");
							m_pp.setPromptLanguage(sLanguage);
						}
					catch(jpos.JposException je)
						{
							handleJposException(je);
						}
					}
					else
					{
						try
						{
						m_pp.clearInput();
						}
						catch(jpos.JposException je)
						{
						je.printStackTrace();
						}						
					}
				}
			});


		openButton.addActionListener(new
			java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					open();
				}
			});
		closeButton.addActionListener(new
			java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					close();
				}
			});
		claimButton.addActionListener(new
			java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					claim();
				}
			});
		enableCheckBox.addActionListener(new
			java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					deviceEnabled();
				}
			});
		DIOButton.addActionListener(new
			java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					sendDirectIOCommand();
				}
			});
		CHButton.addActionListener(new
			java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					CheckHealth();
				}
			});
		DUKPTRadioButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					DUKPTRB();
				}
			});	
		MSRadioButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					MasterSessionRB();
				}
			});

		beginEFTButton.addActionListener(new
			java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					beginEFT();
				}
			});
		endEFTButton.addActionListener(new
			java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					endEFT();
				}
			});
		eventCheckBox.addActionListener(new
			java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					dataeventEnabled();
				}
			});
		powerNotifyCB.addActionListener(new
			java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					setPowerNotify();
				}
			});
		
		powerStatusButton.addActionListener(new
			java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					getPowerStatus();
				}
			});
		// Initialize state of gui components.
		enableCheckBox.setEnabled(false);
		// Only Open starts enabled. open, claim and deviceEnabled then enable the controls that
		// each later step needs, and close disables them again.
		claimButton.setEnabled(false);
		closeButton.setEnabled(false);
		beginEFTButton.setEnabled(false);
		endEFTButton.setEnabled(false);
		openButton.setEnabled(true);
		eventCheckBox.setEnabled(false);
		capCompareFirmwareVerCB.setEnabled(false);
		capUpdateFirmwareCB.setEnabled(false);
		capStatisticsreportingCB.setEnabled(false);
		capUpdateStatisticsCB.setEnabled(false);
		capPowerreportingCB.setEnabled(false);
		capToneCB.setEnabled(false);
		capKeyBoardCB.setEnabled(false);
		capMacCalculationCB.setEnabled(false);
		CapDisplayTextField.setEnabled(false);
		CapLanguageTextField.setEnabled(false);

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

		// Layout the frame and center it on the screen.
		pack();
		// pack must run first because centerFrame uses getSize, which is only the final frame size
		// after layout.
		centerFrame();
		
		// Add the list of device logical names to the combo box.
		InitializeLogicalNameList();

		// Disable the language selection when no prompt languages
		// are configured besides the default entry.
		if (promptCB.getItemCount() <= 1)
		{
			// The check runs after InitializeLogicalNameList has added the registry languages, so
			// a count of 1 means only the DEFAULT entry exists.
			promptCB.setEnabled(false);
		}
    }
    /**
     * Sends the check box state as the PowerNotify value. The check box is only enabled after
     * claim and while the device is disabled, as managed by claim and deviceEnabled.
     */
    private void setPowerNotify()
    {
		try
		{
			if(powerNotifyCB.isSelected())
				m_pp.setPowerNotify(1);
			else
				m_pp.setPowerNotify(0);
		}
		catch(jpos.JposException je){
            // On failure the check box is flipped back to its state before the click, so the
            // screen does not show a setting the device refused.
            if(powerNotifyCB.isSelected())
            	powerNotifyCB.setSelected(false);
            else
    	 		powerNotifyCB.setSelected(true);	
			handleJposException(je);
		}
	}
	
	private void getPowerStatus()
	{
		try
		{
			// The three codes checked below map to the texts OFF _OFFLINE, ONLINE and UNKNOWN. Any
			// other value leaves the previous CHTextField text in place.
			int currPowerState = m_pp.getPowerState(); 
	        if(currPowerState == 2004)
	        { 
	        	CHTextField.setText("OFF _OFFLINE ");
	        }
	        if(currPowerState== 2001)
	        { 
	        	CHTextField.setText("ONLINE ");
	        }
	        if(currPowerState == 2000)
	        { 
	        	CHTextField.setText("UNKNOWN");
	        }
		}
		catch(jpos.JposException jpe){
			handleJposException(jpe);
		}
	}
	private void handleJposException(jpos.JposException je)
	{
		// Shows the exception message and its JavaPOS error code in a modal error dialog.
		// statusUpdateOccurred also builds exceptions just to reuse this dialog.
		javax.swing.JOptionPane.showMessageDialog(
			this, "JposException with message = " + je.getMessage() +
				" and errorCode = " + je.getErrorCode(),
			"JposException occurred",
			javax.swing.JOptionPane.ERROR_MESSAGE);
	}

	// Center the frame on the screen.
	private void centerFrame()
	{
		// Subtracts half the frame size from half the screen size. For example, a 1920x1080 screen
		// and an 800x600 frame give the location (560, 240).
		java.awt.Toolkit tk = java.awt.Toolkit.getDefaultToolkit();
		java.awt.Dimension d = tk.getScreenSize();
		setLocation(d.width/2 - getSize().width/2,
			d.height/2 - getSize().height/2);
	}

	void exit()
	{
		// Runs from the window close handler. The finally block disposes the frame even when close
		// throws, after the dialog for that error has been shown.
		try
		{
			// If the service object has not been closed, close it.
			if (m_pp.getState() != jpos.JposConst.JPOS_S_CLOSED)
				m_pp.close();
		}
		catch (jpos.JposException je)
		{
			handleJposException(je);
		}
		finally
		{
			dispose();
		}
	}

	void open()
	{
		try
		{
			// open throws if no logical name is selected or the name is not registered, and the
			// catch then leaves every button as it was.
			m_pp.open((String)cboLogicalName.getSelectedItem());
			// The buttons change as soon as open succeeds, before the capability reads below. If a
			// later read throws, the frame stays in the opened state with only part of the fields
			// filled.
			openButton.setEnabled(false);
			claimButton.setEnabled(true);
			closeButton.setEnabled(true);
			capCompareFirmwareVerCB.setSelected(m_pp.getCapCompareFirmwareVersion());
			capUpdateFirmwareCB.setSelected(m_pp.getCapUpdateFirmware());
			capStatisticsreportingCB.setSelected(m_pp.getCapStatisticsReporting());	
			capUpdateStatisticsCB.setSelected(m_pp.getCapUpdateStatistics());
			// CapPowerReporting is an int property, so the check box is ticked only when the value
			// equals 1; every other value shows as unticked.
			if((int)m_pp.getCapPowerReporting()==1)
				capPowerreportingCB.setSelected(true);
			else
				capPowerreportingCB.setSelected(false);		
			capToneCB.setSelected(m_pp.getCapTone());
			capKeyBoardCB.setSelected(m_pp.getCapKeyboard());	
			capMacCalculationCB.setSelected(m_pp.getCapMACCalculation());
			
			// Set the device capability textfields after the open
			// call.
			DCDTextField.setText(m_pp.getDeviceControlDescription());
			DCVTextField.setText(Integer.toString(
				m_pp.getDeviceControlVersion()));
			DSDTextField.setText(
				m_pp.getDeviceServiceDescription());
			DSVTextField.setText(Integer.toString(
				m_pp.getDeviceServiceVersion()));
			PDDTextField.setText(
				m_pp.getPhysicalDeviceDescription());
			PDNTextField.setText(
				m_pp.getPhysicalDeviceName());
		    // Common.GetCapDisplay, GetCapLanguage and GetStateText turn the numeric JavaPOS
		    // values into readable text for these fields.
		    CapDisplayTextField.setText(Common.GetCapDisplay(m_pp.getCapDisplay()));
		    CapLanguageTextField.setText(Common.GetCapLanguage(m_pp.getCapLanguage()));
			StateTextField.setText(Common.GetStateText(m_pp.getState()));
			
		}
		catch (jpos.JposException je)
		{
			handleJposException(je);
		}
	}

	void close()
	{
		try
		{
			// The screen is reset and the claim is released before m_pp.close, and the state is
			// read again after close, so the state field shows the closed state when everything
			// succeeds. If release or close throws, the fields already reset stay reset.
			clearDataFields();
			if (m_pp.getClaimed())
				m_pp.release();
			enableCheckBox.setSelected(false);
			enableCheckBox.setEnabled(false);
			eventCheckBox.setSelected(false);
			eventCheckBox.setEnabled(false);
			claimButton.setEnabled(false);
			closeButton.setEnabled(false);
			beginEFTButton.setEnabled(false);
			endEFTButton.setEnabled(false);
			openButton.setEnabled(true);
			capToneCB.setSelected(false);
			capKeyBoardCB.setSelected(false);	
			capMacCalculationCB.setSelected(false);	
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
			DIOButton.setEnabled(false);
			CHButton.setEnabled(false);
			CapDisplayTextField.setText("");
			CapLanguageTextField.setText("");
			powerStatusButton.setEnabled(false);
			powerNotifyCB.setEnabled(false);
			powerNotifyCB.setSelected(false);
			m_pp.close();
			StateTextField.setText(Common.GetStateText(m_pp.getState()));
		}
		catch (jpos.JposException je)
		{
			handleJposException(je);
		}
	}
	void CheckHealth()
	{
		try
		{
			// Enables the device and data events as a side effect that stays after the health
			// check. The Device Enabled and DataEvent Enabled check boxes are not changed here.
			m_pp.setDeviceEnabled(true);
			m_pp.setDataEventEnabled(true);
			// JPOS_CH_INTERNAL asks for the internal health test; the result text is read back
			// through getCheckHealthText right after.
			m_pp.checkHealth(jpos.JposConst.JPOS_CH_INTERNAL);
			CHTextField.setText(m_pp.getCheckHealthText());
		}
		catch (jpos.JposException je)
		{
			handleJposException(je);
		}
	}
	void dataeventEnabled()
	{
		// The Power Status button is enabled before the try, so it stays enabled even when setting
		// DataEventEnabled fails.
		powerStatusButton.setEnabled(true);
		try
    	{
			boolean bChecked = eventCheckBox.isSelected();
			m_pp.setDataEventEnabled(bChecked);
    	}
    	catch(jpos.JposException je)
    	{
    		handleJposException(je);    		
       	}
	}
	
	void claim()
	{
		try
    	{
			// claim waits up to 1000 milliseconds for exclusive access. Only after it succeeds are
			// the controls that need a claimed device enabled.
			m_pp.claim(1000);
			claimButton.setEnabled(false);
			enableCheckBox.setEnabled(true);
			eventCheckBox.setEnabled(true);
			DIOButton.setEnabled(true);
			CHButton.setEnabled(true);
			powerNotifyCB.setEnabled(true);
			StateTextField.setText(Common.GetStateText(m_pp.getState()));
    	}
    	catch(jpos.JposException je)
    	{
    		handleJposException(je);
    	}
	}

	void deviceEnabled()
	{
    	try
    	{
			boolean bChecked = enableCheckBox.isSelected();
			// The Begin EFT and End EFT buttons follow the enabled state. Power Notify is only
			// editable while the device is disabled, and Power Status only while it is enabled.
			m_pp.setDeviceEnabled(bChecked);

			// Enable or disable Begin EFT button and End EFT buttons.
			beginEFTButton.setEnabled(bChecked);
			endEFTButton.setEnabled(bChecked);
			StateTextField.setText(Common.GetStateText(m_pp.getState()));
			if(bChecked){
				powerNotifyCB.setEnabled(false);
				powerStatusButton.setEnabled(true);
			}
			else{
				powerNotifyCB.setEnabled(true);
				powerStatusButton.setEnabled(false);
			}
    	}
    	catch(jpos.JposException je)
    	{
			// Toggle enable checkbox.
			if (enableCheckBox.isSelected())
			{
				// On failure the check box is flipped back to match the device. If the user had
				// just ticked it, Power Notify becomes editable again because the device stayed
				// disabled.
				enableCheckBox.setSelected(false);
				powerNotifyCB.setEnabled(true);
			}
			else
				enableCheckBox.setSelected(true);

    		handleJposException(je);
    	}
	}
	private void DUKPTRB()
	{
		// Clicking a selected radio button can untick it, because the buttons have no group. If
		// both end up unselected, beginEFT takes the M/S branch.
		if(DUKPTRadioButton.isSelected())
		{
			MSRadioButton.setSelected(false);
		}
	}
	private void MasterSessionRB()
	{
		if(MSRadioButton.isSelected())
		{
			DUKPTRadioButton.setSelected(false);
		}
	}
	void beginEFT()
	{
		try
		{
			// Order matters: account number, amount and key are set before beginEFTTransaction,
			// and enablePINEntry only runs once the transaction has begun. A failure at any step
			// skips the rest.
			clearDataFields();
            byte b[] = {28};
			String FS = new String(b);
			m_pp.setAccountNumber("4446661234567892");
            m_pp.setAmount(1000);
            // Key number 0 is loaded with the fixed string shown here before each transaction.
            m_pp.updateKey(0,"KEY_PLACEHOLDER");
            // The language queries have their own try, so an error there shows a dialog but does
            // not stop the transaction from starting.
            try
            {
            	System.out.println(" Capabilities Language "+ m_pp.getCapLanguage());
            	System.out.println("Available Languages "+ m_pp.getAvailableLanguagesList());            	
            }
            catch(jpos.JposException je)
        	{
        		handleJposException(je);               		
        	}
            
            // The key management name passed to the service is taken from whichever radio button
            // is selected; the second argument is the transaction host value 0.
            if(DUKPTRadioButton.isSelected())
            	m_pp.beginEFTTransaction("DUKPT",0);
            else
            	m_pp.beginEFTTransaction("M/S",0);
            	// This line runs after either branch, even though its indentation suggests it
            	// belongs to the else.
            	StateTextField.setText(Common.GetStateText(m_pp.getState()));
            m_pp.enablePINEntry();	 
            StateTextField.setText(Common.GetStateText(m_pp.getState()));
		}
		catch(jpos.JposException je)
		{
    		handleJposException(je);
		}
	}

	void endEFT()
	{
		try
		{
			// endEFTTransaction runs before clearInput, so pending PIN input is discarded only
			// after the transaction has been ended.
			m_pp.endEFTTransaction(0);
            m_pp.clearInput();
			StateTextField.setText(Common.GetStateText(m_pp.getState()));
        }
		catch(jpos.JposException je)
		{
    		handleJposException(je);
		}
	}

	// Clear all data fields.
	private void clearDataFields()
	{
		displayTextField.setText("");
		KSNTextField.setText("");
	}

	// Respond to the DataEvent.
	public void dataOccurred(jpos.events.DataEvent e)
	{
		try
		{
			// Status 2: PIN entry was cancelled.
			if (e.getStatus() == 2)
			{
				System.out.println("Pin entry cancelled.");
				// Both check boxes are synced from the device because the service may change
				// DeviceEnabled or DataEventEnabled itself when it delivers an event; JavaPOS
				// turns DataEventEnabled off once a DataEvent is delivered.
				if (m_pp.getDeviceEnabled())
					enableCheckBox.setSelected(true);
				else
					enableCheckBox.setSelected(false);
				if (m_pp.getDataEventEnabled())
					eventCheckBox.setSelected(true);
				else
					eventCheckBox.setSelected(false);
			}
			else{
					// The source check only guards the success branch; a cancel status is handled
					// without it.
					if (false == e.getSource() instanceof jpos.PINPad)
					{
						System.out.println("Unknown event source.");
						return;
						}
				// The encrypted PIN and the additional security information are read from the
				// control properties, not from the event, once the event says entry is complete.
				String sEncPIN = m_pp.getEncryptedPIN();
				String sKSN = m_pp.getAdditionalSecurityInformation();
				displayTextField.setText(sEncPIN);
				KSNTextField.setText(sKSN);
				if (m_pp.getDeviceEnabled())
					enableCheckBox.setSelected(true);
				else
					enableCheckBox.setSelected(false);
				if (m_pp.getDataEventEnabled())
					eventCheckBox.setSelected(true);
				else
					eventCheckBox.setSelected(false);
			StateTextField.setText(Common.GetStateText(m_pp.getState()));
			}
		}
		catch (jpos.JposException je)
		{
			handleJposException(je);
		}
	}

	// This is for error processing from the service;  normally this is
	// for error situations such as user requested retry after an error
	// and so on.
	public void errorOccurred(jpos.events.ErrorEvent e)
	{
			// Events from any source other than a PINPad control are logged and ignored.
			if (false == e.getSource() instanceof jpos.PINPad)
			{
				System.out.println("Unknown event source.");
				return;
			}
		System.out.println("Error received from Service Object.");
		try
		{
			// Input data error locus: continue input and re-enable data events.
			if(3 == e.getErrorLocus()) 
			{
				e.setErrorResponse( 13 );
            	m_pp.setDataEventEnabled(true);
            	} 
			StateTextField.setText(Common.GetStateText(m_pp.getState()));
		}
		catch(jpos.JposException je)
		{
			handleJposException(je);
		}
	}

	private void InitializeLogicalNameList()
	{
		String szLogicalName = "";
		String szDeviceCategory = "";

		// Reads every entry in the JavaPOS registry and keeps those whose logicalName contains
		// "PINPad"; the match is case-sensitive.
		jpos.config.JposEntryRegistry jePinPad = jpos.loader.JposServiceLoader.getManager().getEntryRegistry();
		jePinPad.load();
		java.util.Enumeration e = jePinPad.getEntries();
		while (e.hasMoreElements())
		{
			jpos.config.JposEntry entry = (jpos.config.JposEntry)e.nextElement();
			szLogicalName = (String)entry.getPropertyValue("logicalName");
			if (szLogicalName.indexOf("PINPad") >= 0)
			{
				szDeviceCategory = (String)entry.getPropertyValue("serviceType");
				// Only non-empty names are added, and each matching entry adds its own languages,
				// so the same language can appear more than once in promptCB.
				if (null != szLogicalName && szLogicalName.compareTo("") != 0)
				{
					cboLogicalName.addItem(szLogicalName);
					if(entry.hasPropertyWithName("LANGUAGELIST"))
					{
						String sLanguage = (String)entry.getPropertyValue("LANGUAGELIST");
						// The language list is split on ';'. StringTokenizer skips empty tokens,
						// so "en;;fr" adds two items: "en" and "fr".
						java.util.StringTokenizer stLanguage = new java.util.StringTokenizer(sLanguage, ";",false);
						if(stLanguage.hasMoreTokens())
						{			
							int iLanguage = stLanguage.countTokens();
							for(int pd = 0; pd < iLanguage; pd++)
							{
								String sLang = stLanguage.nextToken();
								promptCB.addItem(sLang);
							}
						}
					}
				}
			}			
		}
	}
	public void directIOOccurred(jpos.events.DirectIOEvent e)
	{
		// Of the values set up here, the handler only uses the event object below.
		int[] param = {1};
		byte b[] = {28};
		String FS = new String(b);
		
		Object[]  object1 = null;
		Object[]  object2 = null;
		Object[]  object3 = null;
		Object[]  object4 = null;				
		int keyNumber =  0x1C;
		int timeOut = 20000;
		int clear = 0;
		int mode = 0;
		String strKCV = null;
		String strVS = null;
			if (false == e.getSource() instanceof jpos.PINPad)
		{
			System.out.println("Unknown event source.");
			return;
			}
		System.out.println("Received DirectIOEvent from Service Object.");
		
		try
		{
			if(null != e.getObject())
			{
				// The event object is expected to be a byte array. Ascii.FormatBinaryData turns it
				// into printable text, which is logged and shown in the DirectIO field.
				String str = (String)Ascii.FormatBinaryData((byte[]) e.getObject());
				System.out.println("Packet received: " + str);
				DIOTextField.setText("");
				DIOTextField.setText("Packet received: " + str);
			}

		}
		catch(Exception we)
		{
			// Any failure, including an event object that is not a byte array, resets the cursor
			// and prints the stack trace; no dialog is shown.
			setCursor(null);
			we.printStackTrace();
		}

	}

	// Send the command supplied through the DIO text field.
	void sendDirectIOCommand()
	{
		try
		{
        int[] param = {1};
		byte b[] = {28};
		String FS = new String(b);
		String XML = null;			
			
			int keyNumber =  0x1C; 	
			
			
			XML = DIOTextField.getText();
			// An empty command field returns without calling the device.
			if (XML.length() <= 0)
				return;
            // The typed text is passed through Ascii.UnBracket before sending. The ISO-8859-1
            // bytes are only used for the log line, while the unbracketed string itself is the
            // directIO payload.
            String strInData1 = Ascii.UnBracket(XML);
            byte cData1[] = null;
            cData1 = strInData1.getBytes("ISO-8859-1"); 
			System.out.println("Sending packet: In  Test Appl " + (String)Ascii.FormatBinaryData(cData1));
			// Sends command 100 with param {1}. Any reply arrives through directIOOccurred.
			m_pp.directIO(100, param, strInData1);
		}
		catch (jpos.JposException je)
		{
			handleJposException(je);
		}
    	catch(Exception we)
    	{
    		we.printStackTrace();
    	}
	}
	
	public void statusUpdateOccurred(jpos.events.StatusUpdateEvent e)
	{
	      // Only status 2004 and 2001 are shown, each as a dialog built from a new JposException
	      // carrying that code. Every other status update is ignored.
	      if(e.getStatus() == 2004)
	        {
	    	handleJposException((jpos.JposException ) new jpos.JposException(2004
			   ,"Link Disconnected"));
	        }
	      if(e.getStatus() == 2001)
	        {
	    	handleJposException((jpos.JposException ) new jpos.JposException(2001
			   ,"Link Connected"));
	        }
	}
}
