/*
 * Runs a Swing wizard that creates, edits, clones and deletes JavaPOS registry entries grouped by
 * a configName property, with one entry per checked service of a chosen device. CMainFrame builds
 * every screen as a panel in jbInit and moves between screens by re-adding panels to BorderLayout
 * slots and toggling their visibility. The screens run in this order: config name, device choice,
 * passthrough or comm settings, service types with an optional proxy screen, then service
 * properties and Save. Handlers share state through the m_ fields and reload the registry before
 * each read, and they write entries through setCommProperties and StoreJposEntries. The small
 * adapter classes at the end pass each control's ActionEvent to its handler.
 */
package com.solralio.javapos.propertyeditor;

import com.solralio.javapos.admin.PropertiesAdmin;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

/**
 * One frame instance holds every wizard panel and control. All screen panels are created with the
 * fields, and the handlers only arrange, show or hide them afterwards.
 */
public class CMainFrame extends JFrame {

    /**
     * When true, processWindowEvent ends the JVM on window close. The constructor overwrites this
     * default with its argument, so a frame embedded in another UI can pass false and close
     * without exiting.
     */
    boolean m_bStandAloneMode = true;
    /**
     * Used only by StoreJposEntries. For each service it calls createJposEntry, fills the object
     * returned by getJposEntry, then calls saveJposEntry, so those three calls must stay in that
     * order.
     */
    PropertiesAdmin propAdmin = new PropertiesAdmin();

    /**
     * Display label of the device being configured or edited, set by
     * ContinueFromDeviceSelectionScreen. Handlers compare it case-insensitively to choose screens
     * and enabled services. GetInternalDeviceName maps it to the deviceName stored in the
     * registry.
     */
    String m_strSelectedDevice = "";
    /**
     * These fields hold the comm values of the host entry found by btnContinueFromPassthrough, and
     * setCommProperties copies them into each entry of a passthrough device. They start empty and
     * become null when the host entry lacks a property, which is why setCommProperties checks for
     * null before each write and skips empty timeout and port text before parsing.
     */
    String m_strComPort = "";
    String m_strBaudrate = "";
    String m_strDatabits = "";
    String m_strParity = "";
    String m_strStopbits = "";
    String m_strCommTimeout = "";
    String m_strDeviceIP = "";
    String m_strdevicePort = "";
    /**
     * PROTCLASSNAME of the host entry, written back as PASSTPROTCLASSNAME on passthrough entries.
     */
    String m_strPassthroughClassName = "";

    /**
     * Proxy settings written to each saved entry. btnContinueFromDevice resets these three to the
     * defaults shown here, and LoadProxySettingValues replaces them from stored entries. The
     * Advanced screen replaces them from user input on Continue.
     */
    String m_strProxyStartup = "local";
    String m_strProxyIP = "127.0.0.1";
    Integer m_iProxyPortNum = new Integer(9800);

    /**
     * True after Configure and false after Edit. It is read only in btnContinueFromPassthrough:
     * when true, the host entry's proxy values replace the current ones; when false, the proxy
     * values already loaded from the device's own entries are kept.
     */
    boolean m_bConfigureDevice = true;

    /**
     * Content pane with a BorderLayout. When a panel is added to a slot that already holds one,
     * BorderLayout lays out the newer panel. The handlers pair each add with setVisible calls so
     * the displaced panel does not show.
     */
    JPanel cpMain;
    JPanel jPanelMain = new JPanel();
    JLabel lblCaption = new JLabel();
    JLabel lblConfigName = new JLabel();
    JComboBox cboConfigName = new JComboBox();
    JButton btnContinueFromMain = new JButton();
    JPanel jPanelDeviceSelection = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel jPanelDeviceType = new JPanel();
    JLabel lblDevice = new JLabel();
    JComboBox cboDeviceToConfigure = new JComboBox();
    JButton btnBackFromDeviceType = new JButton();
    JButton btnContinueFromDevice = new JButton();
    BorderLayout borderLayout2 = new BorderLayout();
    JPanel jPanelDeviceCommSettings = new JPanel();
    JLabel lblPort = new JLabel();
    JComboBox cboParity = new JComboBox();
    JLabel lblBaudrate = new JLabel();
    JComboBox cboBaudrate = new JComboBox();
    JLabel lblParity = new JLabel();
    JComboBox cboDatabits = new JComboBox();
    JLabel lblDatabits = new JLabel();
    JComboBox cboPort = new JComboBox();
    JComboBox cboStopbits = new JComboBox();
    JLabel lblStopbits = new JLabel();
    JLabel lblTimeout = new JLabel();
    JTextField txtTimeout = new JTextField();
    JPanel jPanelServiceSelection = new JPanel();
    BorderLayout borderLayout3 = new BorderLayout();
    JLabel lblServiceType = new JLabel();
    JButton btnContinueFromServiceType = new JButton();
    JCheckBox chkMSR = new JCheckBox();
    JButton btnBackFromServiceType = new JButton();
    JCheckBox chkSigCap = new JCheckBox();
    JCheckBox chkForm = new JCheckBox();
    JCheckBox chkKeypad = new JCheckBox();
    JCheckBox chkPinpad = new JCheckBox();
    JCheckBox chkMICR = new JCheckBox();
    JCheckBox chkLineDisplay = new JCheckBox();
    JPanel jPanelServiceType = new JPanel();
    JPanel jPanelServiceProperties = new JPanel();
    JLabel lblDevIP = new JLabel();
    JTextField txtDevIP = new JTextField();
    JLabel lblDevPort = new JLabel();
    JTextField txtDevPort = new JTextField();
    JButton btnContinueFromCommSettings = new JButton();
    JButton btnBackFromCommSettings = new JButton();
    JLabel lblPinpadProps = new JLabel();
    JLabel lblWorkingKey = new JLabel();
    JLabel lblPinEncryption = new JLabel();
    JComboBox cboPINEncryption = new JComboBox();
    JTextField txtWorkingKey = new JTextField();
    JLabel lblMicrProps = new JLabel();
    JLabel lblMicrPropFile = new JLabel();
    JTextField txtMicrPropFile = new JTextField();
    JLabel lblKeypadProps = new JLabel();
    JLabel lblKeypadPropFile = new JLabel();
    JTextField txtKeypadPropFile = new JTextField();
    JLabel lblKeypadFormName = new JLabel();
    JTextField txtKeypadFormName = new JTextField();
    JLabel lblMSRProps = new JLabel();
    JLabel lblMSRFormName = new JLabel();
    JTextField txtMSRFormName = new JTextField();
    JLabel lblSigcapProps = new JLabel();
    JLabel lblSigcapFormName = new JLabel();
    JTextField txtSigcapFormName = new JTextField();
    JButton btnSave = new JButton();
    JButton btnBackFromServiceProps = new JButton();
    JButton btnBackToMain = new JButton();
    JLabel lblMainError = new JLabel();
    JCheckBox chkSerialComm = new JCheckBox();
    JCheckBox chkTcpipComm = new JCheckBox();
    JLabel lblCommError = new JLabel();
    JLabel lblServiceTypeError = new JLabel();
    JPanel jPanelPassthroughSettings = new JPanel();
    JLabel lblPassthroughPort = new JLabel();
    JCheckBox chkPassThroughEnabled = new JCheckBox();
    JComboBox cboPassthroughPort = new JComboBox();
    JLabel lblPassthroughTimeout = new JLabel();
    JTextField txtPassthroughTimeout = new JTextField();
    JButton btnContinueFromPassthrough = new JButton();
    JButton btnBackFromPassthrough = new JButton();
    JLabel lblPassthroughError = new JLabel();
    JButton btnDelete = new JButton();
    JComboBox cboDeviceToEdit = new JComboBox();
    JLabel lblDeviceToEdit = new JLabel();
    JButton btnEdit = new JButton();
    JButton btnAdvanced = new JButton();
    JButton btnContinueFromProxySettings = new JButton();
    JButton btnBackFromProxySettings = new JButton();
    JPanel jPanelProxySettings = new JPanel();
    JLabel lblProxySettingsError = new JLabel();
    JLabel lblProxySettings = new JLabel();
    JLabel lblProxyStartup = new JLabel();
    JComboBox cboProxyStartup = new JComboBox();
    JLabel lblProxyIP = new JLabel();
    JTextField txtProxyIP = new JTextField();
    JLabel lblProxyPortNum = new JLabel();
    JTextField txtProxyPortNum = new JTextField();
    TitledBorder titledBorder1;
    JButton btnMICRFileChooser = new JButton();
    JButton btnKeyboardFileChooser = new JButton();
    JLabel lblServicePropertiesError = new JLabel();
    JCheckBox chkXDTXResp = new JCheckBox();
    JLabel lblLindeDispProp = new JLabel();
    /**
     * Created with 50 columns, but its panel has a null layout, so the setBounds call in jbInit
     * sets its size.
     */
    JTextField txtFrmDispSig = new JTextField(50);

