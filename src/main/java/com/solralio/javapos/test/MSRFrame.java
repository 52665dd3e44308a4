/*
 * Swing test window for a JavaPOS magnetic stripe reader control. The constructor lays out the
 * panels, wires each button and checkbox to a handler, and fills the logical-name list from the
 * JavaPOS registry. The buttons walk the device through open, claim and enable in that order: each
 * step unlocks the controls of the next, and close takes everything back to the opened-nothing
 * state. The frame also registers itself as the control's data, error, DirectIO and status
 * listener. Its event handlers read the tracks selected in the TracksToRead bitmask into the text
 * fields, and refresh the extended-data panel while it is shown.
 */
package com.solralio.javapos.test;

import com.solralio.util.Ascii;
import com.solralio.util.Common;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSR;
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
 * Implements all four JavaPOS listener interfaces so that the single MSR control can report every
 * event kind back to this one frame, which then updates its own widgets directly.
 */
class MSRFrame extends JFrame implements DataListener, ErrorListener, DirectIOListener, StatusUpdateListener {

    //MSR jpos control to wrap
    private MSR m_msr = new MSR();

    //
    //GUI components
    //

    //Sc5000
    private boolean m_bSC5000 = false;

    //dynamic panel, used as container for our extended data devices
    private JPanel m_dynamicPanel = null;

    //extended data panel
    private JPanel m_exDataPanel = null;
    /**
     * The extended-data grid is added to or removed from the content pane by exData and
     * hideExData. This flag is true while the grid is shown, and dataOccurred and errorOccurred
     * refresh it only then.
     */
    private boolean m_bExtentedData = false;


    //Combo box to display logical names
    private JComboBox cboLogicalName = new JComboBox();

    //Textfields to display Track 1, 2 and 3
    private JTextField track1TextField = new JTextField(40);
    private JTextField track2TextField = new JTextField(40);
    private JTextField track3TextField = new JTextField(40);

    /**
     * Receives track 4 output, broken into lines of about 60 characters. Text is appended on each
     * event and only cleared by clearDataFields.
     */
    private JTextArea textOutputTextArea = new JTextArea(4, 40);

    /**
     * Encrypted track text and key id are appended here on every event while the Encrypted box is
     * checked, so output from successive swipes accumulates.
     */
    private JTextArea tracksEncrypted = new JTextArea(7, 40);

    //Textfield displays the current valid card data sources -Specialy for the SC5000
    private JTextField cardDataSourceTextField = new JTextField(8);
    //Text field displays the current MSR jpos object state
    private JTextField StateTextField = new JTextField(12);
    //Checkboxes for the controls capabilities
    private JCheckBox capTransmitSentinalCB = new JCheckBox("CapTransmitSentinal          ");
    private JCheckBox capWritableTracksCB = new JCheckBox("CapWritableTracks  ");
    private JCheckBox capDataEncryption = new JCheckBox("CapDataEncryption");
    private JCheckBox capISOCB = new JCheckBox("CapISO        ");
    private JCheckBox capJISICB = new JCheckBox("CapJIS-I     ");
    private JCheckBox capJISIICB = new JCheckBox("CapJIS-II   ");
    private JCheckBox capCompareFirmwareVerCB = new JCheckBox("CapCompareFirmwareVer");
    private JCheckBox capUpdateFirmwareCB = new JCheckBox("CapUpdateFirmware");
    private JCheckBox capStatisticsreportingCB = new JCheckBox("CapStatisticsReporting");
    private JCheckBox capUpdateStatisticsCB = new JCheckBox("CapUpdateStatistics");
    private JCheckBox capPowerreportingCB = new JCheckBox("CapPowerReporting");

    //Button to open device
    private JButton openButton = new JButton("Open");
    //Button to close device
    private JButton closeButton = new JButton("Close");
    //Button to claim device, the device is claim with exclusive access
    private JButton claimButton = new JButton("Claim");
    //Checkbox, auto diable
    private JCheckBox AutoDisableCB = new JCheckBox("AutoDisable");
    //Checkbox, decode data
    private JCheckBox DecodeDataCB = new JCheckBox("DecodeData");
    //Checkbox, parse decode data
    private JCheckBox ParseDecodeDataCB = new JCheckBox("Parse DecodeData");
    //Checkbox to enable the device
    private JCheckBox enableCheckBox = new JCheckBox("Device Enabled");
    //Checkbox to register for events
    private JCheckBox eventCheckBox = new JCheckBox("DataEvent Enabled");

    /**
     * The four track boxes are read only when the device is enabled, in deviceEnabled, to build
     * the TracksToRead bitmask; changing them while enabled has no effect until the device is
     * disabled and enabled again.
     */
    private JCheckBox readTrack1CheckBox = new JCheckBox("Read Track1");
    private JCheckBox readTrack2CheckBox = new JCheckBox("Read Track2");
    private JCheckBox readTrack3CheckBox = new JCheckBox("Read Track3");
    private JCheckBox readTrack4CheckBox = new JCheckBox("Read Track4");
    /**
     * Unlike the track boxes, this one is checked at event time, so toggling it takes effect on
     * the next swipe.
     */
    private JCheckBox readEncryptedCheckBox = new JCheckBox("Encrypted");

    //Button to view MSR extended data
    private JButton exDataButton = new JButton("Extended Data");

    private JButton hideExDataButton = new JButton("Hide Extended");


    /**
     * Extended-data fields, filled by populateExtendedData from the control's parsed card
     * properties.
     */
    private JTextField firstNameField = new JTextField(20);
    private JTextField middleInitialField = new JTextField(2);
    private JTextField lastNameField = new JTextField(20);
    private JTextField serviceCodeField = new JTextField(5);

    private JTextField track1DiscField = new JTextField(40);
    private JTextField track2DiscField = new JTextField(40);

    /**
     * Read-only description fields, filled once in open from the control and blanked in close.
     */
    private JTextField DCDTextField = new JTextField(26);
    private JTextField DCVTextField = new JTextField(10);
    private JTextField DSDTextField = new JTextField(26);
    private JTextField DSVTextField = new JTextField(10);
    private JTextField PDDTextField = new JTextField(26);
    private JTextField PDNTextField = new JTextField(10);

