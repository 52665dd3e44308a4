/*
 * Swing window that drives a JavaPOS MICR check reader by hand. It lists MICR logical names from
 * the JavaPOS registry, then steps the device through open, claim, enable, read and close,
 * enabling each control only after the step before it has succeeded. The button handlers report
 * JposExceptions in an error dialog instead of propagating them. Reading a check starts insertion
 * and enables data events; the frame is its own data listener, so dataOccurred fills in the
 * decoded fields later, not readCheck. An optional extended panel, tracked by m_bExtentedData, is
 * swapped into and out of the window and shows further check properties, each passed through
 * FormatBinaryData before display.
 */
package com.solralio.javapos.test;

import com.solralio.javapos.admin.PropertiesAdmin;
import com.solralio.util.Ascii;

import java.awt.BorderLayout;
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
import javax.swing.JTextField;

import jpos.JposConst;
import jpos.JposException;
import jpos.MICR;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.loader.JposServiceLoader;

/**
 * The MICR test Frame.
 */
class MICRFrame extends JFrame implements DataListener, ErrorListener {

    private MICR m_micr = new MICR(); // The MICR device for this object.
    private JPanel m_dynamicPanel = null;
    private JPanel m_exDataPanel = null;
    /**
     * True while the extended data panel is shown. clearDataFields and dataOccurred only touch the
     * extended fields when it is set, and exData and hideExData keep it in step with the layout.
     */
    private boolean m_bExtentedData = false;

    /**
     * Filled from the JavaPOS registry by InitializeLogicalNameList; its selected item is the
     * logical name passed to open.
     */
    private JComboBox cboLogicalName = new JComboBox();
    private JTextField transitNumberField = new JTextField(15);
    private JTextField bankNumberField = new JTextField(15);
    private JTextField accountNumberField = new JTextField(20);

    private JTextField serialNumberField = new JTextField(20);
    private JTextField checkTypeField = new JTextField(5);
    private JTextField countryCodeField = new JTextField(5);
    private JTextField epcField = new JTextField(5);
    private JTextField rawDataField = new JTextField(40);

    private JButton openButton = new JButton("Open");
    private JButton closeButton = new JButton("Close");
    private JButton claimButton = new JButton("Claim");
    private JCheckBox enableCheckBox = new JCheckBox("Device Enabled");
    private JButton configMICR = new JButton("Config MICR");
    private JButton readCheckButton = new JButton("Read Check");
    private JButton exDataButton = new JButton("Extended Data");
    private JButton hideExDataButton = new JButton("Hide Extended");