    /**
     * Constructor used while invoking the PropertyEditor from other Java UIs
     */
    public CMainFrame(boolean bStandAlone) {

        // Decides in processWindowEvent whether closing the window calls System.exit.
        m_bStandAloneMode = bStandAlone;

        //Enable events
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        // The window event mask enabled above makes AWT call processWindowEvent for this frame
        // even when no WindowListener is registered. Any failure in jbInit is only printed, so the
        // constructor can return a frame with a partly built layout.
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Component initialization.
     *
     * @throws Exception
     */
    private void jbInit() throws Exception {
        // The cast works because a JFrame's default content pane is a JPanel. Later handlers add
        // and swap panels on cpMain.
        cpMain = (JPanel) getContentPane();
        titledBorder1 = new TitledBorder("");

        cpMain.setLayout(borderLayout1);
        setLocale(Locale.getDefault());
        setResizable(false);
        // Initial size for the main screen. btnContinueFromServiceType grows the frame to 500 by
        // 520, and the back handlers from the properties screen set it to 400 by 300.
        this.setSize(new Dimension(500, 400));
        this.setTitle("Configuration tool for JavaPOS properties");
        // The screen panels here use a null layout, so each control is placed by its setBounds
        // rectangle of x, y, width and height. Moving a control means editing its rectangle, and a
        // control added without bounds stays at zero size.
        jPanelMain.setLayout(null);
        lblCaption.setFont(new java.awt.Font("Monospaced", Font.BOLD | Font.ITALIC, 20));
        lblCaption.setText("JavaPOS Configuration Tool");
        lblCaption.setVerticalAlignment(SwingConstants.CENTER);
        lblCaption.setVerticalTextPosition(SwingConstants.CENTER);
        lblCaption.setBounds(new Rectangle(41, 23, 326, 34));
        lblConfigName.setText("Config Name:");
        lblConfigName.setBounds(new Rectangle(19, 84, 111, 21));
        // Editable, so the user can type a new config name. getSelectedItem then returns the typed
        // text, which btnContinueFromMain and btnSave treat as the config to work on.
        cboConfigName.setEditable(true);
        cboConfigName.setBounds(new Rectangle(155, 84, 181, 21));
        btnContinueFromMain.setBounds(new Rectangle(240, 200, 104, 30));
        btnContinueFromMain.setText("Continue");
        btnContinueFromMain.addActionListener(new CMainFrame_btnContinueFromMain_actionAdapter(this));
        jPanelDeviceSelection.setLayout(borderLayout2);
        jPanelDeviceType.setLayout(null);
        lblDevice.setText("Select a device to configure:");
        lblDevice.setBounds(new Rectangle(24, 28, 192, 20));
        cboDeviceToConfigure.setBounds(new Rectangle(24, 58, 155, 20));
        btnBackFromDeviceType.setBounds(new Rectangle(24, 197, 104, 25));
        btnBackFromDeviceType.setText("Back");
        btnBackFromDeviceType.addActionListener(new CMainFrame_btnBackFromDeviceType_actionAdapter(this));
        btnContinueFromDevice.setBounds(new Rectangle(217, 58, 104, 25));
        btnContinueFromDevice.setText("Configure");
        btnContinueFromDevice.addActionListener(new CMainFrame_btnContinueFromDevice_actionAdapter(this));
        jPanelDeviceCommSettings.setLayout(null);
        lblPort.setText("Port:");
        lblPort.setBounds(new Rectangle(7, 72, 77, 20));
        cboParity.setBounds(new Rectangle(278, 72, 112, 20));
        lblBaudrate.setText("Baud Rate:");
        lblBaudrate.setBounds(new Rectangle(6, 98, 77, 20));
        cboBaudrate.setBounds(new Rectangle(85, 98, 112, 20));
        lblParity.setBounds(new Rectangle(206, 72, 71, 20));
        lblParity.setText("Parity:");
        cboDatabits.setBounds(new Rectangle(85, 124, 112, 20));
        lblDatabits.setBounds(new Rectangle(7, 124, 77, 20));
        lblDatabits.setText("Data bits:");
        cboPort.setBounds(new Rectangle(85, 72, 112, 20));
        cboStopbits.setBounds(new Rectangle(278, 98, 112, 20));
        lblStopbits.setText("Stop bits:");
        lblStopbits.setBounds(new Rectangle(206, 98, 72, 20));
        lblTimeout.setBounds(new Rectangle(206, 124, 70, 20));
        lblTimeout.setText("Timeout:");
        txtTimeout.setText("");
        txtTimeout.setBounds(new Rectangle(278, 124, 112, 20));
        jPanelServiceSelection.setLayout(borderLayout3);
        lblServiceType.setText("Select the service types:");
        lblServiceType.setBounds(new Rectangle(30, 7, 197, 26));
        btnContinueFromServiceType.setBounds(new Rectangle(241, 229, 100, 25));
        btnContinueFromServiceType.setText("Continue");
        btnContinueFromServiceType.addActionListener(new CMainFrame_btnContinueFromServiceType_actionAdapter(this));
        chkMSR.setText("MSR");
        chkMSR.setBounds(new Rectangle(34, 96, 141, 23));
        btnBackFromServiceType.setBounds(new Rectangle(34, 231, 100, 25));
        btnBackFromServiceType.setText("Back");
        btnBackFromServiceType.addActionListener(new CMainFrame_btnBackFromServiceType_actionAdapter(this));
        chkSigCap.setText("SigCap");
        chkSigCap.setBounds(new Rectangle(34, 147, 159, 23));
        chkKeypad.setText("Keypad");
        chkKeypad.setBounds(new Rectangle(34, 123, 160, 23));
        chkPinpad.setText("Pinpad");
        chkPinpad.setBounds(new Rectangle(34, 70, 156, 23));
        chkMICR.setText("MICR");
        chkMICR.setBounds(new Rectangle(34, 193, 206, 20));
        chkLineDisplay.setText("Line Display");
        chkLineDisplay.setBounds(new Rectangle(34, 45, 176, 23));
        chkForm.setText("Form");
        chkForm.setBounds(new Rectangle(34, 170, 185, 23));
        jPanelServiceType.setLayout(null);
        jPanelServiceProperties.setLayout(null);
        lblDevIP.setText("Device IP:");
        lblDevIP.setBounds(new Rectangle(7, 165, 77, 20));
        txtDevIP.setText("");
        txtDevIP.setBounds(new Rectangle(85, 165, 112, 20));
        lblDevPort.setText("Device Port:");
        lblDevPort.setBounds(new Rectangle(7, 191, 77, 20));
        txtDevPort.setText("");
        txtDevPort.setBounds(new Rectangle(85, 191, 112, 20));
        btnContinueFromCommSettings.setBounds(new Rectangle(288, 233, 88, 25));
        btnContinueFromCommSettings.setText("Continue");
        btnContinueFromCommSettings.addActionListener(new CMainFrame_btnContinueFromCommSettings_actionAdapter(this));
        btnBackFromCommSettings.setBounds(new Rectangle(14, 233, 88, 25));
        btnBackFromCommSettings.setText("Back");
        btnBackFromCommSettings.addActionListener(new CMainFrame_btnBackFromCommSettings_actionAdapter(this));
        lblPinpadProps.setText("Pinpad Properties:");
        lblPinpadProps.setBounds(new Rectangle(14, 0, 216, 20));
        lblWorkingKey.setText("Working key:");
        lblWorkingKey.setBounds(new Rectangle(35, 43, 130, 20));
        lblPinEncryption.setText("PIN Encryption:");
        lblPinEncryption.setBounds(new Rectangle(35, 22, 130, 20));
        cboPINEncryption.setBounds(new Rectangle(171, 22, 162, 20));
        // The listener is attached before the DUKPT and M/S items are added near the end of
        // jbInit. Adding the first item into the empty model selects it, which runs
        // cboPINEncryption_actionPerformed once during construction.
        cboPINEncryption.addActionListener(new CMainFrame_cboPINEncryption_actionAdapter(this));
        txtWorkingKey.setText("");
        txtWorkingKey.setBounds(new Rectangle(171, 43, 162, 20));
        lblMicrProps.setText("MICR Properties:");
        lblMicrProps.setBounds(new Rectangle(14, 87, 216, 20));
        lblMicrPropFile.setText("MICR Property File:");
        lblMicrPropFile.setBounds(new Rectangle(35, 106, 130, 20));
        txtMicrPropFile.setText("");
        txtMicrPropFile.setBounds(new Rectangle(171, 106, 162, 20));
        lblKeypadProps.setText("Keypad Properties:");
        lblKeypadProps.setBounds(new Rectangle(14, 144, 216, 20));
        lblKeypadPropFile.setText("Keypad Property File:");
        lblKeypadPropFile.setBounds(new Rectangle(35, 170, 130, 20));
        txtKeypadPropFile.setText("");
        txtKeypadPropFile.setBounds(new Rectangle(171, 170, 162, 20));
        lblKeypadFormName.setText("Keypad Form Name:");
        lblKeypadFormName.setBounds(new Rectangle(35, 191, 130, 20));
        txtKeypadFormName.setText("");
        txtKeypadFormName.setBounds(new Rectangle(171, 191, 162, 20));
        lblMSRProps.setText("MSR Properties:");
        lblMSRProps.setBounds(new Rectangle(14, 235, 216, 20));
        lblMSRFormName.setText("MSR Form Name:");
        lblMSRFormName.setBounds(new Rectangle(56, 254, 130, 20));
        txtMSRFormName.setText("");
        txtMSRFormName.setBounds(new Rectangle(171, 254, 162, 20));
        lblSigcapProps.setText("SigCap Properties:");
        lblSigcapProps.setBounds(new Rectangle(14, 298, 216, 20));
        lblSigcapFormName.setText("SigCap Form Name:");
        lblSigcapFormName.setBounds(new Rectangle(56, 317, 130, 20));
        txtSigcapFormName.setText("");
        txtSigcapFormName.setBounds(new Rectangle(171, 317, 162, 20));

        // lblLindeDispProp and chkXDTXResp sit below the SigCap row. btnContinueFromServiceType
        // enables both whatever services are checked.
        lblLindeDispProp.setText("LineDisplay Properties");
        lblLindeDispProp.setBounds(new Rectangle(35, 356, 130, 20));
        chkXDTXResp.setText("XDTXResp");
        // These labels are local because they are placed once and never enabled or disabled later.
        JLabel lblFormsDisplayProps = new JLabel("Forms Display Properties");

        lblFormsDisplayProps.setBounds(new Rectangle(10, 400, 200, 20));
        JLabel lblSigCapFormName = new JLabel("SigCap form name");

        lblSigCapFormName.setBounds(new Rectangle(60, 420, 140, 20));
        // Form name field for the Forms display service. StoreJposEntries writes it as SIGCAP_FORM
        // on the Form service entry.
        txtFrmDispSig.setBounds(new Rectangle(171, 420, 180, 20));
        txtFrmDispSig.setText("");
        chkXDTXResp.setBounds(new Rectangle(285, 356, 100, 20));

        // Save, both back buttons and the rows above reach down to y=475, which is why the
        // properties screen needs the taller 520 pixel frame set in btnContinueFromServiceType.
        btnSave.setText("Save");
        btnSave.addActionListener(new CMainFrame_btnSave_actionAdapter(this));
        btnSave.setBounds(280, 450, 80, 25);
        btnBackFromServiceProps.setBounds(new Rectangle(188, 450, 84, 25));
        btnBackFromServiceProps.setText("Back");
        btnBackFromServiceProps.addActionListener(new CMainFrame_btnBackFromServiceProps_actionAdapter(this));
        btnBackToMain.setBounds(new Rectangle(13, 450, 161, 25));
        btnBackToMain.setText("Back to Main Screen");
        btnBackToMain.addActionListener(new CMainFrame_btnBackToMain_actionAdapter(this));
        // Each screen has its own red error label. That screen's handlers clear it on entry and
        // set it when validation fails.
        lblMainError.setFont(new java.awt.Font("SansSerif", Font.BOLD | Font.ITALIC, 12));
        lblMainError.setForeground(Color.red);
        lblMainError.setBounds(new Rectangle(12, 238, 376, 45));
        // The two comm checkboxes work as a pair. Their handlers, SelectSerialComm and
        // SelectTCPIPComm, uncheck the other box whenever one is checked.
        chkSerialComm.setText("Serial Communication");
        chkSerialComm.setBounds(new Rectangle(7, 11, 200, 20));
        chkSerialComm.addActionListener(new CMainFrame_chkSerialComm_actionAdapter(this));
        chkTcpipComm.setText("TCP/IP Communication");
        chkTcpipComm.setBounds(new Rectangle(7, 32, 200, 20));
        chkTcpipComm.addActionListener(new CMainFrame_chkTcpipComm_actionAdapter(this));
        lblCommError.setFont(new java.awt.Font("SansSerif", Font.BOLD | Font.ITALIC, 12));
        lblCommError.setForeground(Color.red);
        lblCommError.setBounds(new Rectangle(9, 259, 386, 26));
        lblServiceTypeError.setForeground(Color.red);
        lblServiceTypeError.setBounds(new Rectangle(5, 274, 392, 29));
        jPanelPassthroughSettings.setLayout(null);
        // The passthrough label, port combo and timeout start enabled here.
        // DefaultPassthroughControls and LoadPassthroughVales disable them before the passthrough
        // screen is shown.
        lblPassthroughPort.setEnabled(true);
        lblPassthroughPort.setText("Passthrough Port:");
        lblPassthroughPort.setBounds(new Rectangle(14, 51, 155, 20));
        chkPassThroughEnabled.setText("Enable Passthrough");
        chkPassThroughEnabled.setBounds(new Rectangle(14, 13, 173, 20));
        chkPassThroughEnabled.addActionListener(new CMainFrame_chkPassThroughEnabled_actionAdapter(this));
        cboPassthroughPort.setEditable(false);
        cboPassthroughPort.setBounds(new Rectangle(187, 51, 137, 20));
        lblPassthroughTimeout.setEnabled(true);
        lblPassthroughTimeout.setText("Passthrough Timeout:");
        lblPassthroughTimeout.setBounds(new Rectangle(14, 79, 155, 20));
        txtPassthroughTimeout.setEnabled(true);
        // Starting passthrough timeout text. LoadPassthroughVales may replace it from a stored
        // entry, and DefaultPassthroughControls leaves the text as it is.
        txtPassthroughTimeout.setText("2000");
        txtPassthroughTimeout.setBounds(new Rectangle(187, 79, 137, 20));
        btnContinueFromPassthrough.setBounds(new Rectangle(275, 138, 96, 25));
        btnContinueFromPassthrough.setText("Continue");
        btnContinueFromPassthrough.addActionListener(new CMainFrame_btnContinueFromPassthrough_actionAdapter(this));
        btnBackFromPassthrough.setBounds(new Rectangle(20, 138, 96, 25));
        btnBackFromPassthrough.setText("Back");
        btnBackFromPassthrough.addActionListener(new CMainFrame_btnBackFromPassthrough_actionAdapter(this));
        lblPassthroughError.setFont(new java.awt.Font("SansSerif", Font.BOLD | Font.ITALIC, 12));
        lblPassthroughError.setForeground(Color.red);
        lblPassthroughError.setBounds(new Rectangle(2, 234, 394, 34));
        // Delete sits on the main screen and removes each entry of the selected config name,
        // across all devices.
        btnDelete.setBounds(new Rectangle(19, 200, 145, 30));
        btnDelete.setText("Delete");
        btnDelete.addActionListener(new CMainFrame_btnDelete_actionAdapter(this));
        cboDeviceToEdit.setBounds(new Rectangle(24, 136, 155, 20));
        lblDeviceToEdit.setBounds(new Rectangle(24, 108, 192, 20));
        lblDeviceToEdit.setText("Select a device to edit:");
        btnEdit.addActionListener(new CMainFrame_btnEdit_actionAdapter(this));
        btnEdit.setText("Edit");
        btnEdit.addActionListener(new CMainFrame_btnEdit_actionAdapter(this));
        btnEdit.setBounds(new Rectangle(217, 136, 104, 25));
        btnAdvanced.setBounds(new Rectangle(241, 187, 100, 25));
        btnAdvanced.setText("Advanced");
        btnAdvanced.addActionListener(new CMainFrame_btnAdvanced_actionAdapter(this));
        btnContinueFromProxySettings.addActionListener(new CMainFrame_btnContinueFromProxySettings_actionAdapter(this));
        btnContinueFromProxySettings.setText("Continue");
        btnContinueFromProxySettings.addActionListener(new CMainFrame_btnContinueFromProxySettings_actionAdapter(this));
        btnContinueFromProxySettings.setBounds(new Rectangle(248, 229, 89, 25));
        btnBackFromProxySettings.addActionListener(new CMainFrame_btnBackFromProxySettings_actionAdapter(this));
        btnBackFromProxySettings.setText("Back");
        btnBackFromProxySettings.addActionListener(new CMainFrame_btnBackFromProxySettings_actionAdapter(this));
        btnBackFromProxySettings.setBounds(new Rectangle(54, 231, 73, 25));
        jPanelProxySettings.setLayout(null);
        lblProxySettingsError.setFont(new java.awt.Font("SansSerif", Font.BOLD | Font.ITALIC, 12));
        lblProxySettingsError.setForeground(Color.red);
        lblProxySettingsError.setBounds(new Rectangle(3, 263, 392, 29));
        lblProxySettings.setText("Proxy Settings:");
        lblProxySettings.setBounds(new Rectangle(33, 29, 148, 20));
        lblProxyStartup.setText("Proxy startup:");
        lblProxyStartup.setBounds(new Rectangle(33, 80, 148, 20));
        // Called while the combo is still empty. The local and remote items added near the end of
        // jbInit make local the selection, which runs cboProxyStartup_actionPerformed once through
        // the listener added below.
        cboProxyStartup.setSelectedIndex( -1);
        cboProxyStartup.setBounds(new Rectangle(185, 80, 148, 20));
        cboProxyStartup.addActionListener(new CMainFrame_cboProxyStartup_actionAdapter(this));
        lblProxyIP.setBounds(new Rectangle(33, 108, 148, 20));
        lblProxyIP.setText("Proxy IP Address:");
        txtProxyIP.setText("");
        txtProxyIP.setBounds(new Rectangle(185, 108, 148, 20));
        lblProxyPortNum.setText("Proxy Port Number:");
        lblProxyPortNum.setBounds(new Rectangle(33, 135, 148, 20));
        txtProxyPortNum.setBounds(new Rectangle(185, 135, 148, 20));
        txtProxyPortNum.setText("");
        btnMICRFileChooser.setBounds(new Rectangle(337, 106, 30, 20));
        btnMICRFileChooser.setText("...");
        btnMICRFileChooser.addActionListener(new CMainFrame_btnMICRFileChooser_actionAdapter(this));
        btnKeyboardFileChooser.setBounds(new Rectangle(337, 170, 30, 20));
        btnKeyboardFileChooser.setText("...");
        btnKeyboardFileChooser.addActionListener(new CMainFrame_btnKeyboardFileChooser_actionAdapter(this));
        lblServicePropertiesError.setFont(new java.awt.Font("SansSerif", Font.BOLD | Font.ITALIC, 12));
        lblServicePropertiesError.setForeground(Color.red);
        lblServicePropertiesError.setBounds(new Rectangle(5, 206, 386, 24));
        // The assembly below puts jPanelMain in the center and jPanelServiceSelection in the
        // south. InitializeConfigNameList, called partway through, adds jPanelDeviceSelection to
        // the north and re-adds jPanelMain to the center.
        cpMain.add(jPanelMain, BorderLayout.CENTER);
        jPanelMain.add(lblCaption, null);
        jPanelMain.add(lblConfigName, null);
        jPanelMain.add(lblMainError, null);
        jPanelMain.add(btnDelete, null);
        jPanelMain.add(cboConfigName, null);
        jPanelMain.add(btnContinueFromMain, null);
        // jPanelDeviceSelection holds three screens: device type in the center, comm settings in
        // the south and passthrough settings in the north. Handlers later move the current one
        // into its center slot.
        jPanelDeviceSelection.add(jPanelDeviceType, BorderLayout.CENTER);
        jPanelDeviceType.add(lblDevice, null);
        jPanelDeviceType.add(cboDeviceToConfigure, null);
        jPanelDeviceType.add(btnBackFromDeviceType, null);
        jPanelDeviceType.add(lblDeviceToEdit, null);
        jPanelDeviceType.add(cboDeviceToEdit, null);
        jPanelDeviceType.add(btnContinueFromDevice, null);
        jPanelDeviceType.add(btnEdit, null);
        jPanelDeviceSelection.add(jPanelDeviceCommSettings, BorderLayout.SOUTH);
        cpMain.add(jPanelServiceSelection, BorderLayout.SOUTH);
        // Needs cboConfigName and cpMain set up by the lines above. It reads the registry once to
        // fill the config name list.
        InitializeConfigNameList();
        jPanelServiceType.add(chkLineDisplay, null);
        jPanelServiceType.add(chkPinpad, null);
        jPanelServiceType.add(chkMSR, null);
        jPanelServiceType.add(chkSigCap, null);
        jPanelServiceType.add(chkMICR, null);
        jPanelServiceType.add(chkKeypad, null);
        jPanelServiceType.add(chkForm, null);
        jPanelServiceType.add(lblServiceType, null);
        jPanelServiceType.add(btnContinueFromServiceType, null);
        jPanelServiceType.add(btnBackFromServiceType, null);
        jPanelServiceType.add(btnAdvanced, null);
        jPanelServiceType.add(lblServiceTypeError, null);
        // jPanelServiceSelection likewise holds the service type, service properties and proxy
        // panels, and handlers move the current one into its center.
        jPanelServiceSelection.add(jPanelServiceType, BorderLayout.SOUTH);
        jPanelServiceSelection.add(jPanelServiceProperties, BorderLayout.NORTH);
        jPanelDeviceCommSettings.add(cboPort, null);
        jPanelDeviceCommSettings.add(txtDevIP, null);
        jPanelDeviceCommSettings.add(chkSerialComm, null);
        jPanelServiceProperties.add(btnSave, null);
        jPanelServiceProperties.add(btnBackToMain, null);
        jPanelServiceProperties.add(btnBackFromServiceProps, null);
        jPanelDeviceCommSettings.add(chkTcpipComm, null);
        jPanelDeviceCommSettings.add(lblPort, null);
        jPanelDeviceCommSettings.add(lblDatabits, null);
        jPanelDeviceCommSettings.add(lblDevIP, null);
        jPanelDeviceCommSettings.add(lblDevPort, null);
        jPanelDeviceCommSettings.add(cboParity, null);
        jPanelDeviceCommSettings.add(cboStopbits, null);
        jPanelDeviceCommSettings.add(txtTimeout, null);
        jPanelDeviceCommSettings.add(lblTimeout, null);
        jPanelDeviceCommSettings.add(lblStopbits, null);
        jPanelDeviceCommSettings.add(lblParity, null);
        jPanelDeviceCommSettings.add(btnBackFromCommSettings, null);
        jPanelDeviceCommSettings.add(btnContinueFromCommSettings, null);
        jPanelDeviceCommSettings.add(lblCommError, null);
        jPanelDeviceCommSettings.add(lblBaudrate, null);
        jPanelDeviceCommSettings.add(cboBaudrate, null);
        jPanelDeviceCommSettings.add(cboDatabits, null);
        jPanelDeviceCommSettings.add(txtDevPort, null);
        jPanelDeviceSelection.add(jPanelPassthroughSettings, BorderLayout.NORTH);
        jPanelServiceProperties.add(cboPINEncryption, null);
        jPanelServiceProperties.add(txtWorkingKey, null);
        jPanelServiceProperties.add(lblWorkingKey, null);
        jPanelServiceProperties.add(lblPinEncryption, null);
        jPanelServiceProperties.add(lblPinpadProps, null);
        jPanelServiceProperties.add(lblMicrProps, null);
        jPanelServiceProperties.add(txtMicrPropFile, null);
        jPanelServiceProperties.add(lblKeypadProps, null);
        jPanelServiceProperties.add(lblKeypadPropFile, null);
        jPanelServiceProperties.add(txtKeypadPropFile, null);
        jPanelServiceProperties.add(lblKeypadFormName, null);
        jPanelServiceProperties.add(txtKeypadFormName, null);
        jPanelServiceProperties.add(lblSigcapProps, null);
        jPanelServiceProperties.add(lblSigcapFormName, null);
        jPanelServiceProperties.add(txtSigcapFormName, null);
        jPanelServiceProperties.add(lblLindeDispProp, null);
        jPanelServiceProperties.add(chkXDTXResp, null);
        jPanelServiceProperties.add(lblFormsDisplayProps);
        jPanelServiceProperties.add(lblSigCapFormName);
        jPanelServiceProperties.add(txtFrmDispSig);

        jPanelServiceProperties.add(lblMSRProps, null);
        jPanelServiceProperties.add(lblMSRFormName, null);
        jPanelServiceProperties.add(txtMSRFormName, null);
        jPanelServiceProperties.add(btnKeyboardFileChooser, null);
        jPanelServiceProperties.add(btnMICRFileChooser, null);
        jPanelServiceProperties.add(lblMicrPropFile, null);
        jPanelServiceProperties.add(lblServicePropertiesError, null);
        jPanelPassthroughSettings.add(chkPassThroughEnabled, null);
        jPanelPassthroughSettings.add(lblPassthroughPort, null);
        jPanelPassthroughSettings.add(lblPassthroughTimeout, null);
        jPanelPassthroughSettings.add(btnContinueFromPassthrough, null);
        jPanelPassthroughSettings.add(cboPassthroughPort, null);
        jPanelPassthroughSettings.add(txtPassthroughTimeout, null);
        jPanelPassthroughSettings.add(lblPassthroughError, null);
        jPanelPassthroughSettings.add(btnBackFromPassthrough, null);
        jPanelProxySettings.add(btnContinueFromProxySettings, null);
        jPanelProxySettings.add(btnBackFromProxySettings, null);
        jPanelServiceSelection.add(jPanelProxySettings, BorderLayout.CENTER);
        jPanelProxySettings.add(lblProxySettingsError, null);
        jPanelProxySettings.add(lblProxySettings, null);
        jPanelProxySettings.add(txtProxyIP, null);
        jPanelProxySettings.add(txtProxyPortNum, null);
        jPanelProxySettings.add(lblProxyPortNum, null);
        jPanelProxySettings.add(cboProxyStartup, null);
        jPanelProxySettings.add(lblProxyStartup, null);
        jPanelProxySettings.add(lblProxyIP, null);
        // Fixed encryption choices. M/S makes the working key editable, and DUKPT disables it.
        cboPINEncryption.removeAllItems();
        cboPINEncryption.addItem("DUKPT");
        cboPINEncryption.addItem("M/S");
        // Passthrough ports are offered as the strings 1 to 3. setCommProperties parses the
        // selected one with new Integer, and LoadPassthroughVales selects by the stored number's
        // toString. Because this combo is not editable, a stored 4 leaves the selection unchanged.
        cboPassthroughPort.removeAllItems();
        cboPassthroughPort.addItem("1");
        cboPassthroughPort.addItem("2");
        cboPassthroughPort.addItem("3");
        // The only choices are local and remote. btnAdvanced and cboProxyStartup_actionPerformed
        // compare the selection against local, ignoring case.
        cboProxyStartup.removeAllItems();
        cboProxyStartup.addItem("local");
        cboProxyStartup.addItem("remote");
        // Center the window

        centerFrame();
    }

    /**
     * Returns true when Integer.parseInt accepts the whole string. "2000" and "-5" pass, while "",
     * " 12", "1.5" and "2147483648" (beyond int range) fail. Callers use it on timeouts and port
     * numbers before parsing them again with new Integer.
     */
    public static boolean isNumeric(String input) {

        // Any NumberFormatException, including the one thrown for null input, becomes false
        // instead of reaching the caller.
        boolean blnValid;
        try {
            // Use standard library to convert String to int
            Integer.parseInt(input);
            blnValid = true;
        }
        // Return false if exception thrown
        catch (NumberFormatException except) {
            blnValid = false;
        }
        return blnValid;
    }

    public static boolean isValidIP(String input) {

        // StringTokenizer skips empty tokens. "1..2.3" therefore counts as three and fails here,
        // while "1.2.3.4." counts as four and is caught only by the dot tests below.
        StringTokenizer tokenCount = new StringTokenizer(input, ".");
        if (tokenCount.countTokens() != 4) {
            return false;
        }

        StringTokenizer token = new StringTokenizer(input, ".");
        String strDummy;
        Integer iDummy;
        while (token.hasMoreTokens()) {
            strDummy = token.nextToken();
            // Each token must parse as an int, so "a.b.c.d" fails here before the range check.
            if (isNumeric(strDummy) == false) {
                return false;
            }
            // This parse cannot throw, because isNumeric has just accepted the same token.
            iDummy = new Integer(strDummy);
            if (iDummy.intValue() < 0 || iDummy.intValue() > 255) {
                return false;
            }
        }

        // These whole-string checks catch what tokenizing hides. A leading or trailing dot
        // disappears from the token count, and a first octet of 0 or one written with a leading
        // zero is rejected here.
        if (input.startsWith("0") || input.startsWith(".") || input.endsWith(".")) {
            return false;
        }

        return true;
    }

    /**
     * Clones each entry of the source config (matched case-insensitively) that has both deviceName
     * and serviceType into a new SimpleEntry under the target name, then saves and selects the
     * target in cboConfigName. When no such entry exists it shows an error on the main screen and
     * returns false. A save failure is only printed, and the method still returns true.
     */
    private boolean CopyConfigName(String strSourceConfigName, String strTargetConfigName) {
        String strDeviceName = "";
        String strConfigName = "";
        String strLogicalName = "";
        String strServiceType = "";
        String strBaudrate = "", strDatabits = "";
        String strParity = "", strStopbits = "";
        boolean bFound = false;

        lblMainError.setText("");

        // Like the other registry readers in this class, it fetches the registry from the service
        // loader and reloads it before enumerating entries.
        JposEntryRegistry reg = JposServiceLoader.getManager().getEntryRegistry();
        reg.load(); // reload the registry
        Enumeration e = reg.getEntries();
        while (e.hasMoreElements()) {
            JposEntry entry = (JposEntry) e.nextElement();

            // Retrieve the config name, device name and service type properties.

            strConfigName = (String) entry.getPropertyValue("configName");
            strDeviceName = (String) entry.getPropertyValue("deviceName");
            strServiceType = (String) entry.getPropertyValue("serviceType");

            // Entries without configName belong to no configuration and are skipped.
            if (strConfigName == null) {
                continue;
            }
            if (strConfigName.compareToIgnoreCase(strSourceConfigName) == 0) {
                // Entries missing deviceName or serviceType are neither copied nor counted toward
                // bFound.
                if (strDeviceName != null && strServiceType != null) {
                    bFound = true;
                    // The new logical name follows vf.<config>.<service>.<device>. For target
                    // store2, service type S and device D it becomes vf.store2.S.D.
                    strLogicalName = "vf." + strTargetConfigName + "." + strServiceType + "." + strDeviceName;
                    JposEntry newEntry = new SimpleEntry();
                    Enumeration propertyNames = entry.getPropertyNames();
                    while (propertyNames.hasMoreElements()) {
                        String name = (String) propertyNames.nextElement();
                        // logicalName and configName, matched ignoring case, get new values. Every
                        // other property is added with the value returned by getPropertyValue.
                        if (name.compareToIgnoreCase("logicalName") == 0) {
                            newEntry.addProperty(name, strLogicalName);
                            continue;
                        }
                        if (name.compareToIgnoreCase("configName") == 0) {
                            newEntry.addProperty(name, strTargetConfigName);
                            continue;
                        }
                        newEntry.addProperty(name, entry.getPropertyValue(name));
                    }

                    // The entry is added to the registry being enumerated and is written to
                    // storage by the save below.
                    reg.addJposEntry(newEntry);
                }
            }
        }

        if (bFound == false) {
            lblMainError.setText("Error: Unable to find the config name [" + strSourceConfigName + "]");
            return false;
        }

        try {
            reg.save();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The target name is added to the combo and selected so that the next Continue works on
        // the clone.
        cboConfigName.addItem(strTargetConfigName);
        cboConfigName.setSelectedItem(strTargetConfigName);
        return true;
    }

    /**
     * Center the frame on the screen
     */
    private void centerFrame() {
        // The top-left corner is half the screen minus half the frame, using integer division. A
        // 1920 by 1080 screen and the 500 by 400 frame give (710, 340). It reads getSize, so it
        // must run after setSize.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation(screenSize.width / 2 - getSize().width / 2, screenSize.height / 2 - getSize().height / 2);
    }

    /**
     * Case-insensitive linear search over any combo's items, used for config names and for device
     * labels in cboDeviceToEdit. Items are cast to String, so combos passed here must hold only
     * string items. With items [Store, Test], searching for "store" returns true.
     */
    private boolean IsConfigNamePresent(JComboBox cboConfigName, String strSearchString) {
        int iLoop = 0;
        int iCount = 0;
        String strItem = "";
        iCount = cboConfigName.getItemCount();
        for (iLoop = 0; iLoop < iCount; iLoop++) {
            strItem = (String) cboConfigName.getItemAt(iLoop);
            if (strItem.compareToIgnoreCase(strSearchString) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills cboConfigName with each distinct non-empty configName in the registry, in registry
     * order. Duplicates are detected ignoring case, so Store and STORE appear once, spelled as
     * whichever comes first.
     */
    private void InitializeConfigNameList() {
        String strDeviceName = "";
        String strConfigName = "";

        JposEntryRegistry reg = JposServiceLoader.getManager().getEntryRegistry();
        reg.load(); // reload the registry
        Enumeration e = reg.getEntries();
        while (e.hasMoreElements()) {
            JposEntry entry = (JposEntry) e.nextElement();

            strConfigName = (String) entry.getPropertyValue("configName");

            if (strConfigName == null) {
                continue;
            }
            // Empty config names are not listed.
            if (strConfigName.compareTo("") != 0) {
                if (IsConfigNamePresent(cboConfigName, strConfigName) == false) {
                    cboConfigName.addItem(strConfigName);
                }
            }
        }

        // Also puts jPanelDeviceSelection in the north slot and jPanelMain back in the center, so
        // calling this outside jbInit changes the layout as well.
        cpMain.add(jPanelDeviceSelection, BorderLayout.NORTH);
        cpMain.add(jPanelMain, BorderLayout.CENTER);
    }

    /**
     * Maps the display label in m_strSelectedDevice to an internal device name constant from
     * PropertiesAdmin, using a case-insensitive match over ten labels. The devName parameter is
     * not read. Any other label yields an empty string.
     */
    private String GetInternalDeviceName(String devName) {
        if (m_strSelectedDevice.compareToIgnoreCase("OMNI 7xxx") == 0) {
            return PropertiesAdmin.OMNI7KDEVICE;
        }
        if (m_strSelectedDevice.compareToIgnoreCase("MX8XX") == 0) {
            return PropertiesAdmin.MX8XXDEVICE;
        }
        if (m_strSelectedDevice.compareToIgnoreCase("Everest+") == 0) {
            return PropertiesAdmin.EVERESTDEVICE;
        }
        if (m_strSelectedDevice.compareToIgnoreCase("OMNI 1450") == 0) {
            return PropertiesAdmin.OMNI1450DEVICE;
        }
        if (m_strSelectedDevice.compareToIgnoreCase("PINpad 1000") == 0) {
            return PropertiesAdmin.PP1000DEVICE;
        }
        if (m_strSelectedDevice.compareToIgnoreCase("PINpad 101") == 0) {
            return PropertiesAdmin.PP101DEVICE;
        }
        if (m_strSelectedDevice.compareToIgnoreCase("PINpad 101a") == 0) {
            return PropertiesAdmin.PP101ADEVICE;
        }
        if (m_strSelectedDevice.compareToIgnoreCase("PINpad 201") == 0) {
            return PropertiesAdmin.PP201DEVICE;
        }
        if (m_strSelectedDevice.compareToIgnoreCase("CR 600") == 0) {
            return PropertiesAdmin.CR600DEVICE;
        }
        if (m_strSelectedDevice.compareToIgnoreCase("SC5000") == 0) {
            return PropertiesAdmin.SC5000DEVICE;
        }

        return "";
    }

    /**
     * Writes the proxy settings and comm properties to one entry; StoreJposEntries calls it for
     * each service entry before adding service keys. Four direct-connection labels take their
     * settings from the comm screen's controls. Other labels either copy a host device's comm
     * values (passthrough on) or use the comm screen's serial controls (passthrough off).
     */
    private void setCommProperties(JposEntry entry) {
        String manager = "";
        entry.addProperty("PROXYSTARTUP", m_strProxyStartup);
        entry.addProperty("PROXYIPADDRESS", m_strProxyIP);
        entry.addProperty("PROXYPORTNUMBER", m_iProxyPortNum);
        // These four labels connect directly and skip passthrough. The same four-label test
        // appears in ContinueFromDeviceSelectionScreen, btnBackFromCommSettings and
        // btnBackFromServiceType, and btnContinueFromPassthrough uses their internal names, so all
        // these places must change together.
        if (m_strSelectedDevice.compareToIgnoreCase("OMNI 7xxx") == 0
            || m_strSelectedDevice.compareToIgnoreCase("Everest+") == 0
            || m_strSelectedDevice.compareToIgnoreCase("OMNI 1450") == 0
            || m_strSelectedDevice.compareToIgnoreCase("MX8XX") == 0) {
            // If neither serial nor TCP/IP is checked, manager stays empty and PROTCLASSNAME is
            // stored empty. btnContinueFromCommSettings rejects that state before this screen can
            // be passed.
            if (chkSerialComm.isSelected()) {
                manager = "com.solralio.javapos.devices.PP201DeviceManager";
                entry.addProperty("portName", (String) cboPort.getSelectedItem());
                entry.addProperty("baudRate", (String) cboBaudrate.getSelectedItem());
                entry.addProperty("dataBits", (String) cboDatabits.getSelectedItem());
                entry.addProperty("parity", (String) cboParity.getSelectedItem());
                entry.addProperty("stopBits", (String) cboStopbits.getSelectedItem());
                // txtTimeout was checked with isNumeric before the comm screen could be left, so
                // new Integer does not throw here. The value is stored as an Integer, which
                // LoadSerialValues casts back.
                entry.addProperty("CommTimeout", new Integer(txtTimeout.getText()));
            } else if (chkTcpipComm.isSelected()) {
                manager = "com.solralio.javapos.devices.TCPIPDeviceManager";
                entry.addProperty("DEVIPADDRESS", txtDevIP.getText());
                // The device port text passed isNumeric and the five-character limit on the comm
                // screen. It is stored as an Integer that SetTCPIPValues reads back.
                entry.addProperty("DEVPORTNUMBER", new Integer(txtDevPort.getText()));
            }

            // ContinueFromDeviceSelectionScreen later reads PROTCLASSNAME to decide whether to
            // restore the TCP/IP or the serial controls.
            entry.addProperty("PROTCLASSNAME", manager);
            entry.addProperty("PASSTENABLE", "FALSE");
        } else {
            // Passthrough: the entry gets the host device's comm values, captured by
            // btnContinueFromPassthrough, plus its own passthrough port and timeout.
            if (chkPassThroughEnabled.isSelected()) {
                entry.addProperty("PASSTENABLE", "TRUE");
                String passthroughManager = "";

                if (m_strSelectedDevice.compareToIgnoreCase("CR 600") == 0) {
                    passthroughManager = "com.solralio.javapos.devices.CR600DeviceManager";
                } else {
                    passthroughManager = "com.solralio.javapos.devices.PP201DeviceManager";
                }

                //Add the comm values of the passthrough device to the JposEntry
                if (m_strComPort != null) {
                    // Host values come from getPropertyValue and are null for properties the host
                    // entry lacks, such as portName on a TCP/IP host. Null values are not written.
                    entry.addProperty("portName", m_strComPort);
                }
                if (m_strBaudrate != null) {
                    entry.addProperty("baudRate", m_strBaudrate);
                }
                if (m_strDatabits != null) {
                    entry.addProperty("dataBits", m_strDatabits);
                }
                if (m_strParity != null) {
                    entry.addProperty("parity", m_strParity);
                }
                if (m_strStopbits != null) {
                    entry.addProperty("stopBits", m_strStopbits);
                }
                // Timeout and port are kept as text and parsed here, so the empty string they
                // start with is skipped as well as null.
                if (m_strCommTimeout != null && m_strCommTimeout.compareToIgnoreCase("") != 0) {
                    entry.addProperty("CommTimeout", new Integer(m_strCommTimeout));
                }
                if (m_strDeviceIP != null) {
                    entry.addProperty("DEVIPADDRESS", m_strDeviceIP);
                }
                if (m_strdevicePort != null && m_strdevicePort.compareToIgnoreCase("") != 0) {
                    entry.addProperty("DEVPORTNUMBER", new Integer(m_strdevicePort));
                }

                entry.addProperty("PROTCLASSNAME", passthroughManager);
                // The host's protocol class is stored separately from this entry's own
                // PROTCLASSNAME.
                entry.addProperty("PASSTPROTCLASSNAME", m_strPassthroughClassName);
                // The port comes from the fixed items 1 to 3, and the timeout passed isNumeric in
                // btnContinueFromPassthrough, so both parses succeed.
                entry.addProperty("PASSTPORT", new Integer((String) cboPassthroughPort.getSelectedItem()));
                entry.addProperty("PASSTTIMEOUT", new Integer(txtPassthroughTimeout.getText()));
            } else {
                // No passthrough: only the serial controls are read here, and if serial is
                // unchecked no port settings are written.
                entry.addProperty("PASSTENABLE", "FALSE");

                if (chkSerialComm.isSelected()) {
                    entry.addProperty("portName", (String) cboPort.getSelectedItem());
                    entry.addProperty("baudRate", (String) cboBaudrate.getSelectedItem());
                    entry.addProperty("dataBits", (String) cboDatabits.getSelectedItem());
                    entry.addProperty("parity", (String) cboParity.getSelectedItem());
                    entry.addProperty("stopBits", (String) cboStopbits.getSelectedItem());
                    entry.addProperty("CommTimeout", new Integer(txtTimeout.getText()));

                }

                // The protocol class depends only on the label: one label gets its own manager,
                // and all others get the shared manager.
                String strPP201Name = "";

                if (m_strSelectedDevice.compareToIgnoreCase("CR 600") == 0) {
                    strPP201Name = "com.solralio.javapos.devices.CR600DeviceManager";
                } else {
                    strPP201Name = "com.solralio.javapos.devices.PP201DeviceManager";
                }
                entry.addProperty("PROTCLASSNAME", strPP201Name);
                entry.addProperty("PASSTENABLE", "FALSE");

            }
        }
    }

    /**
     * Removes each entry whose configName and deviceName both match, ignoring case, then saves.
     * StoreJposEntries calls it first so that services unchecked on this save are removed and do
     * not remain beside the new entries. Any exception from load, remove or save is only printed.
     */
    private void DeleteJposEntries(String configName, String deviceName) {
        try {
            JposEntryRegistry reg = JposServiceLoader.getManager().getEntryRegistry();
            reg.load(); // reload the registry
            Enumeration e = reg.getEntries();
            while (e.hasMoreElements()) {
                JposEntry entry = (JposEntry) e.nextElement();
                String strConfigName = (String) entry.getPropertyValue("configName");
                String strDeviceName = (String) entry.getPropertyValue("deviceName");
                // Only remove the entries of this config and device
                if (strConfigName != null && strDeviceName != null
                    && strConfigName.equalsIgnoreCase(configName)
                    && strDeviceName.equalsIgnoreCase(deviceName)) {
                    reg.removeJposEntry(entry);
                }
            }
            // Saved once, after all removals.
            reg.save();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Rewrites all entries of the selected config and device. It deletes the old entries, then
     * creates one entry for each service whose checkbox is both enabled and selected, fills comm
     * and proxy values through setCommProperties, adds the service keys and TERMTYPE, and saves
     * it. A box that is selected but disabled, such as one restored from an earlier entry but not
     * offered for this device, is ignored.
     */
    private boolean StoreJposEntries() {

        // The config name may be text typed into the editable combo and not yet in its list;
        // btnSave adds it afterwards.
        String strConfigName = (String) cboConfigName.getSelectedItem();
        String strDeviceName = GetInternalDeviceName(m_strSelectedDevice);
        System.out.println("Selected Device Name " + strDeviceName);

        // The delete must run before the creates below, because the new entries carry the same
        // config and device names and would be removed too.
        DeleteJposEntries(strConfigName, strDeviceName);

        if (chkLineDisplay.isEnabled()) {
            if (chkLineDisplay.isSelected() == true) {
                // XDTXResp is stored as "1" or "0", and LoadServiceTypeValues treats a missing
                // value as checked.
                propAdmin.createJposEntry(strConfigName, strDeviceName, PropertiesAdmin.DISPLAYSERVICE);
                JposEntry entry = propAdmin.getJposEntry();
                setCommProperties(entry);
                entry.addProperty("TERMTYPE", m_strSelectedDevice);
                if (chkXDTXResp.isSelected()) {
                    entry.addProperty("XDTXResp", "1");
                } else {
                    entry.addProperty("XDTXResp", "0");
                }
                propAdmin.saveJposEntry();
            }
        }

        if (chkPinpad.isEnabled()) {
            if (chkPinpad.isSelected() == true) {
                propAdmin.createJposEntry(strConfigName, strDeviceName, PropertiesAdmin.PINPADSERVICE);
                JposEntry entry = propAdmin.getJposEntry();
                setCommProperties(entry);

                entry.addProperty("TERMTYPE", m_strSelectedDevice);
                // Encryption is stored as the combo text, DUKPT or M/S. The working key text is
                // stored too, even under DUKPT when its field is disabled.
                entry.addProperty("ENCRYPTION", (String) cboPINEncryption.getSelectedItem());
                entry.addProperty("WORKINGKEY", txtWorkingKey.getText());
                propAdmin.saveJposEntry();
            }
        }

        if (chkMSR.isEnabled()) {
            if (chkMSR.isSelected() == true) {
                propAdmin.createJposEntry(strConfigName, strDeviceName, PropertiesAdmin.MSRSERVICE);
                JposEntry entry = propAdmin.getJposEntry();
                setCommProperties(entry);
                // Form names and property file paths are stored as typed, including empty text.
                entry.addProperty("MSRFORM", txtMSRFormName.getText());
                entry.addProperty("TERMTYPE", m_strSelectedDevice);
                propAdmin.saveJposEntry();
            }
        }

        if (chkKeypad.isEnabled()) {
            if (chkKeypad.isSelected() == true) {
                propAdmin.createJposEntry(strConfigName, strDeviceName, PropertiesAdmin.KEYBOARDSERVICE);
                JposEntry entry = propAdmin.getJposEntry();
                setCommProperties(entry);
                // KEYMAPPROPS holds the path chosen through btnKeyboardFileChooser or typed in.
                // KBFORM is editable for only one label but is written on every keypad entry.
                entry.addProperty("KEYMAPPROPS", txtKeypadPropFile.getText());
                entry.addProperty("KBFORM", txtKeypadFormName.getText());
                entry.addProperty("TERMTYPE", m_strSelectedDevice);
                propAdmin.saveJposEntry();
            }
        }

        if (chkSigCap.isEnabled()) {
            if (chkSigCap.isSelected() == true) {
                propAdmin.createJposEntry(strConfigName, strDeviceName, PropertiesAdmin.SIGCAPSERVICE);
                JposEntry entry = propAdmin.getJposEntry();
                setCommProperties(entry);
                entry.addProperty("SIGCAP_FORM", txtSigcapFormName.getText());
                entry.addProperty("TERMTYPE", m_strSelectedDevice);
                propAdmin.saveJposEntry();
            }
        }

        /*If Form(VFFormDisp) service is checked store the JposEntry values */
        if (chkForm.isEnabled()) {
            if (chkForm.isSelected() == true) {
                propAdmin.createJposEntry(strConfigName, strDeviceName, PropertiesAdmin.VFFORMSERVICE);

                JposEntry entry = propAdmin.getJposEntry();
                setCommProperties(entry);
                entry.addProperty("TERMTYPE", m_strSelectedDevice);
                // Same XDTXResp encoding as the line display entry, read from the same checkbox.
                if (chkXDTXResp.isSelected()) {
                    entry.addProperty("XDTXResp", "1");
                } else {
                    entry.addProperty("XDTXResp", "0");
                }

                // The Form service uses the same SIGCAP_FORM key name as the SigCap service but
                // has its own entry. LoadServiceTypeValues sends it to txtFrmDispSig based on
                // serviceType.
                entry.addProperty("SIGCAP_FORM", txtFrmDispSig.getText());

                propAdmin.saveJposEntry();
            }
        }

        if (chkMICR.isEnabled()) {
            if (chkMICR.isSelected() == true) {
                propAdmin.createJposEntry(strConfigName, strDeviceName, PropertiesAdmin.MICRSERVICE);

                JposEntry entry = propAdmin.getJposEntry();

                /* Store the CommPram values */
                setCommProperties(entry);

                /* Store the service Pram values */
                entry.addProperty("CR600PROPS", txtMicrPropFile.getText());
                entry.addProperty("TERMTYPE", m_strSelectedDevice);
                propAdmin.saveJposEntry();
            }
        }

        // btnSave does not read this value.
        return true;
    }

    /**
     * Overridden so we can exit when window is closed
     *
     * @param event     java.awt.event.WindowEvent
     */
    protected void processWindowEvent(WindowEvent event) {
        // super runs first so registered listeners still get each event. The JVM exits only on
        // WINDOW_CLOSING in standalone mode, so a host UI that passed false keeps running.
        super.processWindowEvent(event);
        if (event.getID() == WindowEvent.WINDOW_CLOSING && m_bStandAloneMode) {
            System.exit(0);
        }
    }

    /**
     * Leaves the main screen for device selection and rebuilds both device combos each time. Four
     * labels start in the configure list. Each device found in the registry for this config is
     * removed from that list and added once to the edit list.
     */
    void btnContinueFromMain_actionPerformed(ActionEvent e) {
        String devName = "";

        String strConfigName = (String) cboConfigName.getSelectedItem();
        // Null when the combo is empty and nothing was typed; empty text is checked separately
        // below.
        if (strConfigName == null) {
            lblMainError.setText("Error: Please select or enter a config name");
            return;
        }

        if (strConfigName.compareTo("") == 0) {
            lblMainError.setText("Error: Please select or enter a config name");
            return;
        }

        lblMainError.setText("");

        cboDeviceToConfigure.removeAllItems();
        cboDeviceToEdit.removeAllItems();
        //Add the device name ONLY if it is not already configured.
        cboDeviceToConfigure.addItem("MX8XX");
        cboDeviceToConfigure.addItem("PINpad 1000");
        cboDeviceToConfigure.addItem("SC5000");
        cboDeviceToConfigure.addItem("CR 600");

        //Now get the list of devices using the Properties file for this Config Name
        JposEntryRegistry reg = JposServiceLoader.getManager().getEntryRegistry();
        reg.load(); // reload the registry
        Enumeration e1 = reg.getEntries();
        while (e1.hasMoreElements()) {
            JposEntry entry = (JposEntry) e1.nextElement();

            String strConfigName1 = (String) entry.getPropertyValue("configName");
            if (strConfigName1 == null) {
                continue;
            }

            // The config match here is exact and case-sensitive, unlike the case-insensitive
            // matches in the other handlers. An entry stored as Store is therefore not listed
            // while working on store.
            if (strConfigName1.compareTo((String) cboConfigName.getSelectedItem()) == 0) {
                devName = (String) entry.getPropertyValue("deviceName");
                //Check both lower and upper case device names
                if (devName.compareToIgnoreCase(PropertiesAdmin.OMNI7KDEVICE) == 0) {
                    // removeItem does nothing when the label is absent, as for labels never added
                    // to the configure list above. Those devices still reach the edit list.
                    cboDeviceToConfigure.removeItem("OMNI 7xxx");
                    // Each service has its own entry, so one device appears several times in this
                    // loop; the presence check keeps one edit item per device.
                    if (IsConfigNamePresent(cboDeviceToEdit, "OMNI 7xxx") == false) {
                        cboDeviceToEdit.addItem("OMNI 7xxx");
                    }
                    continue;
                }

                if (devName.compareToIgnoreCase(PropertiesAdmin.EVERESTDEVICE) == 0) {
                    cboDeviceToConfigure.removeItem("Everest+");
                    if (IsConfigNamePresent(cboDeviceToEdit, "Everest+") == false) {
                        cboDeviceToEdit.addItem("Everest+");
                    }
                    continue;
                }

                if (devName.compareToIgnoreCase(PropertiesAdmin.PP1000DEVICE) == 0) {
                    cboDeviceToConfigure.removeItem("PINpad 1000");
                    if (IsConfigNamePresent(cboDeviceToEdit, "PINpad 1000") == false) {
                        cboDeviceToEdit.addItem("PINpad 1000");
                    }
                    continue;
                }

                if (devName.compareToIgnoreCase(PropertiesAdmin.MX8XXDEVICE) == 0) {
                    cboDeviceToConfigure.removeItem("MX8XX");
                    if (IsConfigNamePresent(cboDeviceToEdit, "MX8XX") == false) {
                        cboDeviceToEdit.addItem("MX8XX");
                    }
                    continue;
                }

                if (devName.compareToIgnoreCase(PropertiesAdmin.CR600DEVICE) == 0) {
                    cboDeviceToConfigure.removeItem("CR 600");
                    if (IsConfigNamePresent(cboDeviceToEdit, "CR 600") == false) {
                        cboDeviceToEdit.addItem("CR 600");
                    }
                    continue;
                }

                if (devName.compareToIgnoreCase(PropertiesAdmin.SC5000DEVICE) == 0) {
                    cboDeviceToConfigure.removeItem("SC5000");
                    if (IsConfigNamePresent(cboDeviceToEdit, "SC5000") == false) {
                        cboDeviceToEdit.addItem("SC5000");
                    }
                    continue;
                }
            }

        }

        // The device panel goes into the center slot in place of the main panel. The type screen
        // is moved back into jPanelDeviceSelection's center, where an earlier step may have left
        // the comm or passthrough panel.
        cpMain.add(jPanelDeviceSelection, BorderLayout.CENTER);
        jPanelMain.setVisible(false);
        jPanelDeviceSelection.setVisible(true);
        jPanelDeviceSelection.add(jPanelDeviceType, BorderLayout.CENTER);
        jPanelDeviceCommSettings.setVisible(false);
        jPanelDeviceType.setVisible(true);
    }

    /**
     * Re-adds the main panel to the center and hides device selection. The device combos keep
     * their contents until the next Continue rebuilds them.
     */
    void btnBackFromDeviceType_actionPerformed(ActionEvent e) {
        cpMain.add(jPanelMain, BorderLayout.CENTER);
        jPanelDeviceSelection.setVisible(false);
        jPanelMain.setVisible(true);
    }

    /**
     * Restores the TCP/IP state for an entry whose PROTCLASSNAME is the TCP/IP manager. TCP/IP is
     * checked, the serial controls are disabled with the timeout reset to 2000, and IP and port
     * are enabled. SetTCPIPValues fills the fields afterwards.
     */
    void SelectTCPIPComm() {
        chkTcpipComm.setSelected(true);
        chkSerialComm.setSelected(false);
        lblPort.setEnabled(false);
        cboPort.setEnabled(false);
        lblBaudrate.setEnabled(false);
        cboBaudrate.setEnabled(false);
        lblDatabits.setEnabled(false);
        cboDatabits.setEnabled(false);
        lblParity.setEnabled(false);
        cboParity.setEnabled(false);
        lblStopbits.setEnabled(false);
        cboStopbits.setEnabled(false);
        lblTimeout.setEnabled(false);
        txtTimeout.setEnabled(false);
        txtTimeout.setText("2000");
        lblDevIP.setEnabled(true);
        txtDevIP.setEnabled(true);
        lblDevPort.setEnabled(true);
        txtDevPort.setEnabled(true);
    }

    /**
     * Mirror of SelectTCPIPComm for serial entries. LoadSerialValues replaces the 2000 timeout
     * written here when the entry stores CommTimeout.
     */
    void SelectSerialComm() {
        chkSerialComm.setSelected(true);
        chkTcpipComm.setSelected(false);
        lblPort.setEnabled(true);
        cboPort.setEnabled(true);
        lblBaudrate.setEnabled(true);
        cboBaudrate.setEnabled(true);
        lblDatabits.setEnabled(true);
        cboDatabits.setEnabled(true);
        lblParity.setEnabled(true);
        cboParity.setEnabled(true);
        lblStopbits.setEnabled(true);
        cboStopbits.setEnabled(true);
        lblTimeout.setEnabled(true);
        txtTimeout.setEnabled(true);
        txtTimeout.setText("2000");
        lblDevIP.setEnabled(false);
        txtDevIP.setEnabled(false);
        lblDevPort.setEnabled(false);
        txtDevPort.setEnabled(false);
    }

    /**
     * Selects stored serial values in the combos. In the non-editable combos a value not in the
     * list leaves the current selection. cboPort, made editable in DefaultCommControls, shows any
     * stored port name.
     */
    void LoadSerialValues(JposEntry entry) {
        String strDummy = "";
        Integer iCommTimeOut = new Integer(0);

        strDummy = (String) entry.getPropertyValue("portName");
        if (strDummy != null) {
            cboPort.setSelectedItem(strDummy);
        }

        strDummy = (String) entry.getPropertyValue("baudRate");
        if (strDummy != null) {
            cboBaudrate.setSelectedItem(strDummy);
        }

        strDummy = (String) entry.getPropertyValue("dataBits");
        if (strDummy != null) {
            cboDatabits.setSelectedItem(strDummy);
        }

        strDummy = (String) entry.getPropertyValue("parity");
        if (strDummy != null) {
            cboParity.setSelectedItem(strDummy);
        }

        strDummy = (String) entry.getPropertyValue("stopBits");
        if (strDummy != null) {
            cboStopbits.setSelectedItem(strDummy);
        }

        // setCommProperties stores CommTimeout as an Integer, hence the cast.
        iCommTimeOut = (Integer) entry.getPropertyValue("CommTimeout");
        if (iCommTimeOut != null) {
            txtTimeout.setText(iCommTimeOut.toString());
        }
    }

    /**
     * Fills the device IP and port fields. DEVPORTNUMBER is an Integer and is shown through
     * toString.
     */
    void SetTCPIPValues(JposEntry entry) {
        String strDummy = "";
        Integer iDummy = new Integer(0);

        strDummy = (String) entry.getPropertyValue("DEVIPADDRESS");
        if (strDummy != null) {
            txtDevIP.setText(strDummy);
        }

        iDummy = (Integer) entry.getPropertyValue("DEVPORTNUMBER");
        if (iDummy != null) {
            txtDevPort.setText(iDummy.toString());
        }
    }


    /**
     * Each entry holds one service, so this sets the checkbox and fields for that service only and
     * returns. ContinueFromDeviceSelectionScreen calls it once per entry of the device, so the
     * checkboxes add up across entries. A field whose property is missing gets null text, which
     * clears it.
     */
    void LoadServiceTypeValues(JposEntry entry) {
        String strVal = "";

        strVal = (String) entry.getPropertyValue("serviceType");

        if (strVal == null) {
            return;
        }

        if (strVal.compareToIgnoreCase(PropertiesAdmin.DISPLAYSERVICE) == 0) {
            chkLineDisplay.setSelected(true);

            // Any stored value other than "1" unchecks the box.
            strVal = (String) entry.getPropertyValue("XDTXResp");
            if (strVal != null) {
                if ( strVal.equals("1") ) {
                    chkXDTXResp.setSelected(true);
                } else {
                    chkXDTXResp.setSelected(false);
                }
            } else {
                //Selected when the property is missing
                chkXDTXResp.setSelected(true);
            }
            return;
        }

        if (strVal.compareToIgnoreCase(PropertiesAdmin.PINPADSERVICE) == 0) {
            chkPinpad.setSelected(true);
            strVal = (String) entry.getPropertyValue("ENCRYPTION");
            cboPINEncryption.setSelectedItem(strVal);

            strVal = (String) entry.getPropertyValue("WORKINGKEY");
            txtWorkingKey.setText(strVal);
            return;
        }

        if (strVal.compareToIgnoreCase(PropertiesAdmin.MSRSERVICE) == 0) {
            chkMSR.setSelected(true);

            strVal = (String) entry.getPropertyValue("MSRFORM");
            txtMSRFormName.setText(strVal);
            return;
        }

        if (strVal.compareToIgnoreCase(PropertiesAdmin.KEYBOARDSERVICE) == 0) {
            chkKeypad.setSelected(true);
            strVal = (String) entry.getPropertyValue("KEYMAPPROPS");
            txtKeypadPropFile.setText(strVal);

            strVal = (String) entry.getPropertyValue("KBFORM");
            txtKeypadFormName.setText(strVal);
            return;
        }

        if (strVal.compareToIgnoreCase(PropertiesAdmin.SIGCAPSERVICE) == 0) {
            chkSigCap.setSelected(true);

            strVal = (String) entry.getPropertyValue("SIGCAP_FORM");
            txtSigcapFormName.setText(strVal);
            return;
        }

        if (strVal.compareToIgnoreCase(PropertiesAdmin.VFFORMSERVICE) == 0) {
            chkForm.setSelected(true);
            // Form entries keep their form name under SIGCAP_FORM. The serviceType test, not the
            // key, sends it to txtFrmDispSig instead of txtSigcapFormName.
            strVal = (String) entry.getPropertyValue("SIGCAP_FORM");
            txtFrmDispSig.setText(strVal);
            return;
        }

        if (strVal.compareToIgnoreCase(PropertiesAdmin.MICRSERVICE) == 0) {
            chkMICR.setSelected(true);
            strVal = (String) entry.getPropertyValue("CR600PROPS");
            txtMicrPropFile.setText(strVal);
            return;
        }
    }

    /**
     * Resets the passthrough controls. When PASSTENABLE is TRUE, ignoring case, it checks the box,
     * enables the controls and restores the stored port and timeout.
     */
    private void LoadPassthroughVales(JposEntry entry) {
        String strDummy = "";
        Integer iPasstPort = new Integer(0);

        //By default disable all Passthrough controls initially
        chkPassThroughEnabled.setSelected(false);
        lblPassthroughPort.setEnabled(false);
        cboPassthroughPort.setEnabled(false);
        lblPassthroughTimeout.setEnabled(false);
        txtPassthroughTimeout.setEnabled(false);
        lblPassthroughError.setText("");

        strDummy = (String) entry.getPropertyValue("PASSTENABLE");
        if (strDummy.compareToIgnoreCase("TRUE") == 0) {
            chkPassThroughEnabled.setSelected(true);
            lblPassthroughPort.setEnabled(true);
            cboPassthroughPort.setEnabled(true);
            lblPassthroughTimeout.setEnabled(true);
            txtPassthroughTimeout.setEnabled(true);

            iPasstPort = (Integer) entry.getPropertyValue("PASSTPORT");
            if (iPasstPort != null) {
                // The port is stored as an Integer and converted to text to match the items 1 to
                // 3.
                cboPassthroughPort.setSelectedItem(iPasstPort.toString());
            }

            if (entry.getPropertyValue("PASSTTIMEOUT") != null) {
                strDummy = ( (Integer) entry.getPropertyValue("PASSTTIMEOUT")).toString();
            }
            if (strDummy != null) {
                txtPassthroughTimeout.setText(strDummy);
            }
        } else {
            chkPassThroughEnabled.setSelected(false);
            lblPassthroughPort.setEnabled(false);
            cboPassthroughPort.setEnabled(false);
            lblPassthroughTimeout.setEnabled(false);
            txtPassthroughTimeout.setEnabled(false);
        }
    }

    void LoadProxySettingValues(JposEntry entry) {
        /*Load the Proxy configuration */
        m_strProxyStartup = (String) entry.getPropertyValue("PROXYSTARTUP");
        if (m_strProxyStartup == null || m_strProxyStartup.compareToIgnoreCase("") == 0) {
            m_strProxyStartup = "local";
        }

        m_strProxyIP = (String) entry.getPropertyValue("PROXYIPADDRESS");
        if (m_strProxyIP == null || m_strProxyIP.compareToIgnoreCase("") == 0) {
            m_strProxyIP = "127.0.0.1";
        }

        m_iProxyPortNum = (Integer) entry.getPropertyValue("PROXYPORTNUMBER");

        if (m_iProxyPortNum == null) {
            m_iProxyPortNum = new Integer(9800);
        }

    }

    /**
     * Resets the comm screen. Each combo is refilled from scratch, with removeAllItems first so
     * repeated calls do not duplicate items. cboPort is made editable for unlisted port names,
     * both connection types are unchecked and their controls disabled, and the timeout text is set
     * to 2000.
     */
    void DefaultCommControls() {
        chkSerialComm.setEnabled(true);
        chkTcpipComm.setEnabled(true);
        cboPort.removeAllItems();
        cboPort.addItem("COM1");
        cboPort.addItem("COM2");
        cboPort.addItem("COM3");
        cboPort.addItem("COM4");
        cboPort.addItem("COM5");
        cboPort.addItem("COM6");
        cboPort.addItem("COM7");
        cboPort.addItem("COM8");
        cboPort.addItem("COM9");

        cboPort.setEditable(true);

        // Refilling selects each list's first item, so COM1, 300, 7, Even and 1 are shown until
        // LoadSerialValues selects stored values.
        cboBaudrate.removeAllItems();
        cboBaudrate.addItem("300");
        cboBaudrate.addItem("600");
        cboBaudrate.addItem("1200");
        cboBaudrate.addItem("2400");
        cboBaudrate.addItem("4800");
        cboBaudrate.addItem("9600");
        cboBaudrate.addItem("19200");
        cboBaudrate.addItem("38400");
        cboBaudrate.addItem("115200");

        cboDatabits.removeAllItems();
        cboDatabits.addItem("7");
        cboDatabits.addItem("8");

        cboParity.removeAllItems();
        cboParity.addItem("Even");
        cboParity.addItem("Odd");
        cboParity.addItem("None");

        cboStopbits.removeAllItems();
        cboStopbits.addItem("1");
        cboStopbits.addItem("2");

        chkSerialComm.setSelected(false);
        lblPort.setEnabled(false);
        cboPort.setEnabled(false);
        lblBaudrate.setEnabled(false);
        cboBaudrate.setEnabled(false);
        lblDatabits.setEnabled(false);
        cboDatabits.setEnabled(false);
        lblParity.setEnabled(false);
        cboParity.setEnabled(false);
        lblStopbits.setEnabled(false);
        cboStopbits.setEnabled(false);
        lblTimeout.setEnabled(false);
        txtTimeout.setEnabled(false);
        txtTimeout.setText("2000");

        chkTcpipComm.setSelected(false);
        lblDevIP.setEnabled(false);
        txtDevIP.setEnabled(false);
        lblDevPort.setEnabled(false);
        txtDevPort.setEnabled(false);

        lblCommError.setText("");
    }

    /**
     * Same reset as the start of LoadPassthroughVales, for devices with no stored entries. The
     * timeout text is left as it was.
     */
    private void DefaultPassthroughControls() {
        /*By default disable controls. Later these will be set to
    	  appropriate values and set to enabled/disabled*/
        chkPassThroughEnabled.setSelected(false);
        lblPassthroughPort.setEnabled(false);
        cboPassthroughPort.setEnabled(false);
        lblPassthroughTimeout.setEnabled(false);
        txtPassthroughTimeout.setEnabled(false);
        lblPassthroughError.setText("");
    }

    /*
     	Display the comm or passthrough settings screen based on the device
     */
    void ContinueFromDeviceSelectionScreen(String strDevice) {
        m_strSelectedDevice = strDevice;

        /*Set all comm controls to default values (disabled and unchecked)*/
        DefaultCommControls();

        /*Set all passthrough controls to default values (disabled and unchecked)*/
        DefaultPassthroughControls();

        //By default clear all selections.
        chkLineDisplay.setSelected(false);
        chkPinpad.setSelected(false);
        chkMSR.setSelected(false);
        chkKeypad.setSelected(false);
        chkSigCap.setSelected(false);
        chkForm.setSelected(false);
        chkMICR.setSelected(false);
        JposEntryRegistry reg = JposServiceLoader.getManager().getEntryRegistry();
        reg.load(); // reload the registry
        Enumeration e = reg.getEntries();
        String strConfigName = "", strDeviceName = "", strPassthroughManager = "";

        String currDevice = GetInternalDeviceName(m_strSelectedDevice);

        while (e.hasMoreElements()) {
            JposEntry entry = (JposEntry) e.nextElement();
            strConfigName = (String) entry.getPropertyValue("configName");
            strDeviceName = (String) entry.getPropertyValue("deviceName");
            if (strConfigName == null || strDeviceName == null) {
                continue;
            }
            // The config match here ignores case.
            if (strConfigName.compareToIgnoreCase((String) cboConfigName.getSelectedItem()) != 0) {
                continue;
            }
            if (strDeviceName.compareToIgnoreCase(currDevice) != 0) {
                continue;
            }

            // Only the TCP/IP manager class restores TCP/IP controls. Any other class, including
            // the passthrough managers, restores serial controls.
            strPassthroughManager = (String) entry.getPropertyValue("PROTCLASSNAME");
            if (strPassthroughManager.compareToIgnoreCase("com.solralio.javapos.devices.TCPIPDeviceManager") == 0) {
                SelectTCPIPComm();
                SetTCPIPValues(entry);
            } else {
                SelectSerialComm();
                LoadSerialValues(entry);
            }

            // Comm, service, passthrough and proxy values are loaded from each matching entry in
            // turn, so for values repeated on each entry the last one read wins.
            LoadServiceTypeValues(entry);

            LoadPassthroughVales(entry);
            LoadProxySettingValues(entry);

        } //while

        // Direct-connection labels go straight to the comm screen, and all other labels go to the
        // passthrough screen first.
        if (m_strSelectedDevice.compareToIgnoreCase("OMNI 7xxx") == 0 ||
            m_strSelectedDevice.compareToIgnoreCase("Everest+") == 0 ||
            m_strSelectedDevice.compareToIgnoreCase("OMNI 1450") == 0 ||
            m_strSelectedDevice.compareToIgnoreCase("MX8XX") == 0
            ) {
            /*
             OMNI 7xxx, OMNI 1450, Everest+ and MX8XX have no passthrough settings;
             show the comm settings screen
             */
            cpMain.add(jPanelDeviceSelection, BorderLayout.CENTER);
            jPanelMain.setVisible(false);
            jPanelDeviceSelection.setVisible(true);
            jPanelDeviceSelection.add(jPanelDeviceCommSettings, BorderLayout.CENTER);
            jPanelDeviceType.setVisible(false);
            jPanelDeviceCommSettings.setVisible(true);

        } else { //isPassthroughDevice
            jPanelMain.setVisible(false);
            jPanelDeviceType.setVisible(false);

            cpMain.add(jPanelDeviceSelection, BorderLayout.CENTER);
            jPanelDeviceSelection.setVisible(true);
            jPanelDeviceSelection.add(jPanelPassthroughSettings, BorderLayout.CENTER);
            jPanelPassthroughSettings.setVisible(true);

            lblPassthroughError.setText("");
        }
    }

    /**
     * Configure path. It resets the proxy values so a new device does not inherit those of a
     * device edited earlier, and sets m_bConfigureDevice so btnContinueFromPassthrough takes proxy
     * values from the host entry.
     */
    void btnContinueFromDevice_actionPerformed(ActionEvent e) {
        m_bConfigureDevice = true;

        m_strProxyStartup = "local";
        m_strProxyIP = "127.0.0.1";
        m_iProxyPortNum = new Integer(9800);

        //Get the selected device
        String strDeviceName = (String) cboDeviceToConfigure.getSelectedItem();

        // Null when the configure list is empty, meaning every offered label is already configured
        // for this config; the click then does nothing.
        if (strDeviceName != null) {
            ContinueFromDeviceSelectionScreen(strDeviceName);
        }
    }

    /**
     * Back from comm settings goes to device type for the four direct labels and to the
     * passthrough screen for others, the reverse of the forward path.
     */
    void btnBackFromCommSettings_actionPerformed(ActionEvent e) {
        /*Devices without passthrough go back to the device selection screen*/
        if (m_strSelectedDevice.compareToIgnoreCase("OMNI 7xxx") == 0 ||
            m_strSelectedDevice.compareToIgnoreCase("Everest+") == 0 ||
            m_strSelectedDevice.compareToIgnoreCase("OMNI 1450") == 0 ||
            m_strSelectedDevice.compareToIgnoreCase("MX8XX") == 0) {
            jPanelDeviceSelection.add(jPanelDeviceType, BorderLayout.CENTER);
            jPanelDeviceCommSettings.setVisible(false);
            jPanelDeviceType.setVisible(true);
        } else { //Going back to the passthrough settings
            jPanelDeviceSelection.add(jPanelPassthroughSettings, BorderLayout.CENTER);
            jPanelDeviceCommSettings.setVisible(false);

            jPanelPassthroughSettings.setVisible(true);
            lblPassthroughError.setText("");
        }
    }


    void btnContinueFromCommSettings_actionPerformed(ActionEvent e) {
        if (chkSerialComm.isSelected() == false && chkTcpipComm.isSelected() == false) {
            lblCommError.setText("Error: Please select either serial or tcp/ip communication");
            return;
        }

        if (chkSerialComm.isSelected()) {
            if (isNumeric(txtTimeout.getText()) == false) {
                lblCommError.setText("Error: Please enter numeric value for timeout");
                return;
            }
        }

        if (chkTcpipComm.isSelected()) {
            if (txtDevIP.getText().compareTo("") == 0) {
                lblCommError.setText("Error: Please enter the device IP address");
                return;
            }

            if (isValidIP(txtDevIP.getText()) == false) {
                lblCommError.setText("Error: The IP address should be in the format nnn.nnn.nnn.nnn");
                return;
            }

            if (isNumeric(txtDevPort.getText()) == false) {
                lblCommError.setText("Error: Please enter numeric value for device port number");
                return;
            }

            //If the port number length greater than 5 show other error message
            if (txtDevPort.getText().length() > 5) {
                // Length, not value, is tested: 99999 passes and 123456 fails, and a leading sign
                // counts as a character.
                lblCommError.setText("Error: Too big value for device port number");
                return;
            }
        }

        lblCommError.setText("");
        jPanelDeviceSelection.setVisible(false);
        cpMain.add(jPanelServiceSelection, BorderLayout.CENTER);
        jPanelServiceSelection.setVisible(true);
        jPanelServiceSelection.add(jPanelServiceType, BorderLayout.CENTER);
        jPanelServiceProperties.setVisible(false);
        jPanelServiceType.setVisible(true);

        //By default disable all the devices
        chkLineDisplay.setEnabled(false);
        chkPinpad.setEnabled(false);
        chkMSR.setEnabled(false);
        chkKeypad.setEnabled(false);
        chkSigCap.setEnabled(false);
        chkForm.setEnabled(false);
        chkMICR.setEnabled(false);

        // Enable table for labels that reach service types through comm settings: each branch
        // enables that label's services, and the final else covers the remaining pinpad labels.
        // btnContinueFromPassthrough has its own, different table for passthrough devices, so the
        // two tables must be changed together.
        if (m_strSelectedDevice.compareToIgnoreCase("OMNI 7xxx") == 0) {
            chkLineDisplay.setEnabled(true);
            chkPinpad.setEnabled(true);
            chkMSR.setEnabled(true);
            chkKeypad.setEnabled(true);
            chkSigCap.setEnabled(true);
        } else if (m_strSelectedDevice.compareToIgnoreCase("MX8XX") == 0) {
            chkLineDisplay.setEnabled(true);
            chkPinpad.setEnabled(true);
            chkMSR.setEnabled(true);
            chkKeypad.setEnabled(true);
            chkSigCap.setEnabled(true);
            chkForm.setEnabled(true);
        } else if (m_strSelectedDevice.compareToIgnoreCase("Everest+") == 0) {
            chkLineDisplay.setEnabled(true);
            chkPinpad.setEnabled(true);
            chkMSR.setEnabled(true);
            chkKeypad.setEnabled(true);
        } else if (m_strSelectedDevice.compareToIgnoreCase("OMNI 1450") == 0) {
            chkLineDisplay.setEnabled(true);
            chkPinpad.setEnabled(true);
            chkMSR.setEnabled(true);
            chkKeypad.setEnabled(true);
        }
        // For CR600 device allow MICR service selection
        else if (m_strSelectedDevice.compareToIgnoreCase("CR 600") == 0) {
            chkMICR.setEnabled(true);
        } else if (m_strSelectedDevice.compareToIgnoreCase("SC5000") == 0) {
            chkLineDisplay.setEnabled(true);
            chkPinpad.setEnabled(true);
            chkKeypad.setEnabled(true);
            chkMSR.setEnabled(true);
        } else {
            // PINpad devices
            chkLineDisplay.setEnabled(true);
            chkPinpad.setEnabled(true);
            chkKeypad.setEnabled(true);
        }

        lblServiceTypeError.setText("");
    }

    /**
     * Back from service types: direct labels return to comm settings. Other labels return to
     * passthrough settings when passthrough is checked and to comm settings otherwise, matching
     * how btnContinueFromPassthrough moved forward.
     */
    void btnBackFromServiceType_actionPerformed(ActionEvent e) {

        if (m_strSelectedDevice.compareToIgnoreCase("OMNI 7xxx") == 0 ||
            m_strSelectedDevice.compareToIgnoreCase("Everest+") == 0 ||
            m_strSelectedDevice.compareToIgnoreCase("OMNI 1450") == 0 ||
            m_strSelectedDevice.compareToIgnoreCase("MX8XX") == 0) {
            jPanelServiceSelection.setVisible(false);
            cpMain.add(jPanelDeviceSelection, BorderLayout.CENTER);
            jPanelDeviceSelection.setVisible(true);
            jPanelDeviceSelection.add(jPanelDeviceCommSettings, BorderLayout.CENTER);
            jPanelDeviceType.setVisible(false);
            jPanelDeviceCommSettings.setVisible(true);
        } else {
            //Go back to passthrough settings
            if (chkPassThroughEnabled.isSelected()) {
                jPanelServiceSelection.setVisible(false);
                cpMain.add(jPanelDeviceSelection, BorderLayout.CENTER);
                jPanelDeviceSelection.setVisible(true);
                jPanelDeviceSelection.add(jPanelPassthroughSettings, BorderLayout.CENTER);
                jPanelDeviceType.setVisible(false);
                jPanelDeviceCommSettings.setVisible(false);
                jPanelPassthroughSettings.setVisible(true);
                lblPassthroughError.setText("");
            } else {
                jPanelServiceSelection.setVisible(false);
                cpMain.add(jPanelDeviceSelection, BorderLayout.CENTER);
                jPanelDeviceSelection.setVisible(true);
                jPanelDeviceSelection.add(jPanelDeviceCommSettings, BorderLayout.CENTER);
                jPanelDeviceType.setVisible(false);
                jPanelPassthroughSettings.setVisible(false);
                jPanelDeviceCommSettings.setVisible(true);
            }
        }

    }

    /**
     * Requires at least one checked service. It then grows the frame to show the properties panel,
     * disables all property controls and re-enables those of each checked and enabled service.
     */
    void btnContinueFromServiceType_actionPerformed(ActionEvent e) {

        if (chkLineDisplay.isSelected() == false && chkPinpad.isSelected() == false &&
            chkMSR.isSelected() == false && chkKeypad.isSelected() == false &&
            chkSigCap.isSelected() == false && chkForm.isSelected() == false && chkMICR.isSelected() == false) {
            lblServiceTypeError.setText("Error: Select atleast one service type");
            return;
        }

        lblServiceTypeError.setText("");
        this.setSize(new Dimension(500, 520)); //increased height for adding additional controls
        jPanelServiceSelection.add(jPanelServiceProperties, BorderLayout.CENTER);
        jPanelServiceType.setVisible(false);
        jPanelServiceProperties.setVisible(true);

        lblServicePropertiesError.setText("");
        //Disable all controls by default
        lblPinpadProps.setEnabled(false);
        lblPinEncryption.setEnabled(false);
        cboPINEncryption.setEnabled(false);
        lblWorkingKey.setEnabled(false);
        txtWorkingKey.setEnabled(false);

        lblMicrProps.setEnabled(false);
        lblMicrPropFile.setEnabled(false);
        txtMicrPropFile.setEnabled(false);
        btnMICRFileChooser.setEnabled(false);

        lblKeypadProps.setEnabled(false);
        lblKeypadPropFile.setEnabled(false);
        txtKeypadPropFile.setEnabled(false);
        btnKeyboardFileChooser.setEnabled(false);
        lblKeypadFormName.setEnabled(false);
        txtKeypadFormName.setEnabled(false);

        lblMSRProps.setEnabled(false);
        lblMSRFormName.setEnabled(false);
        txtMSRFormName.setEnabled(false);

        lblSigcapProps.setEnabled(false);
        lblSigcapFormName.setEnabled(false);
        txtSigcapFormName.setEnabled(false);

        // Line display controls are enabled whatever services are checked.
        lblLindeDispProp.setEnabled(true);
        chkXDTXResp.setEnabled(true);

        //Enable only the related controls
        if (chkPinpad.isEnabled() && chkPinpad.isSelected()) {
            lblPinpadProps.setEnabled(true);
            lblPinEncryption.setEnabled(true);
            cboPINEncryption.setEnabled(true);
            // The working key is editable only under M/S. Under DUKPT its field is disabled but
            // keeps its text, which StoreJposEntries still writes.
            if ( ( (String) cboPINEncryption.getSelectedItem()).compareTo("DUKPT") == 0) {
                lblWorkingKey.setEnabled(false);
                txtWorkingKey.setEnabled(false);
            } else {
                lblWorkingKey.setEnabled(true);
                txtWorkingKey.setEnabled(true);
            }
        }

        if (chkMICR.isEnabled() && chkMICR.isSelected()) {
            lblMicrProps.setEnabled(true);
            lblMicrPropFile.setEnabled(true);
            txtMicrPropFile.setEnabled(true);
            btnMICRFileChooser.setEnabled(true);
        }

        if (chkKeypad.isEnabled() && chkKeypad.isSelected()) {
            lblKeypadProps.setEnabled(true);
            lblKeypadPropFile.setEnabled(true);
            txtKeypadPropFile.setEnabled(true);
            btnKeyboardFileChooser.setEnabled(true);

            // The keypad form name is offered for one label only.
            if (m_strSelectedDevice.compareToIgnoreCase("MX8XX") == 0) {
                lblKeypadFormName.setEnabled(true);
                txtKeypadFormName.setEnabled(true);
            }

        }

        if (chkMSR.isEnabled() && chkMSR.isSelected()) {
            lblMSRProps.setEnabled(true);
            lblMSRFormName.setEnabled(true);
            txtMSRFormName.setEnabled(true);
        }

        if (chkSigCap.isEnabled() && chkSigCap.isSelected()) {
            lblSigcapProps.setEnabled(true);
            lblSigcapFormName.setEnabled(true);
            txtSigcapFormName.setEnabled(true);
        }

    }

    /**
     * Returns to service types and sets the frame to 400 by 300; entered property values stay in
     * their fields.
     */
    void btnBackFromServiceProps_actionPerformed(ActionEvent e) {
        jPanelServiceSelection.add(jPanelServiceType, BorderLayout.CENTER);
        jPanelServiceProperties.setVisible(false);
        jPanelServiceType.setVisible(true);
        lblServicePropertiesError.setText("");
        this.setSize(new Dimension(400, 300));
    }

    /**
     * Returns to the main screen without saving. Wizard fields such as m_strSelectedDevice keep
     * their values until the next device is chosen.
     */
    void btnBackToMain_actionPerformed(ActionEvent e) {
        jPanelServiceSelection.setVisible(false);
        cpMain.add(jPanelMain, BorderLayout.CENTER);
        jPanelMain.setVisible(true);
        lblServicePropertiesError.setText("");
        this.setSize(new Dimension(400, 300));
    }

    /**
     * Validates the pinpad settings and writes all entries through StoreJposEntries. It then
     * updates the combos so a typed config name joins the list and the saved device moves to the
     * edit list. The screen stays on the properties panel after saving.
     */
    void btnSave_actionPerformed(ActionEvent e) {
        String strVal = "";

        lblServicePropertiesError.setText("");

        if (chkPinpad.isEnabled() && chkPinpad.isSelected()) {
            strVal = (String) cboPINEncryption.getSelectedItem();
            if (strVal.compareTo("") == 0) {
                lblServicePropertiesError.setText("Error: Select either DUKPT or Master Session");
                return;
            }

            // Master/session keys must be exactly 16 characters. Only the length is tested, so
            // 0123456789ABCDEF passes and a 15-character key fails.
            if (strVal.compareToIgnoreCase("M/S") == 0) {
                if (txtWorkingKey.getText().compareTo("") == 0) {
                    lblServicePropertiesError.setText("Error: Please enter working key");
                    return;
                }

                if (txtWorkingKey.getText().length() != 16) {
                    lblServicePropertiesError.setText("Error: Working key must be 16 digits");
                    return;
                }
            }
        }

        lblServicePropertiesError.setText("");
        StoreJposEntries();

        // A config name typed into the combo joins its list after the first save.
        if (IsConfigNamePresent(cboConfigName, (String) cboConfigName.getSelectedItem()) == false) {
            cboConfigName.addItem( (String) cboConfigName.getSelectedItem());
        }

        // The saved device is m_strSelectedDevice, also when editing; then it is not in
        // cboDeviceToConfigure, so removeItem does nothing, and it is already in the edit combo.
        String strDeviceName = m_strSelectedDevice;
        //Remove the device name from this list
        //This device cannot be configured again for this config
        //Now you can only edit this device
        cboDeviceToConfigure.removeItem(strDeviceName);
        if (IsConfigNamePresent(cboDeviceToEdit, strDeviceName) == false) {
            cboDeviceToEdit.addItem(strDeviceName);
        }
        cboDeviceToEdit.setSelectedItem(strDeviceName);
    }

    /**
     * Keeps serial and TCP/IP exclusive: checking serial unchecks TCP/IP and swaps which fields
     * are enabled. Unchecking serial leaves neither box checked, which btnContinueFromCommSettings
     * reports as an error.
     */
    void chkSerialComm_actionPerformed(ActionEvent e) {
        if (chkSerialComm.isSelected()) {
            chkTcpipComm.setSelected(false);
            lblDevIP.setEnabled(false);
            txtDevIP.setEnabled(false);
            lblDevPort.setEnabled(false);
            txtDevPort.setEnabled(false);

            lblPort.setEnabled(true);
            cboPort.setEnabled(true);
            lblBaudrate.setEnabled(true);
            cboBaudrate.setEnabled(true);
            lblDatabits.setEnabled(true);
            cboDatabits.setEnabled(true);
            lblParity.setEnabled(true);
            cboParity.setEnabled(true);
            lblStopbits.setEnabled(true);
            cboStopbits.setEnabled(true);
            lblTimeout.setEnabled(true);
            txtTimeout.setEnabled(true);
        } else {
            lblPort.setEnabled(false);
            cboPort.setEnabled(false);
            lblBaudrate.setEnabled(false);
            cboBaudrate.setEnabled(false);
            lblDatabits.setEnabled(false);
            cboDatabits.setEnabled(false);
            lblParity.setEnabled(false);
            cboParity.setEnabled(false);
            lblStopbits.setEnabled(false);
            cboStopbits.setEnabled(false);
            lblTimeout.setEnabled(false);
            txtTimeout.setEnabled(false);
        }
    }

    /**
     * Mirror of chkSerialComm_actionPerformed for TCP/IP.
     */
    void chkTcpipComm_actionPerformed(ActionEvent e) {
        if (chkTcpipComm.isSelected()) {
            chkSerialComm.setSelected(false);
            lblPort.setEnabled(false);
            cboPort.setEnabled(false);
            lblBaudrate.setEnabled(false);
            cboBaudrate.setEnabled(false);
            lblDatabits.setEnabled(false);
            cboDatabits.setEnabled(false);
            lblParity.setEnabled(false);
            cboParity.setEnabled(false);
            lblStopbits.setEnabled(false);
            cboStopbits.setEnabled(false);
            lblTimeout.setEnabled(false);
            txtTimeout.setEnabled(false);

            lblDevIP.setEnabled(true);
            txtDevIP.setEnabled(true);
            lblDevPort.setEnabled(true);
            txtDevPort.setEnabled(true);
        } else {
            lblDevIP.setEnabled(false);
            txtDevIP.setEnabled(false);
            lblDevPort.setEnabled(false);
            txtDevPort.setEnabled(false);
        }

    }

    /**
     * Enables the passthrough port and timeout only while the box is checked; the Continue handler
     * reads them only in that case.
     */
    void chkPassThroughEnabled_actionPerformed(ActionEvent e) {
        if (chkPassThroughEnabled.isSelected()) {
            lblPassthroughPort.setEnabled(true);
            cboPassthroughPort.setEnabled(true);
            lblPassthroughTimeout.setEnabled(true);
            txtPassthroughTimeout.setEnabled(true);
        } else {
            lblPassthroughPort.setEnabled(false);
            cboPassthroughPort.setEnabled(false);
            lblPassthroughTimeout.setEnabled(false);
            txtPassthroughTimeout.setEnabled(false);
        }

    }

    /**
     * Back goes to the device type screen, whichever screen led here.
     */
    void btnBackFromPassthrough_actionPerformed(ActionEvent e) {
        lblPassthroughError.setText("");

        //Go back to the device type screen
        jPanelDeviceSelection.add(jPanelDeviceType, BorderLayout.CENTER);
        jPanelPassthroughSettings.setVisible(false);
        jPanelDeviceType.setVisible(true);
    }

    /**
     * With passthrough checked, it validates the timeout, finds the host device entry in this
     * config, copies its comm values into the m_ fields, then shows service types using this
     * label's enable table. With passthrough unchecked, it shows the comm screen limited to
     * serial.
     */
    void btnContinueFromPassthrough_actionPerformed(ActionEvent e) {
        lblPassthroughError.setText("");

        if (chkPassThroughEnabled.isSelected()) {
            if (isNumeric(txtPassthroughTimeout.getText()) == false) {
                lblPassthroughError.setText("Error: Please enter numeric value for passthrough timeout");
                return;
            }

            //Check if the comm settings of a passthrough device are entered or not
            JposEntryRegistry reg = JposServiceLoader.getManager().getEntryRegistry();
            reg.load(); // reload the registry
            Enumeration e1 = reg.getEntries();
            String strConfigName = "", strDeviceName = "";
            boolean bCheck = false;

            while (e1.hasMoreElements()) {

                JposEntry entry = (JposEntry) e1.nextElement();
                strConfigName = (String) entry.getPropertyValue("configName");
                if (strConfigName == null || strConfigName.compareTo("") == 0) {
                    continue;
                }
                if (strConfigName.compareToIgnoreCase( (String) cboConfigName.getSelectedItem()) != 0) {
                    continue;
                }

                strDeviceName = (String) entry.getPropertyValue("deviceName");
                if (strDeviceName == null || strDeviceName.compareTo("") == 0) {
                    continue;
                }

                // The host is the first entry of this config whose deviceName exactly equals one
                // of the four direct device constants; this match is case-sensitive, unlike the
                // one on configName above. The loop breaks there, so when several such devices are
                // configured, the first in registry order is used.
                if (strDeviceName.compareTo(PropertiesAdmin.OMNI7KDEVICE) == 0 ||
                    strDeviceName.compareTo(PropertiesAdmin.EVERESTDEVICE) == 0 ||
                    strDeviceName.compareTo(PropertiesAdmin.OMNI1450DEVICE) == 0 ||
                    strDeviceName.compareTo(PropertiesAdmin.MX8XXDEVICE) == 0) {
                    bCheck = true;

                    m_strComPort = (String) entry.getPropertyValue("portName");
                    m_strBaudrate = (String) entry.getPropertyValue("baudRate");
                    m_strDatabits = (String) entry.getPropertyValue("dataBits");
                    m_strParity = (String) entry.getPropertyValue("parity");
                    m_strStopbits = (String) entry.getPropertyValue("stopBits");

                    // Numbers are turned back into text here, and setCommProperties parses them
                    // again when saving.
                    if (entry.getPropertyValue("CommTimeout") != null) {
                        m_strCommTimeout = ( (Integer) entry.getPropertyValue("CommTimeout")).toString();
                    }

                    m_strDeviceIP = (String) entry.getPropertyValue("DEVIPADDRESS");
                    if (entry.getPropertyValue("DEVPORTNUMBER") != null) {
                        m_strdevicePort = ( (Integer) entry.getPropertyValue("DEVPORTNUMBER")).toString();
                    }

                    m_strPassthroughClassName = (String) entry.getPropertyValue("PROTCLASSNAME");
                    //Only when a new device is added
                    if (m_bConfigureDevice == true) {
                        LoadProxySettingValues(entry);
                    }

                    break;
                } //if
            } //while

            // With no direct device configured in this config there are no comm values to pass
            // through, so the user must configure one first.
            if (bCheck == false) {
                //Show error message
                lblPassthroughError.setText("Error: Please configure the passthrough device");
                return;
            }

            lblPassthroughError.setText("");
            jPanelDeviceSelection.setVisible(false);
            jPanelPassthroughSettings.setVisible(false);
            cpMain.add(jPanelServiceSelection, BorderLayout.CENTER);
            jPanelServiceSelection.setVisible(true);
            jPanelServiceSelection.add(jPanelServiceType, BorderLayout.CENTER);
            jPanelServiceProperties.setVisible(false);
            jPanelServiceType.setVisible(true);

            //By default disable all the devices
            chkLineDisplay.setEnabled(false);
            chkPinpad.setEnabled(false);
            chkMSR.setEnabled(false);
            chkKeypad.setEnabled(false);
            chkSigCap.setEnabled(false);
            chkMICR.setEnabled(false);
            chkForm.setEnabled(false);

            // Enable table for passthrough devices. It differs from the one in
            // btnContinueFromCommSettings; for example, two pinpad labels get no keypad here.
            // Labels missing from every branch leave all services disabled.
            if (m_strSelectedDevice.compareToIgnoreCase("PINpad 1000") == 0) {
                chkPinpad.setEnabled(true);
                chkKeypad.setEnabled(true);
                chkLineDisplay.setEnabled(true);
            } else if (m_strSelectedDevice.compareToIgnoreCase("PINpad 101") == 0) {
                chkPinpad.setEnabled(true);
                chkLineDisplay.setEnabled(true);
            } else if (m_strSelectedDevice.compareToIgnoreCase("PINpad 101a") == 0) {
                chkPinpad.setEnabled(true);
                chkLineDisplay.setEnabled(true);
            } else if (m_strSelectedDevice.compareToIgnoreCase("PINpad 201") == 0) {
                chkPinpad.setEnabled(true);
                chkKeypad.setEnabled(true);
                chkLineDisplay.setEnabled(true);
            } else if (m_strSelectedDevice.compareToIgnoreCase("CR 600") == 0) {
                chkMICR.setEnabled(true);
            } else if (m_strSelectedDevice.compareToIgnoreCase("SC5000") == 0) {
                chkLineDisplay.setEnabled(true);
                chkPinpad.setEnabled(true);
                chkKeypad.setEnabled(true);
                chkMSR.setEnabled(true);
            }

            lblServiceTypeError.setText("");
        } else { //Passthrough is not selected
            // Without passthrough the device uses its own serial port. TCP/IP is disabled and
            // chkTcpipComm stays disabled until DefaultCommControls re-enables it on the next
            // device selection.
            lblPassthroughError.setText("");
            jPanelPassthroughSettings.setVisible(false);
            jPanelDeviceSelection.add(jPanelDeviceCommSettings, BorderLayout.CENTER);
            jPanelDeviceCommSettings.setVisible(true);

            //Only serial communication is allowed here
            chkTcpipComm.setEnabled(false);
            lblDevIP.setEnabled(false);
            txtDevIP.setEnabled(false);
            lblDevPort.setEnabled(false);
            txtDevPort.setEnabled(false);

            lblCommError.setText("");
        }
    }

    /**
     * Deletes each entry of the selected config, for all devices, after a Yes confirmation, then
     * saves and removes the name from the combo.
     */
    void btnDelete_actionPerformed(ActionEvent e) {
        lblMainError.setText("");
        String strConfigName = (String) cboConfigName.getSelectedItem();

        if (strConfigName == null) {
            lblMainError.setText("Error: Please select an existing config name");
            return;
        }
        if (strConfigName.compareTo("") == 0) {
            lblMainError.setText("Error: Please select an existing config name");
            return;
        }

        //Show confirmation message
        lblMainError.setText("");
        int response = JOptionPane.showConfirmDialog(null, "Do you want to delete the Config Name [" + strConfigName + "]?", "Delete Confirmation", JOptionPane.YES_NO_OPTION);
        // Anything other than an explicit "Yes", including closing the dialog, cancels the
        // delete.
        if (response != JOptionPane.YES_OPTION) {
            return;
        }

        //Remove this config name
        if (IsConfigNamePresent(cboConfigName, strConfigName) == false) {
            // A name typed in but not in the list is rejected only after the confirmation dialog,
            // and nothing is removed.
            lblMainError.setText("Error: Please select an existing config name");
            return;
        }
        lblMainError.setText("");

        String strServType = "";
        JposEntryRegistry reg = JposServiceLoader.getManager().getEntryRegistry();
        reg.load(); // reload the registry
        Enumeration e1 = reg.getEntries();
        while (e1.hasMoreElements()) {
            JposEntry entry = (JposEntry) e1.nextElement();
            // strServType holds the configName here, matched ignoring case.
            strServType = (String) entry.getPropertyValue("configName");
            if (strServType != null) {
                if (strServType.compareToIgnoreCase(strConfigName) == 0) {
                    reg.removeJposEntry(entry);
                }
            }

        } //while

        // Save failures are only printed; the combo is updated below either way.
        try {
            reg.save(); // save the registry
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // removeItem matches by equals against the text as typed or selected. The first remaining
        // name is then selected, or the combo is left empty.
        cboConfigName.removeItem(strConfigName);
        if (cboConfigName.getItemCount() > 0) {
            cboConfigName.setSelectedIndex(0);
        }
        lblMainError.setText("");
    }

    /**
     * Edit path: clearing m_bConfigureDevice keeps the proxy values loaded from this device's own
     * entries when the passthrough step runs.
     */
    void btnEdit_actionPerformed(ActionEvent e) {
        m_bConfigureDevice = false;

        //Get the selected device
        String strDeviceName = (String) cboDeviceToEdit.getSelectedItem();

        if (strDeviceName != null) {
            ContinueFromDeviceSelectionScreen(strDeviceName);
        }
    }

    /**
     * Also runs from jbInit when DUKPT first becomes selected, so the working key starts disabled.
     */
    void cboPINEncryption_actionPerformed(ActionEvent e) {

        if ( ( (String) cboPINEncryption.getSelectedItem()).compareTo("DUKPT") == 0) {
            lblWorkingKey.setEnabled(false);
            txtWorkingKey.setEnabled(false);
        } else {
            lblWorkingKey.setEnabled(true);
            txtWorkingKey.setEnabled(true);
        }
    }

    /**
     * Clones the selected config under a name entered in a dialog. Cancel returns null and ends
     * with no message, and an empty name shows an error. Otherwise CopyConfigName does the copy
     * and reports its own errors.
     */
    void btnCopy_actionPerformed(ActionEvent e) {
        lblMainError.setText("");

        //Get the config name which needs to be cloned
        String strConfigName = (String) cboConfigName.getSelectedItem();
        if (strConfigName == null || strConfigName.compareToIgnoreCase("") == 0) {
            lblMainError.setText("Error: Select an existing Config Name");
            return;
        }

        String strInputConfigName;
        strInputConfigName = JOptionPane.showInputDialog(null, "Enter the new config name: ", "Clone Configuration", JOptionPane.QUESTION_MESSAGE);
        if (strInputConfigName == null) {
            return;
        }
        if (strInputConfigName.compareToIgnoreCase("") == 0) {
            lblMainError.setText("Error: Please enter the Config Name");
            return;
        }

        CopyConfigName(strConfigName, strInputConfigName);
    }

    void btnAdvanced_actionPerformed(ActionEvent e) {

        cboProxyStartup.setSelectedItem(m_strProxyStartup);
        txtProxyIP.setText(m_strProxyIP);
        if (m_iProxyPortNum != null) {
            txtProxyPortNum.setText(m_iProxyPortNum.toString());
        }
        if (m_strProxyStartup.compareToIgnoreCase("local") == 0) {
            txtProxyIP.setText("127.0.0.1");
            txtProxyIP.setEnabled(false);
        } else {
            txtProxyIP.setEnabled(true);
        }

        jPanelServiceType.setVisible(false);
        // The proxy panel takes the service type panel's place in the center slot; Back and
        // Continue put the service type panel back.
        jPanelServiceSelection.add(jPanelProxySettings, BorderLayout.CENTER);
        jPanelProxySettings.setVisible(true);
        lblProxySettingsError.setText("");
    }

    /**
     * Edits on the proxy screen are dropped, because the m_ fields change only on Continue.
     */
    void btnBackFromProxySettings_actionPerformed(ActionEvent e) {
        lblProxySettingsError.setText("");
        jPanelProxySettings.setVisible(false);
        jPanelServiceSelection.add(jPanelServiceType, BorderLayout.CENTER);
        jPanelServiceType.setVisible(true);
    }

    void btnContinueFromProxySettings_actionPerformed(ActionEvent e) {
        lblProxySettingsError.setText("");

        if (txtProxyIP.getText().compareToIgnoreCase("") == 0) {
            lblProxySettingsError.setText("Error: Please enter proxy IP address");
            return;
        }

        if (isValidIP(txtProxyIP.getText()) == false) {
            lblProxySettingsError.setText("Error: The IP address should be in the format nnn.nnn.nnn.nnn");
            return;
        }

        if (txtProxyPortNum.getText().compareToIgnoreCase("") == 0) {
            lblProxySettingsError.setText("Error: Please enter proxy port number");
            return;
        }

        if (isNumeric(txtProxyPortNum.getText()) == false) {
            lblProxySettingsError.setText("Error: Please enter numeric value for proxy port number");
            return;
        }

        //If the port number length greater than 5 show other error message
        if (txtProxyPortNum.getText().length() > 5) {
            lblProxySettingsError.setText("Error: Too big value for proxy port number");
            return;
        }

        // The fields are replaced only after all checks pass, so a failed check keeps the previous
        // proxy settings.
        m_strProxyStartup = (String) cboProxyStartup.getSelectedItem();
        m_strProxyIP = txtProxyIP.getText();
        m_iProxyPortNum = new Integer(txtProxyPortNum.getText());

        jPanelProxySettings.setVisible(false);
        jPanelServiceSelection.add(jPanelServiceType, BorderLayout.CENTER);
        jPanelServiceType.setVisible(true);
    }

    /**
     * Picks a property file for MICR, with the chooser's filter set to the properties extension
     * and starting in the working directory. showSaveDialog lets the user name a file that does
     * not exist yet. Cancel leaves the field unchanged, and approval stores the absolute path.
     */
    void btnMICRFileChooser_actionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension("properties");
        filter.setDescription("Property Files");
        chooser.setFileFilter(filter);
        chooser.setDialogTitle("Choose the property file for MICR service");
        File fileCurrDir = new File(".");
        chooser.setCurrentDirectory(fileCurrDir);
        int returnVal = chooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            txtMicrPropFile.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Same chooser flow for the keypad key map file, filling txtKeypadPropFile.
     */
    void btnKeyboardFileChooser_actionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension("properties");
        filter.setDescription("Property Files");
        chooser.setFileFilter(filter);
        chooser.setDialogTitle("Choose the property file for keypad service");
        File fileCurrDir = new File(".");
        chooser.setCurrentDirectory(fileCurrDir);
        int returnVal = chooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            txtKeypadPropFile.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * local forces the loopback IP and locks the field; remote unlocks it but keeps the current
     * text.
     */
    void cboProxyStartup_actionPerformed(ActionEvent e) {
        if ( ( (String) cboProxyStartup.getSelectedItem()).compareToIgnoreCase("local") == 0) {
            txtProxyIP.setText("127.0.0.1");
            txtProxyIP.setEnabled(false);
        } else {
            txtProxyIP.setEnabled(true);
        }

    }
}

/**
 * Listener for the main screen's Continue button. Each adapter class below holds the frame and
 * forwards actionPerformed to one handler, so the handlers must stay visible within this package.
 */
class CMainFrame_btnContinueFromMain_actionAdapter implements ActionListener {
    /**
     * Frame whose handler receives the event, set once by the constructor.
     */
    CMainFrame adaptee;

    CMainFrame_btnContinueFromMain_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.btnContinueFromMain_actionPerformed(e);
    }
}

/**
 * Registered on Back in the device type screen; returns to the main screen.
 */
class CMainFrame_btnBackFromDeviceType_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_btnBackFromDeviceType_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.btnBackFromDeviceType_actionPerformed(e);
    }
}

/**
 * Registered on the Configure button; starts the configure path for the chosen label.
 */
class CMainFrame_btnContinueFromDevice_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_btnContinueFromDevice_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.btnContinueFromDevice_actionPerformed(e);
    }
}

/**
 * Registered on Continue in the service type screen; opens the service properties screen.
 */
class CMainFrame_btnContinueFromServiceType_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_btnContinueFromServiceType_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.btnContinueFromServiceType_actionPerformed(e);
    }
}

/**
 * Registered on Back in the service type screen; returns to comm or passthrough settings.
 */
class CMainFrame_btnBackFromServiceType_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_btnBackFromServiceType_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.btnBackFromServiceType_actionPerformed(e);
    }
}