    /**
     * Serves both directions: sendDirectIOCommand reads the command typed here, and
     * directIOOccurred overwrites it with the formatted packet it receives.
     */
    private JTextField DIOTextField = new JTextField(30);

    /**
     * Enabled only between claim and enable; deviceEnabled locks it again while the device is
     * enabled.
     */
    private JCheckBox powerNotifyCB = new JCheckBox("Power Notify");

    private JButton DIOButton = new JButton("DirectIO");
    private JButton CHButton = new JButton("CheckHealth");
    /**
     * Shared output field: CheckHealth writes the health text here and getPowerStatus writes the
     * power state text.
     */
    private JTextField CHTextField = new JTextField(30);

    private JButton powerStatusButton = new JButton("Power Status");

    /**
     * Builds the whole window; only the Open button and the logical-name list are usable when
     * construction finishes.
     */
    public MSRFrame() {
        super("SolraLio MSR Test Application");

        // Listeners are attached before any open, so the frame is ready to receive events as soon
        // as the device is opened and enabled.
        m_msr.addDataListener(this);
        m_msr.addErrorListener(this);
        m_msr.addDirectIOListener(this);
        m_msr.addStatusUpdateListener(this);

        // A vertical BoxLayout stacks panels in the order they are added, so the order of the
        // getContentPane().add calls below is the on-screen order from top to bottom.
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));


        //Logical name JPanel
        JPanel logpanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        logpanel.add(new JLabel("Logical name:"));
        logpanel.add(cboLogicalName);
        getContentPane().add(logpanel);

        //1st JPanel
        JPanel panel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel1.add(AutoDisableCB);
        // AutoDisable defaults to on. open reads it once and then locks the box until close.
        AutoDisableCB.setSelected(true);
        panel1.add(openButton);
        panel1.add(closeButton);
        panel1.add(claimButton);
        panel1.add(powerNotifyCB);
        panel1.add(enableCheckBox);
        panel1.add(eventCheckBox);
        getContentPane().add(panel1);


        //2nd JPanel
        JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel2.add(DecodeDataCB);
        panel2.add(ParseDecodeDataCB);
        panel2.add(powerStatusButton);
        // These defaults only set the checkboxes. The control's DecodeData and ParseDecodeData
        // properties change only when the user clicks a box, through DecodeData() and
        // ParseDecodeData().
        DecodeDataCB.setSelected(true);
        ParseDecodeDataCB.setSelected(true);
        getContentPane().add(panel2);


        //3rd JPanel,
        JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel3.add(readTrack1CheckBox);
        panel3.add(new JLabel(" Data:"));
        panel3.add(track1TextField);
        getContentPane().add(panel3);

        //4rd JPanel
        JPanel panel4 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel4.add(readTrack2CheckBox);
        panel4.add(new JLabel(" Data:"));
        panel4.add(track2TextField);
        getContentPane().add(panel4);

        //5th JPanel
        JPanel panel5 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel5.add(readTrack3CheckBox);
        panel5.add(new JLabel(" Data:"));
        panel5.add(track3TextField);
        getContentPane().add(panel5);


        //7th JPanel
        JPanel panel7 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel7.add(readTrack4CheckBox);
        panel7.add(new JLabel(" Data:"));
        panel7.add(textOutputTextArea);
        panel7.add(new JScrollPane(textOutputTextArea));


        getContentPane().add(panel7);

        JPanel panel8 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel8.add(readEncryptedCheckBox);
        panel8.add(new JLabel("    Data:  "));
        panel8.add(tracksEncrypted);
        panel8.add(new JScrollPane(tracksEncrypted));

        getContentPane().add(panel8);

        // CheckHealth row; the same text field also shows the power state when Power Status is
        // pressed.
        JPanel panel99 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel99.add(CHButton);
        panel99.add(new JLabel("        CheckHealth Text:"));
        panel99.add(CHTextField);
        getContentPane().add(panel99);

        //9th JPanel
        JPanel panel10 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel10.add(new JLabel(" Card Data Source:"));
        panel10.add(cardDataSourceTextField);
        panel10.add(new JLabel(" State:"));
        panel10.add(StateTextField);
        getContentPane().add(panel10);


        //DirectIO Command  JPanel
        JPanel logDIO = new JPanel(new FlowLayout(FlowLayout.LEFT));
        logDIO.add(new JLabel(" DirectIOCmd:"));
        logDIO.add(DIOTextField);
        logDIO.add(DIOButton);
        getContentPane().add(logDIO);




        JPanel panel11 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel11.add(capTransmitSentinalCB);
        panel11.add(capWritableTracksCB);
        panel11.add(capDataEncryption);
        panel11.add(capISOCB);
        panel11.add(capJISICB);
        panel11.add(capJISIICB);
        getContentPane().add(panel11);


        JPanel panel12 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel12.add(capCompareFirmwareVerCB);
        panel12.add(capUpdateFirmwareCB);
        panel12.add(capStatisticsreportingCB);
        panel12.add(capUpdateStatisticsCB);
        getContentPane().add(panel12);

        JPanel panel13 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel13.add(capPowerreportingCB);
        getContentPane().add(panel13);

        //DeviceControlDesc:	DeviceControlVer:
        JPanel panelDCDESC = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panelDCDESC.add(new JLabel(" DeviceControlDesc:   "));
        panelDCDESC.add(DCDTextField);
        panelDCDESC.add(new JLabel(" DeviceControlVer:"));
        panelDCDESC.add(DCVTextField);
        getContentPane().add(panelDCDESC);

        //DeviceServiceDesc:	DeviceServiceVer:
        JPanel panelDSDESC = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panelDSDESC.add(new JLabel(" DeviceServiceDesc:  "));
        panelDSDESC.add(DSDTextField);
        panelDSDESC.add(new JLabel(" DeviceServiceVer:"));
        panelDSDESC.add(DSVTextField);
        getContentPane().add(panelDSDESC);

        //PhysicalDeviceDesc:	DeviceName
        JPanel panelPDDESC = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panelPDDESC.add(new JLabel(" PhysicalDeviceDesc:"));
        panelPDDESC.add(PDDTextField);
        panelPDDESC.add(new JLabel("           DeviceName:"));
        panelPDDESC.add(PDNTextField);
        getContentPane().add(panelPDDESC);

        //----------------------------------------------------------------------------------------
        // dynamic panel that "flips" between the extended data show and hide buttons
        m_dynamicPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        m_dynamicPanel.add(exDataButton);
        getContentPane().add(m_dynamicPanel);

        //-----------------------------------------------------------------------------------------
        // Extended Data
        m_exDataPanel = new JPanel(new GridLayout(6, 1));

        // Six one-row panels fill the six cells of the single-column grid, one per extended field.
        JPanel panel14 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel14.add(new JLabel("First Name:"));
        panel14.add(firstNameField);
        m_exDataPanel.add(panel14);

        JPanel panel15 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel15.add(new JLabel("Middle Initial:"));
        panel15.add(middleInitialField);
        m_exDataPanel.add(panel15);

        JPanel panel16 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel16.add(new JLabel("Last Name:"));
        panel16.add(lastNameField);
        m_exDataPanel.add(panel16);

        JPanel panel17 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel17.add(new JLabel("Service Code:"));
        panel17.add(serviceCodeField);
        m_exDataPanel.add(panel17);

        JPanel panel18 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel18.add(new JLabel("Track 1 Discretionary:"));
        panel18.add(track1DiscField);
        m_exDataPanel.add(panel18);

        JPanel panel19 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel19.add(new JLabel("Track 2 Discretionary:"));
        panel19.add(track2DiscField);
        m_exDataPanel.add(panel19);

        //--------------------------------------------------------------------------------------------------------------------------------------
        setResizable(false);
        // Closing the window goes through exit so the device is closed before the frame is
        // disposed.
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                exit();
            } // windowClosing
        });

        openButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                open();
            }
        });

        closeButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                close();
            } // actionPerformed
        });

        claimButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                claim();
            } // actionPerformed
        });