    public MICRFrame() {
        super("SolraLio MICR Test Application");

        // The frame registers as data and error listener on the control before any open, so events
        // from the service reach dataOccurred and errorOccurred.
        m_micr.addDataListener(this);
        m_micr.addErrorListener(this);

        getContentPane().setLayout(new BoxLayout(getContentPane(),
                BoxLayout.Y_AXIS));

        //This row consists of the "Logical name" label.
        JPanel row1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row1.add(new JLabel("Logical name:"));
        getContentPane().add(row1);

        //This row includes the combo box for the logical name
        //and a button to configure the MICR Device.
        JPanel row2 = new JPanel(new BorderLayout());
        row2.add(cboLogicalName, BorderLayout.WEST);
        // A wide placeholder item is present when pack runs, so the combo box is sized to fit it;
        // it is removed again before the real names are loaded.
        cboLogicalName.addItem("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        row2.add(configMICR, BorderLayout.EAST);
        getContentPane().add(row2);

        //This row includes the Open, Close, Claim, and Enable controls.
        JPanel row3 = new JPanel(new FlowLayout(FlowLayout.CENTER));
        row3.add(openButton);
        row3.add(closeButton);
        row3.add(claimButton);
        row3.add(enableCheckBox);
        getContentPane().add(row3);

        //This row for the Transit Number.
        JPanel row4 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row4.add(new JLabel("Check Transit # :"));
        row4.add(transitNumberField);
        getContentPane().add(row4);

        //This row for the Bank Number.
        JPanel row5 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row5.add(new JLabel("Check ABA          :"));
        row5.add(bankNumberField);
        getContentPane().add(row5);

        //This row for the Account Number.
        JPanel row6 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row6.add(new JLabel("Check Account  :"));
        row6.add(accountNumberField);
        getContentPane().add(row6);

        //Set up the extended data panel.
        m_exDataPanel = new JPanel(new GridLayout(5, 1));
        JPanel serialRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        serialRow.add(new JLabel("Check Sequence #:"));
        serialRow.add(serialNumberField);
        m_exDataPanel.add(serialRow);

        JPanel typeRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        typeRow.add(new JLabel("Check Type     :"));
        typeRow.add(checkTypeField);
        m_exDataPanel.add(typeRow);

        JPanel ccRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        ccRow.add(new JLabel("Country Code   :"));
        ccRow.add(countryCodeField);
        m_exDataPanel.add(ccRow);

        JPanel epcRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        epcRow.add(new JLabel("EPC           :"));
        epcRow.add(epcField);
        m_exDataPanel.add(epcRow);

        JPanel rawDataRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        rawDataRow.add(new JLabel("Check Raw Data  :"));
        rawDataRow.add(rawDataField);
        m_exDataPanel.add(rawDataRow);

        //This row for the "Read Check" button and the "Extended Data" button.
        m_dynamicPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        m_dynamicPanel.add(readCheckButton);
        m_dynamicPanel.add(exDataButton);
        getContentPane().add(m_dynamicPanel);

        setResizable(false);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent ev) {
                            exit();
                        }
        });

        openButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                            open();
                        }
        });

        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                            close();
                        }
        });

        claimButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                            claim();
                        }
        });

        enableCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                            deviceEnabled();
                        }
        });

        configMICR.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                            deviceConfig();
                        }
        });

        readCheckButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                            readCheck();
                        }
        });

        exDataButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                            exData();
                        }
        });

        hideExDataButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                            hideExData();
                        }
        });

        //Disable all controls except "Open"
        enableCheckBox.setEnabled(false);
        claimButton.setEnabled(false);
        closeButton.setEnabled(false);
        configMICR.setEnabled(false);
        readCheckButton.setEnabled(false);
        exDataButton.setEnabled(false);
        hideExDataButton.setEnabled(false);
        openButton.setEnabled(true);

        pack();
        centerFrame();

        // Removes the placeholder after pack so that only names from the registry remain in the
        // list.
        cboLogicalName.removeAllItems();
        InitializeLogicalNameList();
        openButton.requestFocus();

    }

    /**
     * Shows the exception message and the JavaPOS error code in a modal error dialog; the button
     * handlers route their JposExceptions here.
     */
    private void handleJposException(JposException je) {
        JOptionPane.showMessageDialog(this,
                "JposException with message = " + je.getMessage()
                + " and errorCode = " + je.getErrorCode(),
                "JposException occurred", JOptionPane.ERROR_MESSAGE);
    }

    private void centerFrame() {
        // Places the frame's centre on the screen's centre, so a 400 by 300 frame on a 1920 by
        // 1080 screen goes to (760, 390). It uses the current size, so callers run it after pack.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation(screenSize.width / 2 - getSize().width / 2,
                screenSize.height / 2 - getSize().height / 2);
    }

    void exit() {

        try {
            // Closing is skipped when the device was never opened or is already closed; dispose
            // runs in finally, so the window goes away even when close fails.
            if (m_micr.getState() != JposConst.JPOS_S_CLOSED) {
                m_micr.close();
            }
        } catch (JposException je) {
            handleJposException(je);
        } finally {
            this.dispose();
        }

    }

    void open() {

        try {
            // Opens the device under the selected logical name; the controls only change if this
            // call succeeds.
            m_micr.open((String) cboLogicalName.getSelectedItem());

            //Disable the "Open" button and the logical names combo.
            //Enable the "Claim" and the "Close" buttons.
            openButton.setEnabled(false);
            cboLogicalName.setEnabled(false);
            claimButton.setEnabled(true);
            claimButton.requestFocus();
            closeButton.setEnabled(true);

        } catch (JposException je) {
            handleJposException(je);
            try {
                // After a failed open the device is closed as a precaution, and any error from
                // that close is ignored, so only the open failure is reported.
                m_micr.close();
            } catch (Exception e) {
            }
        }

    }

    void close() {

        try {

            //Clear the data fields and release the check reader
            clearDataFields();
            // Release is only attempted while the device is claimed, so Close also works after an
            // Open without a Claim.
            if (m_micr.getClaimed())
                m_micr.release();

            //Ensure the "Enable" check box is no longer checked.
            enableCheckBox.setSelected(false);

            //Disable all the buttons and combo except for "Open"
            enableCheckBox.setEnabled(false);
            claimButton.setEnabled(false);
            closeButton.setEnabled(false);
            configMICR.setEnabled(false);
            readCheckButton.setEnabled(false);
            exDataButton.setEnabled(false);
            hideExDataButton.setEnabled(false);
            cboLogicalName.setEnabled(true);

            openButton.setEnabled(true);
            openButton.requestFocus();

            // The device is closed last, after the controls are back in their initial state, so
            // the frame is ready for a new Open even if this close throws.
            m_micr.close();

        } catch (JposException je) {
            handleJposException(je);
        }

    }

    void claim() {
        // Waits up to 1000 ms for exclusive access; on failure Claim stays enabled so it can be
        // tried again.
        try {

            //Claim the check reader with a 1-second timeout
            m_micr.claim(1000);

            //Disable the "Claim" button
            //Enable the "Enable Device" checkbox.
            claimButton.setEnabled(false);
            enableCheckBox.setEnabled(true);
            enableCheckBox.requestFocus();

        } catch (JposException je) {
            handleJposException(je);
        }
    }

    void deviceEnabled() {

        // Only the controls follow the checkbox; the device's own DeviceEnabled property is set by
        // readCheck, not here.
        boolean bEnableDevice = enableCheckBox.isSelected();

        //Enable/disable controls
        configMICR.setEnabled(bEnableDevice);
        readCheckButton.setEnabled(bEnableDevice);
        readCheckButton.requestFocus();
        exDataButton.setEnabled(bEnableDevice);
        // Hide Extended is enabled here even though it only appears in the window after exData
        // adds it.
        hideExDataButton.setEnabled(bEnableDevice);

    }

    void deviceConfig() {

        try {
            // The guard checks the checkbox, not the device; the locally thrown code 106 is shown
            // through the shared dialog.
            if (!enableCheckBox.isSelected()) {
                throw new JposException(106,
                        "MICR Device is not enabled.");
            }

            //Clear the data fields
            clearDataFields();

            // Sends direct I/O command 101 with no data or object arguments; its effect is defined
            // by the service behind the logical name.
            m_micr.directIO(101, null, null);

        } catch (JposException je) {
            handleJposException(je);
        }

    }

    void readCheck() {
        try {
            if (!enableCheckBox.isSelected()) {
                throw new JposException(106,
                        "MICR Device is not enabled.");
            }

            //Clear the data fields
            clearDataFields();

            // beginInsertion waits with no timeout for a check. Data events and the device are
            // enabled only after it returns, and the fields are then filled by dataOccurred.
            m_micr.beginInsertion(JposConst.JPOS_FOREVER);
            m_micr.setDataEventEnabled(true);
            m_micr.setDeviceEnabled(true);

        } catch (JposException je) {
            handleJposException(je);
        }
    }

    public void hideExData() {

        m_bExtentedData = false;

        //Switch the panels
        getContentPane().remove(m_dynamicPanel);
        m_dynamicPanel.remove(hideExDataButton);
        m_dynamicPanel.add(exDataButton);
        getContentPane().add(m_dynamicPanel);

        // Removing the extended panel and packing shrinks the window again, and centerFrame
        // recentres it at its new size.
        getContentPane().remove(m_exDataPanel);

        pack();
        centerFrame();

    }

    public void exData() {

        //Check if the device is enabled
        try {
            // The extended panel is only shown for an enabled device, because it is filled from
            // device properties right away.
            if (!enableCheckBox.isSelected()) {
                throw new JposException(106,
                        "MICR Device is not enabled.");
            }

        } catch (JposException je) {
            handleJposException(je);
            return;
        }

        m_bExtentedData = true;

        //Switch the panels
        getContentPane().add(m_exDataPanel);
        getContentPane().remove(m_dynamicPanel);
        m_dynamicPanel.remove(exDataButton);
        m_dynamicPanel.add(hideExDataButton);
        getContentPane().add(m_dynamicPanel);
        pack();
        centerFrame();
        // Fills the new panel at once with the properties of the last read; dataOccurred refreshes
        // it after each later read.
        populateExtendedData();

    }

    private void populateExtendedData() {

        try {

            String siData = null;
            String sData = null;

            // Check type and country code are integers, so they are turned into decimal strings
            // first. A JposException stops at the first failing property and leaves the fields
            // after it unchanged.
            serialNumberField
                    .setText(FormatBinaryData(m_micr.getSerialNumber()));

            checkTypeField.setText(FormatBinaryData(Integer.toString(m_micr
                    .getCheckType())));

            countryCodeField.setText(FormatBinaryData(Integer.toString(m_micr
                    .getCountryCode())));

            epcField.setText(FormatBinaryData(m_micr.getEPC()));

            rawDataField.setText(FormatBinaryData(m_micr.getRawData()));

        } catch (JposException e) {
            handleJposException(e);
        }

    }

    private void clearDataFields() {
        transitNumberField.setText("");
        accountNumberField.setText("");
        bankNumberField.setText("");

        // Extended fields are only cleared while their panel is shown.
        if (m_bExtentedData) {
            serialNumberField.setText("");
            checkTypeField.setText("");
            countryCodeField.setText("");
            epcField.setText("");
            rawDataField.setText("");
        }
    }

    //This is the MICR DataListener. When invoked, we display the check data.
    public void dataOccurred(DataEvent event) {

        // Events from any other source are logged and ignored.
        if (!(event.getSource() instanceof MICR)) {
            System.out.println("Unknown event source.");
            return;
        }

        try {

            // The insertion is ended, and a removal is started and ended with no timeout, before
            // the check fields are read.
            m_micr.endInsertion();
            m_micr.beginRemoval(JposConst.JPOS_FOREVER);
            m_micr.endRemoval();

            transitNumberField.setText(FormatBinaryData(m_micr
                    .getTransitNumber()));

            accountNumberField.setText(FormatBinaryData(m_micr
                    .getAccountNumber()));

            bankNumberField.setText(FormatBinaryData(m_micr.getBankNumber()));

            // Extended fields are refreshed only while their panel is shown.
            if (m_bExtentedData) {
                populateExtendedData();
            }

        } catch (JposException je) {
            handleJposException(je);
        }
    }

    // ErrorListener called by the proxy.
    public void errorOccurred(ErrorEvent event) {
        if (!(event.getSource() instanceof MICR)) {
            System.out.println("Unknown event source.");
            return;
        }

        System.out.println("Error received from Service Object.");

        try {
            // Only error locus 3 is handled: the response is set to 13 and data events are enabled
            // again so later check data can still be delivered; any other locus gets no response
            // from this listener.
            switch (event.getErrorLocus()) {
            case 3:
                event
                        .setErrorResponse(13);
                m_micr.setDataEventEnabled(true);
            }
        } catch (JposException je) {
            handleJposException(je);
        }
    }

    private void InitializeLogicalNameList() {
        String logicalName = "";
        String deviceCategory = "";
        JposEntry entry;
        Enumeration entries;
        // Reloads the JavaPOS entry registry and keeps each entry whose logicalName and
        // serviceType are non-empty and whose serviceType equals PropertiesAdmin.MICRSERVICE,
        // ignoring case. Names are added in registry order, and if none match the combo stays
        // empty.
        JposEntryRegistry myEntryRegistry = JposServiceLoader.getManager()
                .getEntryRegistry();
        myEntryRegistry.load();
        entries = myEntryRegistry.getEntries();
        while (entries.hasMoreElements()) {
            entry = (JposEntry) entries.nextElement();
            logicalName = (String) entry
                    .getPropertyValue("logicalName");
            deviceCategory = (String) entry
                    .getPropertyValue("serviceType");
            if (logicalName != null && logicalName.compareTo("") != 0
                    && deviceCategory != null
                    && deviceCategory.compareTo("") != 0
                    && deviceCategory.compareToIgnoreCase(PropertiesAdmin.MICRSERVICE) == 0) {
                cboLogicalName.addItem(logicalName);
            }
        }
    }

    /**
     * Narrows each char to its low 8 bits before passing it to Ascii.ReplaceNonPrintableChar, so
     * char 0x0141 is treated as 0x41; results are appended in order. An empty string gives an
     * empty string and a null argument throws NullPointerException.
     */
    private String FormatBinaryData(String sBinary) {

        StringBuffer sbText = new StringBuffer();

        for (int x = 0; x < sBinary.length(); x++) {
            sbText.append(Ascii.ReplaceNonPrintableChar((byte) sBinary.charAt(x)));
        }

        return sbText.toString();

    }

} // MICRFrame