/**
 * Registered on Continue in the comm settings screen; validates the settings and opens service
 * types.
 */
class CMainFrame_btnContinueFromCommSettings_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_btnContinueFromCommSettings_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.btnContinueFromCommSettings_actionPerformed(e);
    }
}

/**
 * Registered on Back in the comm settings screen.
 */
class CMainFrame_btnBackFromCommSettings_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_btnBackFromCommSettings_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.btnBackFromCommSettings_actionPerformed(e);
    }
}

/**
 * Registered on the PIN encryption combo; toggles the working key controls when the selection
 * changes.
 */
class CMainFrame_cboPINEncryption_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_cboPINEncryption_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.cboPINEncryption_actionPerformed(e);
    }
}

/**
 * Registered on Save in the service properties screen; writes the entries to the registry.
 */
class CMainFrame_btnSave_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_btnSave_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.btnSave_actionPerformed(e);
    }
}

/**
 * Registered on Back in the service properties screen.
 */
class CMainFrame_btnBackFromServiceProps_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_btnBackFromServiceProps_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.btnBackFromServiceProps_actionPerformed(e);
    }
}

/**
 * Registered on Back to Main Screen; leaves the wizard without saving.
 */
class CMainFrame_btnBackToMain_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_btnBackToMain_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.btnBackToMain_actionPerformed(e);
    }
}