//----------------------

        enableCheckBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                deviceEnabled();
            } // actionPerformed
        });

        eventCheckBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                dataeventEnabled();
            } // actionPerformed
        });

        DecodeDataCB.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                DecodeData();
            } // actionPerformed
        });

        ParseDecodeDataCB.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                ParseDecodeData();
            } // actionPerformed
        });

        DIOButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                sendDirectIOCommand();
            } // actionPerformed
        });

        CHButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                CheckHealth();
            } // actionPerformed
        });


        exDataButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                exData();
            } // actionPerformed
        });
        hideExDataButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                hideExData();
            } // actionPerformed
        });
        powerNotifyCB.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setPowerNotify();
            } // actionPerformed
        });
        powerStatusButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getPowerStatus();
            } // actionPerformed
        });


        //Initial control states
        enableCheckBox.setEnabled(false);
        // Initial state: nothing past Open is usable, and every capability box is disabled because
        // it only displays device values.
        eventCheckBox.setEnabled(false);

        claimButton.setEnabled(false);
        closeButton.setEnabled(false);


        readTrack1CheckBox.setEnabled(false);
        readTrack2CheckBox.setEnabled(false);
        readTrack3CheckBox.setEnabled(false);
        readEncryptedCheckBox.setEnabled(false);
        readTrack4CheckBox.setEnabled(false);

        exDataButton.setEnabled(false);
        openButton.setEnabled(true);
        capTransmitSentinalCB.setEnabled(false);
        capWritableTracksCB.setEnabled(false);
        capDataEncryption.setEnabled(false);
        capISOCB.setEnabled(false);
        capJISICB.setEnabled(false);
        capJISIICB.setEnabled(false);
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
        powerStatusButton.setEnabled(false);
        powerNotifyCB.setEnabled(false);
        // pack must run before centerFrame, which centers using the packed size from getSize.
        pack();
        centerFrame();

        // Loads the registry and fills the combo box; the first name added becomes the default
        // selection used by open.
        InitializeLogicalNameList(); //Fill the combo box with the MSR logical names from the registry
        openButton.requestFocus();

    } //end Constructor

    /**
     * Maps the three JavaPOS power-state constants to text in the CheckHealth field; any other
     * value leaves the field's previous text unchanged. Reachable only after the device has been
     * enabled once, since deviceEnabled is what unlocks the button.
     */
    private void getPowerStatus() {
        try {
            int status = m_msr.getPowerState();
            if (status == JposConst.JPOS_PS_OFF_OFFLINE) {
                CHTextField.setText("OFF _OFFLINE ");
            }
            if (status == JposConst.JPOS_PS_ONLINE) {
                CHTextField.setText("ONLINE ");
            }
            if (status == JposConst.JPOS_PS_UNKNOWN) {
                CHTextField.setText("UNKNOWN");
            }
        } catch (JposException e) {
            handleJposException(e);
        }
    }

    /**
     * Sets PowerNotify from the checkbox. On failure it flips the box back, so it keeps matching
     * the control's real setting before showing the error.
     */
    private void setPowerNotify() {
        try {
            if (powerNotifyCB.isSelected()) {
                m_msr.setPowerNotify(JposConst.JPOS_PN_ENABLED);
            } else {
                m_msr.setPowerNotify(JposConst.JPOS_PN_DISABLED);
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

    //-----------------------------------------------------------------------------------
    private void handleJposException(JposException e) {
        // Modal dialog that blocks until dismissed; used both for real failures and, through
        // statusUpdateOccurred and errorOccurred, for connection notices.
        JOptionPane.showMessageDialog(this, "JposException with message = " + e.getMessage() + " and errorCode = " + e.getErrorCode(),
                "JposException occurred", JOptionPane.ERROR_MESSAGE);
    } // handleJposException

    /**
     * Centers the packed frame on the screen, e.g. a 1920x1080 screen with an 800x900 frame gives
     * (960-400, 540-450) = (560, 90).
     */
    private void centerFrame() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        //Center window with respect to screen
        setLocation((screenSize.width / 2) - (this.getSize().width / 2),
                (screenSize.height / 2) - (this.getSize().height / 2));
    }

    /**
     * Closes the device only if it is not already closed. dispose sits in finally, so the window
     * goes away even when close throws and the error dialog has been shown.
     */
    void exit() {
        try {
            if (m_msr.getState() != JposConst.JPOS_S_CLOSED) {
                m_msr.close();
            }

        } catch (JposException e) {
            handleJposException(e);

        } finally {
            dispose();
        }
    } //end exit

    /**
     * Opens the device named in the combo box, then reads its capabilities and descriptions, which
     * are only available once it is open. It then applies AutoDisable and locks the logical-name
     * and AutoDisable controls until close.
     */
    void open() {
        try {
            // The combo item is cast to String; if the registry gave no MSR names, the selection
            // is null and is passed straight to open.
            m_msr.open((String) cboLogicalName.getSelectedItem());
            openButton.setEnabled(false);
            claimButton.setEnabled(true);
            claimButton.requestFocus();
            cboLogicalName.setEnabled(false);
            closeButton.setEnabled(true);

            capTransmitSentinalCB.setSelected(m_msr.getCapTransmitSentinels());
            // These two boxes are set to fixed values instead of being queried: CapWritableTracks
            // always shows unchecked and CapDataEncryption always shows checked.
            capWritableTracksCB.setSelected(false);
            capDataEncryption.setSelected(true);
            capISOCB.setSelected(m_msr.getCapISO());
            capJISICB.setSelected(m_msr.getCapJISOne());
            capJISIICB.setSelected(m_msr.getCapJISTwo());
            capCompareFirmwareVerCB.setSelected(m_msr.getCapCompareFirmwareVersion());
            capUpdateFirmwareCB.setSelected(m_msr.getCapUpdateFirmware());
            capStatisticsreportingCB.setSelected(m_msr.getCapStatisticsReporting());
            capUpdateStatisticsCB.setSelected(m_msr.getCapUpdateStatistics());
            // CapPowerReporting is an int; only the standard level checks the box, and every other
            // level leaves it unchecked.
            if (m_msr.getCapPowerReporting() == JposConst.JPOS_PR_STANDARD) {
                capPowerreportingCB.setSelected(true);
            } else {
                capPowerreportingCB.setSelected(false);
            }
            DCDTextField.setText(m_msr.getDeviceControlDescription());
            DCVTextField.setText(Integer.toString(m_msr.getDeviceControlVersion()));
            DSDTextField.setText(m_msr.getDeviceServiceDescription());
            DSVTextField.setText(Integer.toString(m_msr.getDeviceServiceVersion()));
            PDDTextField.setText(m_msr.getPhysicalDeviceDescription());
            PDNTextField.setText(m_msr.getPhysicalDeviceName());

            readTrack1CheckBox.setEnabled(true);
            readTrack2CheckBox.setEnabled(true);
            readTrack3CheckBox.setEnabled(true);
            readTrack4CheckBox.setEnabled(true);
            readEncryptedCheckBox.setEnabled(true);

            boolean bDisable = AutoDisableCB.isSelected();
            // Case-sensitive match; because the test is > 0, the name only counts when "sc5000"
            // starts after the first character.
            if (((String) cboLogicalName.getSelectedItem()).indexOf("sc5000") > 0) {
                m_bSC5000 = true;
            }
            // AutoDisable is applied right after open, before claim, using the value captured from
            // the checkbox above.
            if (bDisable) {
                m_msr.setAutoDisable(true);
            } else {
                m_msr.setAutoDisable(false);
            }

            AutoDisableCB.setEnabled(false);
            StateTextField.setText(Common.GetStateText(m_msr.getState()));

        } catch (JposException e) {
            // On any failure the UI returns to its pre-open state, and a close is attempted in
            // case open succeeded before a later getter threw; errors from that close are
            // swallowed.
            handleJposException(e);
            openButton.setEnabled(true);
            claimButton.setEnabled(false);
            closeButton.setEnabled(false);
            cboLogicalName.setEnabled(true);
            //Try to close, in case we left it open.
            try {
                m_msr.close();
            } catch (Exception e1) {
            }
        }
    } //end open

    /**
     * Releases the claim if held, resets every widget to the pre-open state, and only then closes
     * the control. If release throws, nothing is reset; if the final close throws, the widgets
     * already show the closed state.
     */
    void close() {
        int waitTimeInMilliseconds = 0;
        try {
            if (m_msr.getClaimed()) {
                m_msr.release();
            }
            clearDataFields();

            enableCheckBox.setSelected(false);
            enableCheckBox.setEnabled(false);

            eventCheckBox.setSelected(false);
            eventCheckBox.setEnabled(false);

            claimButton.setEnabled(false);
            closeButton.setEnabled(false);

            readTrack1CheckBox.setEnabled(false);
            readTrack2CheckBox.setEnabled(false);
            readTrack3CheckBox.setEnabled(false);
            readTrack4CheckBox.setEnabled(false);
            readEncryptedCheckBox.setEnabled(false);

            readTrack1CheckBox.setSelected(false);
            readTrack2CheckBox.setSelected(false);
            readTrack3CheckBox.setSelected(false);
            readTrack4CheckBox.setSelected(false);
            readEncryptedCheckBox.setSelected(false);

            exDataButton.setEnabled(false);
            cboLogicalName.setEnabled(true);
            openButton.setEnabled(true);
            openButton.requestFocus();

            capTransmitSentinalCB.setSelected(false);
            capWritableTracksCB.setSelected(false);
            capDataEncryption.setSelected(false);
            capISOCB.setSelected(false);
            capJISICB.setSelected(false);
            capJISIICB.setSelected(false);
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
            AutoDisableCB.setEnabled(true);
            powerStatusButton.setEnabled(false);
            powerNotifyCB.setSelected(false);
            powerNotifyCB.setSelected(false);

            // Close comes after release so the device is no longer claimed when it is closed.
            m_msr.close();
            powerNotifyCB.setSelected(false);
            // State text is refreshed after close so it shows the control's closed state.
            StateTextField.setText(Common.GetStateText(m_msr.getState()));


        } catch (JposException e) {
            handleJposException(e);
        }
    } //end close

    /**
     * Claims with a 1000 ms timeout. On success it unlocks enable, data events, DirectIO,
     * CheckHealth and power notify, which all need a claimed device.
     */
    void claim() {
        try {
            m_msr.claim(1000);
            claimButton.setEnabled(false);
            enableCheckBox.setEnabled(true);
            enableCheckBox.requestFocus();
            eventCheckBox.setEnabled(true);
            DIOButton.setEnabled(true);
            CHButton.setEnabled(true);
            powerNotifyCB.setEnabled(true);
            StateTextField.setText(Common.GetStateText(m_msr.getState()));

        } catch (JposException e) {
            handleJposException(e);
        }
    } //end claim

    /**
     * Applies the Device Enabled checkbox. Enabling first pushes TracksToRead from the track
     * boxes, then enables the device; disabling only clears DeviceEnabled.
     */
    void deviceEnabled() {
        boolean selected = enableCheckBox.isSelected();
        // Runs on every click before the try; the branches below then leave the button on when
        // enabling and off when disabling.
        powerStatusButton.setEnabled(true);
        try {

            if (selected) {

                // Clearing before enabling makes sure the fields show only data from swipes taken
                // after this enable.
                clearDataFields();

                // track bits: 1 = track 1, 2 = track 2, 4 = track 3, 8 = track 4
                int iTracks = 0;
                // The first bit is assigned rather than OR-ed because iTracks is still zero here.
                // For example, tracks 1 and 3 checked give 1 | 4 = 5.
                if (readTrack1CheckBox.isSelected()) {
                    iTracks = 1;
                }
                if (readTrack2CheckBox.isSelected()) {
                    iTracks |= 2;
                }
                if (readTrack3CheckBox.isSelected()) {
                    iTracks |= 4;
                }
                if (readTrack4CheckBox.isSelected()) {
                    iTracks |= 8;
                }

                //Ensure we read at least one track
                if (0 == iTracks) {
                    // With no box checked, all four tracks are requested: 1|2|4|8 = 15.
                    iTracks = 1 | 2 | 4 | 8;
                }
                // TracksToRead is set before DeviceEnabled so the mask is in effect for the first
                // swipe.
                m_msr.setTracksToRead(iTracks);

                m_msr.setDeviceEnabled(true);
                // PowerNotify is locked while the device is enabled and unlocked again on disable
                // or on a failed enable.
                powerNotifyCB.setEnabled(false);
                powerStatusButton.setEnabled(true);

            } else {
                m_msr.setDeviceEnabled(false);
                powerNotifyCB.setEnabled(true);
                powerStatusButton.setEnabled(false);
            } //end if
            StateTextField.setText(Common.GetStateText(m_msr.getState()));

        } catch (JposException e) {
            // On failure the checkbox is flipped back so it matches the device, which did not
            // change state.
            if (enableCheckBox.isSelected()) {
                enableCheckBox.setSelected(false);
                powerNotifyCB.setEnabled(true);
            } else {
                enableCheckBox.setSelected(true);
            }
            handleJposException(e);
        }
    } //end deviceEnabled

    /**
     * Pushes the checkbox value to the control's DecodeData property; a failure leaves the box as
     * clicked and only shows the error.
     */
    void DecodeData() {
        try {
            if (DecodeDataCB.isSelected()) {
                m_msr.setDecodeData(true);
            } else {
                m_msr.setDecodeData(false);
            } //end if
        } catch (JposException e) {
            handleJposException(e);
        }
    } //end DecodeData

    /**
     * Pushes the checkbox value to ParseDecodeData; as with DecodeData, the box is not reverted on
     * failure.
     */
    void ParseDecodeData() {
        try {
            if (ParseDecodeDataCB.isSelected()) {
                m_msr.setParseDecodeData(true);
            } else {
                m_msr.setParseDecodeData(false);
            } //end if
        } catch (JposException e) {
            handleJposException(e);
        }
    } //end ParseDecodeData

    /**
     * Enables the device and data events itself before an internal health check, without updating
     * those two checkboxes. It shows the result text, then clearInput discards any input queued
     * during the check.
     */
    void CheckHealth() {
        try {
            m_msr.setDeviceEnabled(true);
            m_msr.setDataEventEnabled(true);
            m_msr.checkHealth(JposConst.JPOS_CH_INTERNAL);
            CHTextField.setText(m_msr.getCheckHealthText());
            m_msr.clearInput();
        } catch (JposException e) {
            handleJposException(e);
        }
    } //end CheckHealth

    /**
     * The Extended Data button follows the data-event box, so extended data can only be opened
     * while data events are on.
     */
    void dataeventEnabled() {
        try {

            boolean selected = eventCheckBox.isSelected();

            exDataButton.setEnabled(selected);

            m_msr.setDataEventEnabled(selected);

        } catch (JposException e) {
            handleJposException(e);
        }
    } //end dataeventEnabled

    /**
     * Reverse of exData: removes the dynamic panel, swaps hide for show, re-adds it and drops the
     * extended grid. pack then shrinks the window, and centerFrame centers it again.
     */
    public void hideExData() {

        m_bExtentedData = false;
        getContentPane().remove(m_dynamicPanel);

        m_dynamicPanel.remove(hideExDataButton);

        m_dynamicPanel.add(exDataButton);

        getContentPane().add(m_dynamicPanel);
        getContentPane().remove(m_exDataPanel);
        pack();
        centerFrame();

    }

    /**
     * Refuses to show extended data unless the enable box is checked. It builds a JposException
     * only to reuse the common error dialog, then returns.
     */
    public void exData() {

        // only if enabled
        try {
            if (enableCheckBox.isSelected() != true) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "MSR Device is not enabled.");
            }   //end if
        } catch (JposException e) {
            handleJposException(e);
            return;
        }   //end try - catch

        m_bExtentedData = true;
        // The extended grid is added before the dynamic panel is re-added, so the grid appears
        // above the show/hide button.
        getContentPane().add(m_exDataPanel);
        getContentPane().remove(m_dynamicPanel);

        m_dynamicPanel.remove(exDataButton);
        m_dynamicPanel.add(hideExDataButton);
        getContentPane().add(m_dynamicPanel);

        pack();
        centerFrame();
        // Populates the fields right away from whatever the control holds from the last read, so
        // the panel is not blank until the next swipe.
        populateExtendedData();
    } //end exData

    /**
     * Copies the parsed name and service-code properties into the extended fields. Discretionary
     * data is read only for tracks 1 and 2, and only when their bits are set in TracksToRead.
     */
    private void populateExtendedData() {
        try {
            byte[] cBuf = null;

            // Each value goes through FormatBinaryData so non-printable bytes are replaced before
            // display.
            firstNameField.setText(FormatBinaryData(m_msr.getFirstName()));
            middleInitialField.setText(FormatBinaryData(m_msr.getMiddleInitial()));
            lastNameField.setText(FormatBinaryData(m_msr.getSurname()));
            serviceCodeField.setText(FormatBinaryData(m_msr.getServiceCode()));

            // Bit 1 of the mask means track 1; a null buffer leaves the previous field text in
            // place.
            if (1 == (1 & m_msr.getTracksToRead())) {
                cBuf = m_msr.getTrack1DiscretionaryData();
                if (null != cBuf) {
                    track1DiscField.setText(FormatBinaryData(new String(cBuf)));
                }
            }
            if (2 == (2 & m_msr.getTracksToRead())) {

                cBuf = m_msr.getTrack2DiscretionaryData();
                if (null != cBuf) {
                    track2DiscField.setText(FormatBinaryData(new String(cBuf)));
                }
            }

            // Re-syncs the enable box with the control, since AutoDisable may have turned the
            // device off after the last event.
            enableCheckBox.setSelected(m_msr.getDeviceEnabled());

        } catch (JposException e) {
            handleJposException(e);
        }
    }   //end populateExtendedData()


    //----------------------------------------------------------------------------------
    /**
     * Clears datafields.
     */
    private void clearDataFields() {
        // Called on enable and on close; it clears card data only, and leaves capability and
        // description fields to close.
        track1TextField.setText("");
        track2TextField.setText("");
        track3TextField.setText("");
        textOutputTextArea.setText("");
        tracksEncrypted.setText("");
        cardDataSourceTextField.setText("");
        firstNameField.setText("");
        middleInitialField.setText("");
        lastNameField.setText("");
        serviceCodeField.setText("");
        track1DiscField.setText("");
        track2DiscField.setText("");
    } //end clearDataFields

    /**
     * Handles a swipe. It reads each track whose bit is set in TracksToRead, appends track 4 and
     * encrypted data, and shows the device-name suffix. It then re-syncs the enable and data-event
     * boxes and refreshes extended data if shown.
     */
    public void dataOccurred(DataEvent e) {
        System.out.println("dataOccurred");
        int[] pData = {1};
        byte[] cBuf = null;

        //Check that the device that fired the event is our MSR jpos.
        if (false == (e.getSource() instanceof MSR)) {
            // Events from any other source are logged to the console and ignored.
            System.out.println("Unknown event source.");
            return;
        }

        try {
            m_msr.getAccountNumber();

            //Check what track data is available
            if (1 == (1 & m_msr.getTracksToRead())) {
                // Each track is tested by its own bit; e.g. with mask 5, 1&5 = 1 reads track 1 and
                // 2&5 = 0 skips track 2.
                cBuf = m_msr.getTrack1Data();
                if (null != cBuf) {
                    //Put data in textfield
                    track1TextField.setText(FormatBinaryData(new String(cBuf)));
                }
            }
            if (2 == (2 & m_msr.getTracksToRead())) {

                cBuf = m_msr.getTrack2Data();
                if (null != cBuf) {
                    //Put data in textfield
                    track2TextField.setText(FormatBinaryData(new String(cBuf)));
                }
            }
            //Track 3 is not read on SC5000 devices.
            if (m_bSC5000 != true) {
                // Track 3 is read only when m_bSC5000 is false, because of the check just above.
                if (4 == (4 & m_msr.getTracksToRead())) {
                    cBuf = m_msr.getTrack3Data();
                    if (null != cBuf) {
                        //Put data in textfield
                        track3TextField.setText(FormatBinaryData(new String(cBuf)));
                    }
                }
            }

            // Track 4 is split into 60-character pieces; the loop keeps going while more than 60
            // characters remain past the current end.
            if (8 == (8 & m_msr.getTracksToRead())) {

                cBuf = m_msr.getTrack4Data();
                if (null != cBuf) {
                    //Put data in textfield, in lines of about 60 characters
                    String temp = FormatBinaryData(new String(cBuf));
                    int start = 0;
                    int end = 60;

                    if (temp != null) {
                        // Worked case: length 150 gives 150-60 = 90 > 60, so chars 0-60 go out and
                        // end becomes 120; 150-120 = 30 stops the loop, and the final line takes
                        // chars 60-150 (90 chars). A last line can therefore be up to 120
                        // characters long.
                        while (temp.length() - end > 60) {
                            textOutputTextArea.setText(textOutputTextArea.getText() + "RFID TAGS = :" + temp.subSequence(start, end) + ": " + "\n");
                            start = end;
                            end = end + 60;
                        }

                        textOutputTextArea.setText(textOutputTextArea.getText() + "RFID TAGS = :" + temp.subSequence(start, temp.length()) + ": " + "\n");
                    }
                }
            }

            // Both encrypted tracks are always reported while the box is checked, with the literal
            // text "null" when a track has no encrypted data.
            if (readEncryptedCheckBox.isSelected()) {

                if ((m_msr.getTrack1EncryptedData() != null) && (readEncryptedCheckBox.isSelected() == true)) {
                    tracksEncrypted.setText(tracksEncrypted.getText() + "\nTRACK1 Encrypted Data: " + new String(m_msr.getTrack1EncryptedData()) + "\n ");

                } else {
                    tracksEncrypted.setText(tracksEncrypted.getText() + "\nTRACK1 Encrypted Data: " + "null" + "\n ");
                }
                if ((m_msr.getTrack2EncryptedData() != null) && (readEncryptedCheckBox.isSelected() == true)) {
                    tracksEncrypted.setText(tracksEncrypted.getText() + "\nTRACK2 Encrypted Data: " + new String(m_msr.getTrack2EncryptedData()) + "\n ");
                } else {
                    tracksEncrypted.setText(tracksEncrypted.getText() + "\nTRACK2 Encrypted Data: " + "null" + "\n ");
                }

                // The key id is appended only when the device returns authentication data.
                byte[] authData = m_msr.getCardAuthenticationData();
                // The key id line is added only when authentication data is present; otherwise
                // nothing is appended.
                if (authData != null) {
                    tracksEncrypted.setText(tracksEncrypted.getText() + "\nKEY ID: " + new String(authData));
                }


            }   //end if - readEncrypted selected

            cBuf = null;

            String sDevice;
            // The first seven characters of the physical device name are dropped, e.g. a name
            // "ABCDEFGreader" would show as "reader".
            String desc = new String(m_msr.getPhysicalDeviceName());

            if (desc != null) {
                sDevice = new String(desc.substring(7));
                cardDataSourceTextField.setText(sDevice);
            } else {
                cardDataSourceTextField.setText("UNKNOWN");
            }
            //setup devices action buttons
            if (m_msr.getDeviceEnabled() == true) //Check for enable
            {
                // The boxes are re-synced from the control because AutoDisable can clear
                // DeviceEnabled after the data event is delivered.
                enableCheckBox.setSelected(true);
            } else {
                enableCheckBox.setSelected(false);
            }
            if (m_msr.getDataEventEnabled() == true) //check for dataevent enabled
            {
                eventCheckBox.setSelected(true);
            } else {
                eventCheckBox.setSelected(false);
            }
            // Extended fields are refreshed only while the extended panel is visible.
            if (m_bExtentedData) {
                populateExtendedData();
            }
        } catch (JposException e1) {
            handleJposException(e1);
        }

    } //end dataOccurred

    /**
     * Offline errors only show a dialog and re-sync the checkboxes, then return. Any other error
     * re-reads all selected tracks the same way dataOccurred does, except that track 3 is read
     * here even on SC5000 devices.
     */
    public void errorOccurred(ErrorEvent e) {
        System.out.println("Unknown event source.");

        //Check that the device that fired the error is our MSR jpos.
        if (false == (e.getSource() instanceof MSR)) {
            System.out.println("Unknown event source.");
            return;
        }

        try {
            // An offline error is shown through the common dialog by wrapping its code in a new
            // JposException.
            if (JposConst.JPOS_E_OFFLINE == e.getErrorCode()) {
                handleJposException(new JposException(JposConst.JPOS_E_OFFLINE));

                //setup devices action buttons
                if (m_msr.getDeviceEnabled()) {
                    enableCheckBox.setSelected(true);
                } else {
                    enableCheckBox.setSelected(false);
                }
                if (m_msr.getDataEventEnabled()) {
                    eventCheckBox.setSelected(true);
                } else {
                    eventCheckBox.setSelected(false);
                }
                System.out.println(" After Errror Occured");
                return;
            }
            //If the error occurred while input data was being delivered, continue listening for input
            if (JposConst.JPOS_EL_INPUT_DATA == e.getErrorLocus()) {
                // For errors during input delivery, the response asks the service to keep
                // delivering input instead of clearing it.
                e.setErrorResponse(JposConst.JPOS_ER_CONTINUEINPUT);
            }

            byte[] cBuf = null;

            m_msr.getAccountNumber();

            //Check what track data is available
            if (1 == (1 & m_msr.getTracksToRead())) {
                // From here on the track, encrypted and device-name handling mirrors dataOccurred.
                cBuf = m_msr.getTrack1Data();
                if (null != cBuf) {
                    //Put data in textfield
                    track1TextField.setText(FormatBinaryData(new String(cBuf)));
                }
            }
            if (2 == (2 & m_msr.getTracksToRead())) {

                cBuf = m_msr.getTrack2Data();
                if (null != cBuf) {
                    //Put data in textfield
                    track2TextField.setText(FormatBinaryData(new String(cBuf)));
                }
            }
            // No SC5000 check here, so track 3 is read whenever bit 4 is set.
            if (4 == (4 & m_msr.getTracksToRead())) {
                cBuf = m_msr.getTrack3Data();
                if (null != cBuf) {
                    //Put data in textfield
                    track3TextField.setText(FormatBinaryData(new String(cBuf)));
                }
            }

            if (8 == (8 & m_msr.getTracksToRead())) {
                cBuf = m_msr.getTrack4Data();
                if (null != cBuf) {
                    //Put data in textfield, in lines of about 60 characters
                    String temp = FormatBinaryData(new String(cBuf));
                    int start = 0;
                    int end = 60;

                    if (temp != null) {
                        // Same 60-character chunking as in dataOccurred; a final line may run up
                        // to 120 characters.
                        while (temp.length() - end > 60) {
                            textOutputTextArea.setText(textOutputTextArea.getText() + "RFID TAGS = :" + temp.subSequence(start, end) + ": " + "\n");
                            start = end;
                            end = end + 60;
                        }

                        textOutputTextArea.setText(textOutputTextArea.getText() + "RFID TAGS = :" + temp.subSequence(start, temp.length()) + ": " + "\n");
                    }
                }
            }

            // Same encrypted-data reporting as dataOccurred, minus the redundant re-check of the
            // checkbox.
            if (readEncryptedCheckBox.isSelected()) {

                if (m_msr.getTrack1EncryptedData() != null) {
                    tracksEncrypted.setText(tracksEncrypted.getText() + "\nTRACK1 Encrypted Data: " + new String(m_msr.getTrack1EncryptedData()) + "\n ");

                } else {
                    tracksEncrypted.setText(tracksEncrypted.getText() + "\nTRACK1 Encrypted Data: " + "null" + "\n ");
                }
                if (m_msr.getTrack2EncryptedData() != null) {
                    tracksEncrypted.setText(tracksEncrypted.getText() + "\nTRACK2 Encrypted Data: " + new String(m_msr.getTrack2EncryptedData()) + "\n ");
                } else {
                    tracksEncrypted.setText(tracksEncrypted.getText() + "\nTRACK2 Encrypted Data: " + "null" + "\n ");
                }

                byte[] authData = m_msr.getCardAuthenticationData();
                if (authData != null) {
                    tracksEncrypted.setText(tracksEncrypted.getText() + "\nKEY ID: " + new String(authData));
                }


            }   //end if - readEncrypted selected


            cBuf = null;

            String sDevice;
            String desc = new String(m_msr.getPhysicalDeviceName());

            if (desc != null) {
                // Same seven-character trim of the physical device name as in dataOccurred.
                sDevice = new String(desc.substring(7));
                cardDataSourceTextField.setText(sDevice);
            } else {
                cardDataSourceTextField.setText("UNKNOWN");
            }
            //setup devices action buttons
            if (m_msr.getDeviceEnabled() == true) //Check for enable
            {
                enableCheckBox.setSelected(true);
            } else {
                enableCheckBox.setSelected(false);
            }
            if (m_msr.getDataEventEnabled() == true) //check for dataevent enabled
            {
                eventCheckBox.setSelected(true);
            } else {
                eventCheckBox.setSelected(false);
            }
            // Refreshes the extended panel after an error as well, but only while it is shown.
            if (m_bExtentedData) {
                populateExtendedData();
            }
        } catch (JposException e1) {
            handleJposException(e1);
        }
    } //end errorOccurred

    /**
     * Loads the JavaPOS entry registry and adds every non-empty logical name containing "MSR"
     * (case-sensitive) to the combo box, in registry enumeration order.
     */
    private void InitializeLogicalNameList() {
        String data = "";
        String logname = "";
        JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
        // The registry is loaded explicitly before getEntries so the enumeration reflects the
        // configured entries.
        registry.load();
        Enumeration en = registry.getEntries();
        while (en.hasMoreElements()) {
            JposEntry entry = (JposEntry) en.nextElement();
            logname = (String) entry.getPropertyValue("logicalName");
            // Entries whose name lacks "MSR" are skipped before any further property is read.
            if (logname.indexOf("MSR") < 0) {
                continue;
            }

            data = (String) entry.getPropertyValue("serviceType");
            if ((logname != null) && (logname.compareTo("") != 0)) {
                cboLogicalName.addItem(logname);
            }
        }
    } //end InitializeLogicalNameList

    /**
     * Builds a display string one character at a time. Each char is cast to byte, which keeps only
     * its low eight bits, and Ascii.ReplaceNonPrintableChar supplies the string appended for that
     * byte.
     */
    private String FormatBinaryData(String inputData)
    {

        StringBuffer tempBuffer = new StringBuffer();
        char inputChar;
        String returnData;

        // An empty input skips the loop and returns an empty string.
        for (int index = 0; index < inputData.length(); index++) {
            inputChar = inputData.charAt(index);

            returnData = Ascii.ReplaceNonPrintableChar((byte) inputChar);
            tempBuffer.append(returnData);
        }

        return tempBuffer.toString();
    }

    /**
     * Shows the payload of a DirectIO event from the service in the DirectIO field, replacing any
     * command text typed there.
     */
    public void directIOOccurred(DirectIOEvent e) {
        int[] pData = {1};
        byte[] pBytes = {28};
        String DELIMIT_STRING = new String(pBytes);
        String cPacket = null;
        byte sDELIMIT = 28;

        int m_nPacketTimeout = 20000;
        int m_nCurrentState = 0;
        int m_rBytesToRead = 0;
        // Events from any other source are logged and ignored.
        if (!(e.getSource() instanceof MSR)) {
            System.out.println("Unknown event source.");
            return;
        }
        System.out.println("Received DirectIOEvent from Service Object.");

        try {
            byte[] cBuf = null;
            // A null payload leaves the field untouched. A payload that is not a byte[] fails the
            // cast with ClassCastException, which the catch below prints.
            if (null != e.getObject()) {
                cBuf = (byte[]) e.getObject();
                cPacket = Ascii.FormatBinaryData(cBuf);
                DIOTextField.setText("");
                DIOTextField.setText("Packet received: " + cPacket);
            }



        }
        catch (Exception pe) {
            // setCursor(null) gives the frame its parent's cursor before the stack trace is
            // printed.
            setCursor(null);
            pe.printStackTrace();
        }
    }

    /**
     * Sends the DirectIO field text to the device. Empty text does nothing; otherwise the text
     * goes through Ascii.UnBracket, and the result is sent as the object of DirectIO command 100
     * with data {1}.
     */
    void sendDirectIOCommand() {
        try {
            int[] pData = {1};
            byte[] pBytes = {28};

            String DELIMIT_STRING = new String(pBytes);
            byte sDELIMIT = 28;
            byte[] cBuf = null;

            String strText = DIOTextField.getText();
            if (strText.length() <= 0) {
                return;
            }

            // Only the unbracketed string is passed to directIO; the ISO-8859-1 byte array built
            // from it is not sent.
            String strLastResponse = Ascii.UnBracket(strText);
            cBuf = strLastResponse.getBytes("ISO-8859-1");
            m_msr.directIO(100, pData, strLastResponse);
        } catch (JposException e) {
            // JPOS failures show the dialog; any other exception, such as an encoding failure, is
            // only printed.
            handleJposException(e);

        } catch (Exception pe) {
            pe.printStackTrace();
        }
    } //end sendDirectIOCommand

    /**
     * StatusUpdateEvent callback, reports power online and off/offline changes.
     * @param e
     */
    public void statusUpdateOccurred(StatusUpdateEvent e)
    {
        // The status code is passed as the exception's error code, so the common dialog shows it
        // next to the link message; all other status values are ignored.
        if (e.getStatus() == JposConst.JPOS_SUE_POWER_OFF_OFFLINE) {
            handleJposException(new JposException(JposConst.JPOS_SUE_POWER_OFF_OFFLINE, "Link Disconnected"));
        }
        if (e.getStatus() == JposConst.JPOS_SUE_POWER_ONLINE) {
            handleJposException(new JposException(JposConst.JPOS_SUE_POWER_ONLINE, "Link Connected"));
        }



    }
} //end MSRFrame
