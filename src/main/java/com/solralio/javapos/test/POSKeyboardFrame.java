package com.solralio.javapos.test;

import com.solralio.util.Ascii;
import com.solralio.util.Common;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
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
import jpos.POSKeyboard;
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
 *  This class will do exactly like the POSKeyboardTest class except this class
 *  encompasses the implementations of the POSKeyboard interfaces, and the
 *  member functions have been implemented to call the POSKeyboard interface
 *  member functions.
 */
class POSKeyboardFrame extends JFrame implements DataListener,
        ErrorListener, DirectIOListener,
        jpos.events.StatusUpdateListener {

    /**
     * One POSKeyboard control is created per frame and reused across open/close cycles, so every
     * listener registered in the constructor stays attached for the frame's lifetime.
     */
    private POSKeyboard m_kb = new POSKeyboard();
    private JComboBox cboLogicalName = new JComboBox();
    private JTextField displayTextField = new JTextField(30);
    private JButton openButton = new JButton("   Open  ");
    private JButton closeButton = new JButton("  Close  ");
    private JButton claimButton = new JButton("  Claim  ");
    private JCheckBox enableCheckBox = new JCheckBox("Device Enabled     ");
    private JButton getStringButton = new JButton("  Get String  ");
    private JButton getKeyButton = new JButton("   Get Key    ");
    private JTextField StateTextField = new JTextField(12);
    private JCheckBox AutoDisableCB = new JCheckBox("AutoDisable    ");
    private JCheckBox eventCheckBox = new JCheckBox("DataEvent Enabled");
    private JCheckBox capKeyUpCB = new JCheckBox("CapKeyUp     ");
    private JCheckBox capCompareFirmwareVerCB =
        new JCheckBox("CapCompareFirmwareVer     ");
    private JCheckBox capUpdateFirmwareCB =
        new JCheckBox("CapUpdateFirmware            ");
    private JCheckBox capStatisticsreportingCB =
        new JCheckBox("CapStatisticsReporting   ");
    private JCheckBox capUpdateStatisticsCB =
        new JCheckBox("CapUpdateStatistics                ");
    private JCheckBox capPowerreportingCB =
        new JCheckBox("CapPowerReporting            ");
    private JTextField DCDTextField = new JTextField(26);
    private JTextField DCVTextField = new JTextField(10);
    private JTextField DSDTextField = new JTextField(26);
    private JTextField DSVTextField = new JTextField(10);
    private JTextField PDDTextField = new JTextField(26);
    private JTextField PDNTextField = new JTextField(10);
    private JTextField DIOTextField = new JTextField(35);
    private JTextField SCFormTextField = new JTextField(10);
    private JButton DIOButton = new JButton("DirectIO");
    private JButton CHButton = new JButton("CheckHealth");
    private JTextField CHTextField = new JTextField(30);
    
    private JButton powerStatusButton = new JButton("Power Status");
    private JCheckBox powerNotifyCB = new JCheckBox("Power Notify");

    /**
     *  POSKeyboardFrame constructor, which will create a POSKeyboard object and
     *  register all the event listeners and then build the POSKeyboard User
     *  Interface.
     */
    public POSKeyboardFrame() {
        // The title bar shows this fixed string; the logical names actually offered come from the
        // JavaPOS entry registry loaded at the end of the constructor.
        super("SolraLio Keyboard Test Application");

        // Register the event listeners with the POSKeyboard object.
        m_kb.addDataListener(this);
        m_kb.addErrorListener(this);
        m_kb.addDirectIOListener(this);
        m_kb.addStatusUpdateListener(this);

        // Initialize GUI
        
        getContentPane().setLayout(new BoxLayout(getContentPane(),
                                                 BoxLayout.Y_AXIS));

        JPanel logicalNamePanel = new JPanel( new FlowLayout(FlowLayout.CENTER) );
        logicalNamePanel.add(new JLabel("Logical name:"));
        logicalNamePanel.add(cboLogicalName);
        getContentPane().add( logicalNamePanel );

        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p.add(AutoDisableCB);
        // AutoDisable is checked by default; its value is only pushed to the device in open(),
        // after which the box is locked until close().
        AutoDisableCB.setSelected(true);
        p.add(openButton);
        p.add(closeButton);
        p.add(claimButton);
        // add the power notify Check Box
        p.add(powerNotifyCB);
		p.add(enableCheckBox);
        p.add(eventCheckBox);
        getContentPane().add(p);

        JPanel dataPanel = new JPanel( new FlowLayout(FlowLayout.LEFT) );
        dataPanel.add( new JLabel("Keyboard data:") );
        dataPanel.add(displayTextField);
        dataPanel.add(getStringButton);
        dataPanel.add(getKeyButton);
        getContentPane().add(dataPanel);
        
        // add the panel for power monitoring controls
        
        JPanel powerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        powerPanel.add(CHButton);
        powerPanel.add(new JLabel("        CheckHealth Text:"));
        powerPanel.add(CHTextField);
        powerPanel.add(powerStatusButton);
        getContentPane().add(powerPanel);

        JPanel statePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        statePanel.add(new JLabel(" State:"));
        statePanel.add(StateTextField);
        getContentPane().add(statePanel);

        JPanel SCFormPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        SCFormPanel.add(new JLabel(" DirectIOCmd:"));
        SCFormPanel.add(DIOTextField);
        SCFormPanel.add(DIOButton);
        getContentPane().add(SCFormPanel);

        JPanel capPanel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        capPanel1.add(capCompareFirmwareVerCB);
        capPanel1.add(capUpdateFirmwareCB);
        capPanel1.add(capStatisticsreportingCB);
        getContentPane().add(capPanel1);

        JPanel capPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        capPanel2.add(capUpdateStatisticsCB);
        capPanel2.add(capPowerreportingCB);
        capPanel2.add(capKeyUpCB);
        getContentPane().add(capPanel2);

        JPanel DCDPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        DCDPanel.add(new JLabel(" DeviceControlDesc:   "));
        DCDPanel.add(DCDTextField);
        DCDPanel.add(new JLabel(" DeviceControlVer:"));
        DCDPanel.add(DCVTextField);
        getContentPane().add(DCDPanel);

        JPanel DSDPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        DSDPanel.add(new JLabel(" DeviceServiceDesc:  "));
        DSDPanel.add(DSDTextField);
        DSDPanel.add(new JLabel(" DeviceServiceVer:"));
        DSDPanel.add(DSVTextField);
        getContentPane().add(DSDPanel);

        JPanel PDDPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        PDDPanel.add(new JLabel(" PhysicalDeviceDesc:"));
        PDDPanel.add(PDDTextField);
        PDDPanel.add(new JLabel("           DeviceName:"));
        PDDPanel.add(PDNTextField);
        getContentPane().add(PDDPanel);

        setResizable(false);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                exit();
            }
        });

        openButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                open();
            }
        });

        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                close();
            }
        });

        eventCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                dataeventEnabled();
            }
        });

        claimButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                claim();
            }
        });

        enableCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                deviceEnabled();
            }
        });

        getStringButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                getString();
            }
        });

        getKeyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                getKey();
            }
        });

        DIOButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                sendDirectIOCommand();
            }
        });

        CHButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                CheckHealth();
            }
        });

        // add action listeners for Power Notify and Power Status
        
        powerNotifyCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { 
				setPowerNotify(); 
			}
        });

        powerStatusButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { 
				getPowerStatus(); 
			}
        });



        // Initial UI state matches a closed device: only Open is usable, and the data buttons stay
        // hidden until deviceEnabled() decides which input mode applies.
        enableCheckBox.setEnabled(false);
        claimButton.setEnabled(false);
        closeButton.setEnabled(false);
        getStringButton.setEnabled(false);
        getKeyButton.setEnabled(false);
        getStringButton.setVisible(false);
        getKeyButton.setVisible(false);
        eventCheckBox.setEnabled(false);
        capKeyUpCB.setEnabled(false);
        capCompareFirmwareVerCB.setEnabled(false);
        capUpdateFirmwareCB.setEnabled(false);
        capStatisticsreportingCB.setEnabled(false);
        capUpdateStatisticsCB.setEnabled(false);
        capPowerreportingCB.setEnabled(false);
        DCDTextField.setEditable(false);
        DCVTextField.setEditable(false);
        DSDTextField.setEditable(false);
        DSVTextField.setEditable(false);
        PDDTextField.setEditable(false);
        PDNTextField.setEditable(false);
        DIOButton.setEnabled(false);
        CHButton.setEnabled(false);
        
        // disable the power monitoring controls
        
        powerStatusButton.setEnabled(false);
        powerNotifyCB.setEnabled(false);
        
        openButton.setEnabled(true);

        // pack() must run before centerFrame(), because centering uses getSize(), which is zero
        // until the frame has been laid out.
        pack();

        centerFrame();

        // The combo box is filled after layout, so the frame is sized by the empty combo rather
        // than by the longest logical name.
        InitializeLogicalNameList();
        
        // provide focus on the open button
        
        openButton.requestFocus();

    }
    
    
    /** 
     *  Sets the PowerNotify property according to the Power Notify check box.
     *  If the device rejects the change, the check box is reverted.
     */ 
    private void setPowerNotify() {
	    
	    
        // PowerNotify is set while the device is claimed but not enabled; deviceEnabled() greys
        // this box out whenever the device is enabled.
        try {

			if (powerNotifyCB.isSelected()) {
                    m_kb.setPowerNotify(JposConst.JPOS_PN_ENABLED);
                    }

                else {
                    m_kb.setPowerNotify(JposConst.JPOS_PN_DISABLED);
                    }

        } catch (JposException e) {
			
			// On failure the box is flipped back so its checked state still matches the device's
			// PowerNotify value.
			if (powerNotifyCB.isSelected()) {
                    powerNotifyCB.setSelected(false); 
                    }

                else {
                    powerNotifyCB.setSelected(true); 
                    }
			                    
            handleJposException(e);
            
        }
        
        
    }
    
    
    // get the Power Status
    
    private void getPowerStatus() {
	    
	    int state;
	    
  	  try {
        	  
			// Power states other than the three tested below leave the CheckHealth text field
			// unchanged.
			state = m_kb.getPowerState();
						
			if (state == JposConst.JPOS_PS_OFF_OFFLINE) {
					CHTextField.setText("OFF _OFFLINE ");
		    }
			
			 if (state == JposConst.JPOS_PS_ONLINE) {
					CHTextField.setText("ONLINE ");
		    } 
		     	  
			if (state == JposConst.JPOS_PS_UNKNOWN) {
					CHTextField.setText("UNKNOWN");
		    }          
        }
  	  
     catch (JposException e) {
            handleJposException(e);
           }
    }
    

    /**
 *  Given a JposException, this function will popup a JOptionPane containing the JposException's
 *  error message and its error code.
 *
 *@param  e  The JposException
 */
    private void handleJposException(JposException e) {
        // Errors are reported modally on the calling thread, which blocks it until the user
        // dismisses the dialog.
        JOptionPane.showMessageDialog(this, new StringBuffer().append("JposException with message = ").append(e.getMessage()).append(" and errorCode = ").append(e.getErrorCode()).toString(), "JposException occurred", JOptionPane.ERROR_MESSAGE);
    }

    /**
 *  This method will center the dialog by obtaining the user's screen resolution and converting
 *  that to pixel coordinates.
 */
    private void centerFrame() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // For example, a 1920x1080 screen and an 800x600 frame give a location of (560, 240).
        setLocation(screenSize.width / 2 - getSize().width / 2, screenSize.height / 2 - getSize().height / 2);
    }

    /**
 *  This call-back function will be called by the window listener after a
 *  WindowClosing event has been passed to it and before _this window object is destroyed.
 *  It will make sure the device is closed and then dispose() _this Window object.
 */
    void exit() {
        try {
            // Closing is skipped for an already closed device, so exit() can be called twice, for
            // example from the window listener and from POSKeyboardTest.destroy().
            if (m_kb.getState() != jpos.JposConst.JPOS_S_CLOSED) {
                m_kb.close();
            }
        } catch (JposException e) {
            handleJposException(e);
            // The finally block still runs after this return, so the frame is disposed even when
            // close() fails.
            return;
        } finally {
            dispose();
        }
    }

    /**
 *  This call-back function will be called by the Open button listener after a Open
 *  Button ActionEvent has been passed to it.  When this function is called, it will open the user
 *  selected POSKeyboard device, enable and disable several components of the user interface, and
 *  then query for all the device statistics.
 */
    void open() {
        try {
            // The selected item is null when the registry held no keyboard entries; the call then
            // fails and the catch block reports it.
            m_kb.open((String) cboLogicalName.getSelectedItem());
            openButton.setEnabled(false);
            claimButton.setEnabled(true);
			claimButton.requestFocus();
            cboLogicalName.setEnabled(false);
            closeButton.setEnabled(true);
            capKeyUpCB.setSelected(m_kb.getCapKeyUp());
            capCompareFirmwareVerCB.setSelected(m_kb.getCapCompareFirmwareVersion());
            capUpdateFirmwareCB.setSelected(m_kb.getCapUpdateFirmware());
            capStatisticsreportingCB.setSelected(m_kb.getCapStatisticsReporting());
            capUpdateStatisticsCB.setSelected(m_kb.getCapUpdateStatistics());

            // Power reporting counts as supported only for the standard level; any other reporting
            // level leaves the box unchecked.
            if( m_kb.getCapPowerReporting()==JposConst.JPOS_PR_STANDARD )
                capPowerreportingCB.setSelected(true);
            else
                capPowerreportingCB.setSelected(false);

            DCDTextField.setText(m_kb.getDeviceControlDescription());
            DCVTextField.setText(Integer.toString(m_kb.getDeviceControlVersion()));
            DSDTextField.setText(m_kb.getDeviceServiceDescription());
            DSVTextField.setText(Integer.toString(m_kb.getDeviceServiceVersion()));
            PDDTextField.setText(m_kb.getPhysicalDeviceDescription());
            PDNTextField.setText(m_kb.getPhysicalDeviceName());
            // AutoDisable is written once per open, before claim, and cannot be changed again
            // until close().
            if (AutoDisableCB.isSelected()) {
                m_kb.setAutoDisable(true);
            } else {
                m_kb.setAutoDisable(false);
            }
            AutoDisableCB.setEnabled(false);
			StateTextField.setText(Common.GetStateText(m_kb.getState()));

        } catch (JposException e) {
            handleJposException(e);
            // After a failure anywhere in open the control is closed so the next Open starts from
            // a closed state; an error from this close is ignored.
            try {
                m_kb.close();
            } catch (Exception ex) { }
            openButton.setEnabled(true);
            claimButton.setEnabled(false);
            closeButton.setEnabled(false);
            cboLogicalName.setEnabled(true);
        }

    }

    /**
 *  This call-back function will be called by the Close button listener after a Close
 *  Button ActionEvent has been passed to it.
 *  When this function is called, it must close the POSKeyboard device and
 *  then enable and disable the appropriate user interface components.
 */
    void close() {
        try {
            // Release comes before close so a claimed device is given back even though close()
            // would otherwise be called while still claimed.
            clearDataFields();
            if (m_kb.getClaimed()) {
                m_kb.release();
            }
            enableCheckBox.setSelected(false);
            enableCheckBox.setEnabled(false);
            claimButton.setEnabled(false);
            closeButton.setEnabled(false);
            getStringButton.setEnabled(false);
            getKeyButton.setEnabled(false);
            cboLogicalName.setEnabled(true);
            openButton.setEnabled(true);
			openButton.requestFocus();
            capKeyUpCB.setSelected(false);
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
            eventCheckBox.setSelected(false);
            eventCheckBox.setEnabled(false);
            AutoDisableCB.setEnabled(true);
            // disable the power Status and Power Notify Controls here
			powerStatusButton.setEnabled(false);			
            powerNotifyCB.setEnabled(false);
            powerNotifyCB.setSelected(false);
			// The device is closed only after the UI is reset; if an earlier call throws, the UI
			// may already show the closed layout.
			m_kb.close();
			StateTextField.setText(Common.GetStateText(m_kb.getState()));

        } catch (JposException e) {
			handleJposException(e);
        }
    }

    /**
 *  This call-back function will be called by the Claim button listener after a Claim
 *  Button ActionEvent has been passed to it.
 *  When this function is called, it must claim the POSKeyboard device with a
 *  time-out of 1000 ms, and then enable and disable the appropriate user interface components.
 */
    void claim() {
        try {
            // Claim waits up to 1000 ms for exclusive access before failing with a JposException.
            m_kb.claim(1000);
            claimButton.setEnabled(false);
            enableCheckBox.setEnabled(true);
			enableCheckBox.requestFocus();
            DIOButton.setEnabled(true);
            CHButton.setEnabled(true);
            // enable the Power Notify Check Box control here
			powerNotifyCB.setEnabled(true);
			StateTextField.setText(Common.GetStateText(m_kb.getState()));
        } catch (JposException e) {
            handleJposException(e);
        }
    }

    /**
 *  This call-back function will be called by the Device Enabled check box listener after
 *  an ActionEvent has been passed to it.
 *  When this function is called, it must enable or disable the POSKeyboard Device according to
 *  the state of the user-interface's Device Enabled check box, and enable and
 *  disable the appropriate user interface components.
 */
    void deviceEnabled() {
        boolean enable = enableCheckBox.isSelected();
        String server;

        // The selected logical name decides the input mode: names containing the marker use
        // DataEvent-driven input, all others use the Get String and Get Key buttons.
        server = (String) cboLogicalName.getSelectedItem();

        try {
            if (server.indexOf("mx8xx") > 0 || server.indexOf("MX8XX") > 0) {
                getStringButton.setVisible(false);
                getKeyButton.setVisible(false);
                eventCheckBox.setVisible(true);
                eventCheckBox.setEnabled(true);
            } else {
                eventCheckBox.setVisible(false);
                getStringButton.setVisible(true);
                getKeyButton.setVisible(true);
                getStringButton.setEnabled(enable);
				getStringButton.requestFocus();
                getKeyButton.setEnabled(enable);
            }
            // Buttons are shown before the device call, so if enabling fails they stay visible
            // while the catch block flips the check box back.
            m_kb.setDeviceEnabled(enable);
            // While the device is enabled, PowerNotify cannot be changed, so its box is greyed out
            // and the Power Status query is offered instead.
            if(enable){
            	powerNotifyCB.setEnabled(false);
            	powerStatusButton.setEnabled(true);
            }
            else{
            	powerNotifyCB.setEnabled(true);
            	powerStatusButton.setEnabled(false);
            }
            
        } catch (JposException e) {
            // On failure the check box is restored to its previous state; PowerNotify is made
            // usable again only when an enable attempt failed.
            if (enableCheckBox.isSelected()) {
                enableCheckBox.setSelected(false);
                powerNotifyCB.setEnabled(true);
            } else {
                enableCheckBox.setSelected(true);
            }
            handleJposException(e);
        }

    }

    /**
 *  This call-back function sets DataEventEnabled according to the
 *  DataEvent Enabled check box.
 */
    void dataeventEnabled() {
        try {
            boolean enable = eventCheckBox.isSelected();
            m_kb.setDataEventEnabled(enable);
        } catch (JposException e) {
            handleJposException(e);
        }
    }

    /**
 *  This call-back function will be called by the Get String button listener after
 *  a Get String Button  ActionEvent has been passed to it.
 *  It sends the DirectIO commands for string input to the POSKeyboard device,
 *  enables the POSKeyboard data transfer and clears the display.
 */
    void getString() {
        try {
            // The check box is used as the source of truth for the enabled state rather than the
            // device property.
            if ( enableCheckBox.isSelected() == false ) {
                throw new JposException
                    ( JposConst.JPOS_E_ILLEGAL,
                      "Keyboard Device is not enabled." );
            }
            // This sequence differs from getKey() only in the value sent with command 2: 1 here, 0
            // there.
            int[] command = { 10 };
            m_kb.directIO(4, command, "");

            command[0] = 1;
            m_kb.directIO(2, command, "");
            command[0] = 1;
            m_kb.directIO(1, command, "");
            // Data events are enabled before the device, so the first key received after enabling
            // is delivered at once.
            m_kb.setDataEventEnabled(true);

            m_kb.setDeviceEnabled(true);
            clearDataFields();

        } catch (JposException e) {
            handleJposException(e);
        }
    }

    /**
 *  This call-back function will be called by the Get Key button listener after
 *  a Get Key  Button  ActionEvent has been passed to it.
 *  It sends the DirectIO commands for single key input to the POSKeyboard device,
 *  enables the POSKeyboard data transfer and clears the display.
 */
    void getKey() {
        try {
            if ( enableCheckBox.isSelected() == false ) {
                throw new JposException
                    ( JposConst.JPOS_E_ILLEGAL,
                      "Keyboard Device is not enabled." );
            }
            int[] command = { 10 };
            m_kb.directIO(4, command, "");

            command[0] = 0;
            m_kb.directIO(2, command, "");

            command[0] = 1;
            m_kb.directIO(1, command, "");
            m_kb.setDataEventEnabled(true);

            m_kb.setDeviceEnabled(true);
            clearDataFields();

        } catch (JposException e) {
            handleJposException(e);
        }
    }

    /**
 *  This void function simply clears the keyboard data Text Field.
 */
    private void clearDataFields() {
        String dispText = "";

        displayTextField.setText(dispText);
    }

    /**
 *  This function is called when a Data Event is received from the
 *  POSKeyboard device.
 *  It must display the data on the user interface.
 */
    public void dataOccurred(DataEvent e) {
        // A one-element buffer holds the current key code as a char for string conversion.
        char[] aChar = { 0 };
        String scanModeStr;
        String dataString = "";

        if (false == e.getSource() instanceof POSKeyboard) {
            System.out.println("Unknown event source.");
            return;
        }

        try {
            /* Retrieve the data entered so far */
            dataString = displayTextField.getText();
            scanModeStr = "";

            // Only the low 16 bits of the key data are kept by this cast.
            aChar[0] = (char) m_kb.getPOSKeyData();

            /* Key code 0x03 terminates the entry: format it as currency if numeric */
            if (0x03 == aChar[0]) {
                // Non-numeric or empty input is left as entered; only pure digit strings are
                // formatted.
                if (dataString.length() > 0 && isNumber(dataString)) {
                    // The digits are read as cents, so "12345" is shown as 123.45 in the default
                    // locale's currency. Inputs beyond the int range throw NumberFormatException,
                    // which the JposException handler does not catch.
                    float temp = (float) Integer.parseInt(dataString);
                    NumberFormat nf;

                    float temp1 = temp / 100;
                    nf = NumberFormat.getCurrencyInstance();
                    nf.setMinimumIntegerDigits(0);
                    nf.setMaximumIntegerDigits(10);
                    nf.setMinimumFractionDigits(2);
                    nf.setMaximumFractionDigits(2);
                    dataString = nf.format(temp1);
                }
            } else {
                /* Otherwise append the received character */
                String tempString;

                tempString = new String(aChar);

                /* Assign it back to output variable */
                dataString = new StringBuffer().append(dataString).append(tempString).toString();

            }

            /* Set the Field value for output display */
            displayTextField.setText(dataString);

            /* Re-Enable the data event so that later keys are delivered */
            // DataEventEnabled is re-armed after every event, whether or not queued data remains.
            m_kb.setDataEventEnabled(true);
        } catch (JposException ex) {
            handleJposException(ex);
        }
    }

    /**
 *  This function is called when an Error Event is received from the
 *  POSKeyboard device.
 *  On an input data error it sets the response to continue input and
 *  re-enables data events.
 */
    public void errorOccurred(ErrorEvent e) {
        if (false == e.getSource() instanceof POSKeyboard) {
            System.out.println("Unknown event source.");
            return;
        }

        System.out.println("Error received from Service Object.");

        try {
            /* If an input data error occurred then continue reading input */
            if (JposConst.JPOS_EL_INPUT_DATA == e.getErrorLocus()) {
                ((ErrorEvent) e).setErrorResponse(JposConst.JPOS_ER_CONTINUEINPUT);

                /* Re-Enable the event so that input data can be received */
                m_kb.setDataEventEnabled(true);
            }
        } catch (JposException ex) {
            handleJposException(ex);
        }
    }

    /**
 *  This void function loads the Service Object information from the
 *  JavaPOS entry registry, and populates the user interface Logical Name
 *  combo box with the keyboard logical names.  This allows the program
 *  to dynamically load all the services that are currently available on
 *  the system.
 *
 */
    private void InitializeLogicalNameList() {
        String prodName = "";
        String prodNameTemp = "";
        JposEntryRegistry posExr
            = JposServiceLoader.getManager().getEntryRegistry();

        // The registry is reloaded each time a frame is built, so entries added since the last
        // load also appear.
        posExr.load();
        Enumeration e = posExr.getEntries();

        while (e.hasMoreElements()) {
            String serviceType;
            JposEntry entry = (JposEntry) e.nextElement();

            prodNameTemp = (String) entry.getPropertyValue("logicalName");
            // Only entries whose logical name contains "Keyboard" (case-sensitive) are listed. A
            // missing logicalName property would throw NullPointerException here, before the null
            // check below.
            if (prodNameTemp.indexOf("Keyboard") >= 0) {
                System.out.println("keyboard");
            } else {
                continue;
            }
            
            serviceType = (String) entry.getPropertyValue("serviceType");
            
            if (prodNameTemp != null
                && prodNameTemp.compareTo("") != 0) {
                // has to be a device name
                cboLogicalName.addItem(prodNameTemp);
            }
        }
    }

    /**
 *  This call-back function will be called by the CHButton after a CheckHealth
 *  Button  ActionEvent has been passed to it.
 *  It must execute the checkHealth command and display the CheckHealthText value
 *  on the CH User Interface Text Field.
 */
    void CheckHealth() {
        try {
            // CheckHealth first enables the device and its data events, leaving both on afterwards
            // whatever the check boxes show.
            m_kb.setDeviceEnabled(true);
            m_kb.setDataEventEnabled(true);
            // 1 is the internal health check level, as noted inline.
            m_kb.checkHealth(1 /* CH_INTERNAL */ );
            CHTextField.setText(m_kb.getCheckHealthText());
        } catch (JposException e) {
            handleJposException(e);
        }
    }

    /**
 *  This call-back function that determines if a string is of numerical value.
 *
 *@param  str  The input string.
 *@return  boolean - if the str is of numerical value.
 */
    private boolean isNumber(String str) {
        // An empty string counts as numeric; dataOccurred() rules it out with its own length
        // check.
        boolean isNumeric = true;
        int i;
        char c;

        for (i = 0; i < str.length(); i++) {
            c = str.charAt(i);
            if (!(c >= '0' && c <= '9')) {
                isNumeric = false;
                break;
            }
        }
        return isNumeric;
    }

    /**
 *  This function is called when a DirectIO Event is received from the
 *  POSKeyboard device.
 *  It displays the received packet on the User Interface.
 */
    public void directIOOccurred(DirectIOEvent e) {
        int[] EventNo = { 1 };
        byte[] EventObj = { 28 };
        String EventStr = new String(EventObj);
        String FmtStr = null;
        String RspStr = null;
        String CmdStr = null;
        String Cmd2Str = null;
        int EventLen = 28;
        int timeout = 20000;
        int i = 0;
        int y = 0;
        byte[] byteret;

        if (!(e.getSource() instanceof POSKeyboard)) {
            System.out.println("Unknown event source.");
            return;
        }

        System.out.println("Received DirectIOEvent from Service Object.");
        try {
            // Only byte-array payloads are displayed; any other object type fails the cast and is
            // printed as a stack trace.
            if ((byteret = (byte[]) e.getObject()) != null) {
                RspStr = Ascii.FormatBinaryData(byteret);
                DIOTextField.setText("");
                DIOTextField.setText(new StringBuffer().append("Packet received: ").append(RspStr).toString());
            }

        } catch (Exception exc) {
            setCursor(null);
            exc.printStackTrace();
        }

    }

    /**
 *  This call-back function will be called by the DIOButton when a DirectIO
 *  Button ActionEvent has been passed to it.
 *  The contents of the User Interface's DirectIOCmd TextField are unbracketed
 *  and sent to the POSKeyboard device via a DIO Cmd.
 */
    void sendDirectIOCommand() {
        int[] EventNo = { 1 };
        byte[] EventObj = { 28 };
        String EventStr = new String(EventObj);
        String CmdStr = null;
        int EventLen = 28;

        try {
            CmdStr = DIOTextField.getText();
            if (CmdStr.length() <= 0) {
                return;
            }
            // The typed text is unbracketed before sending; the ISO-8859-1 byte copy is used only
            // for the console trace, while the string itself goes to the device.
            CmdStr = Ascii.UnBracket(CmdStr);
            EventObj = CmdStr.getBytes("ISO-8859-1");

            System.out.println(new StringBuffer().append("Sending packet: ").append(Ascii.FormatBinaryData(EventObj)).toString());

            // Command 100 sends the unbracketed string as the data argument of directIO.
            m_kb.directIO(100, EventNo, CmdStr);
        } catch (JposException e) {
            handleJposException(e);
        } catch (Exception exc) {
			exc.printStackTrace();
		}
    }
    
    public void statusUpdateOccurred(StatusUpdateEvent e){
    	
    	// Power status changes are shown in the same modal error dialog, with the status code
    	// given as the error code.
    	if(e.getStatus()== JposConst.JPOS_SUE_POWER_OFF_OFFLINE){
    		
    		handleJposException(new JposException(JposConst.JPOS_SUE_POWER_OFF_OFFLINE, "Link Disconnected"));
    	
    
    	}
    	else if(e.getStatus()==JposConst.JPOS_SUE_POWER_ONLINE){
    		handleJposException(new JposException(JposConst.JPOS_SUE_POWER_ONLINE, "Link Connected"));

    }
    }
    
}