/**
 * Registered on the serial checkbox; keeps serial and TCP/IP exclusive.
 */
class CMainFrame_chkSerialComm_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_chkSerialComm_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.chkSerialComm_actionPerformed(e);
    }
}

/**
 * Registered on the TCP/IP checkbox; the mirror of the serial adapter.
 */
class CMainFrame_chkTcpipComm_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_chkTcpipComm_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.chkTcpipComm_actionPerformed(e);
    }
}

/**
 * Registered on Enable Passthrough; toggles the passthrough port and timeout controls.
 */
class CMainFrame_chkPassThroughEnabled_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_chkPassThroughEnabled_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.chkPassThroughEnabled_actionPerformed(e);
    }
}

/**
 * Registered on Continue in the passthrough screen; finds the host device or opens the serial-only
 * comm screen.
 */
class CMainFrame_btnContinueFromPassthrough_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_btnContinueFromPassthrough_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.btnContinueFromPassthrough_actionPerformed(e);
    }
}

/**
 * Registered on Back in the passthrough screen.
 */
class CMainFrame_btnBackFromPassthrough_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_btnBackFromPassthrough_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.btnBackFromPassthrough_actionPerformed(e);
    }
}

/**
 * Registered on Delete in the main screen; removes a whole config after confirmation.
 */
class CMainFrame_btnDelete_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_btnDelete_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.btnDelete_actionPerformed(e);
    }
}

/**
 * Registered on the Edit button; starts the edit path for a configured label.
 */
class CMainFrame_btnEdit_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_btnEdit_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.btnEdit_actionPerformed(e);
    }
}

/**
 * Registered on Advanced in the service type screen; opens proxy settings.
 */
class CMainFrame_btnAdvanced_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_btnAdvanced_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.btnAdvanced_actionPerformed(e);
    }
}

/**
 * Registered on Continue in the proxy screen; commits validated proxy values.
 */
class CMainFrame_btnContinueFromProxySettings_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_btnContinueFromProxySettings_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.btnContinueFromProxySettings_actionPerformed(e);
    }
}

/**
 * Registered on Back in the proxy screen; discards proxy edits.
 */
class CMainFrame_btnBackFromProxySettings_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_btnBackFromProxySettings_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.btnBackFromProxySettings_actionPerformed(e);
    }
}

/**
 * Registered on the proxy startup combo; locks or unlocks the proxy IP field.
 */
class CMainFrame_cboProxyStartup_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_cboProxyStartup_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.cboProxyStartup_actionPerformed(e);
    }
}

/**
 * Registered on the button beside the MICR property file field.
 */
class CMainFrame_btnMICRFileChooser_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_btnMICRFileChooser_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.btnMICRFileChooser_actionPerformed(e);
    }
}

/**
 * Registered on the button beside the keypad property file field.
 */
class CMainFrame_btnKeyboardFileChooser_actionAdapter implements ActionListener {
    CMainFrame adaptee;

    CMainFrame_btnKeyboardFileChooser_actionAdapter(CMainFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.btnKeyboardFileChooser_actionPerformed(e);
    }
}
