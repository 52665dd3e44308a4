/*
 * Gives an operator one window for a jpos.LineDisplay. The constructor lays out rows of controls,
 * fills the logical-name list from the JavaPOS registry and registers this frame for the device's
 * DirectIO and StatusUpdate events. Each button and check box goes through actionPerformed to one
 * device call; a JposException from it is shown in a dialog, and the State field is refreshed
 * either way. open fills the description fields from the opened device, close empties them, and
 * exit, run when the window closes, closes the device before disposing the frame.
 */
package com.solralio.javapos.test;

import com.solralio.util.Ascii;
import com.solralio.util.Common;

import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Dimension;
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
import jpos.LineDisplay;
import jpos.LineDisplayConst;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.loader.JposServiceLoader;

/**
 * The line display test screen: opens a jpos.LineDisplay by logical name, shows text on it and
 * reports its status and DirectIO events. Every control stays usable; an operation the device is
 * not ready for is answered by the control's JposException, shown in a dialog.
 */
class LineDisplayFrame extends JFrame implements ActionListener, DirectIOListener, StatusUpdateListener
{
	/**
	 * The single control every button acts on; its listeners are added in the constructor before
	 * any open, so events from every later session reach this frame.
	 */
	private LineDisplay m_ld = new LineDisplay();

	private JComboBox cboLogicalName = new JComboBox();
	private JButton openButton = new JButton("  Open  ");
	private JButton closeButton = new JButton("  Close  ");
	private JButton claimButton = new JButton("  Claim  ");
	private JButton releaseButton = new JButton("  Release  ");
	private JCheckBox powerNotifyCB = new JCheckBox("Power Notify");
	private JCheckBox enableCheckBox = new JCheckBox("Device Enabled");
	private JTextField displayTextField = new JTextField(30);
	private JButton displayTextButton = new JButton("Display Text");
	private JButton clearTextButton = new JButton("Clear Text");
	private JButton CHButton = new JButton("CheckHealth");
	private JTextField CHTextField = new JTextField(30);
	private JTextField DIOTextField = new JTextField(30);
	private JButton DIOButton = new JButton("DirectIO");
	/**
	 * These output fields are made read-only in the constructor, together with the CheckHealth
	 * text field.
	 */
	private JTextField StateTextField = new JTextField(12);
	private JTextField EventTextField = new JTextField(30);
	private JTextField DCDTextField = new JTextField(26);
	private JTextField DCVTextField = new JTextField(10);
	private JTextField DSDTextField = new JTextField(26);
	private JTextField DSVTextField = new JTextField(10);
	private JTextField PDDTextField = new JTextField(26);
	private JTextField PDNTextField = new JTextField(10);

	public LineDisplayFrame()
	{
		super("SolraLio Line Display Test Application");
		m_ld.addDirectIOListener(this);
		m_ld.addStatusUpdateListener(this);

		// Stacks the rows below from top to bottom, each one a FlowLayout panel made by row.
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		row(FlowLayout.CENTER, new Object[] { "Logical name:", cboLogicalName });
		row(FlowLayout.LEFT, new Object[] { openButton, closeButton, claimButton, releaseButton,
				powerNotifyCB, enableCheckBox });
		row(FlowLayout.LEFT, new Object[] { " Text:", displayTextField, displayTextButton, clearTextButton });
		row(FlowLayout.LEFT, new Object[] { CHButton, "        CheckHealth Text:", CHTextField });
		row(FlowLayout.LEFT, new Object[] { " DirectIOCmd:", DIOTextField, DIOButton });
		row(FlowLayout.LEFT, new Object[] { " State:", StateTextField, " Event:", EventTextField });
		row(FlowLayout.LEFT, new Object[] { " DeviceControlDesc:   ", DCDTextField, " DeviceControlVer:", DCVTextField });
		row(FlowLayout.LEFT, new Object[] { " DeviceServiceDesc:  ", DSDTextField, " DeviceServiceVer:", DSVTextField });
		row(FlowLayout.LEFT, new Object[] { " PhysicalDeviceDesc:", PDDTextField, "           DeviceName:", PDNTextField });

		StateTextField.setEditable(false);
		EventTextField.setEditable(false);
		CHTextField.setEditable(false);
		DCDTextField.setEditable(false);
		DCVTextField.setEditable(false);
		DSDTextField.setEditable(false);
		DSVTextField.setEditable(false);
		PDDTextField.setEditable(false);
		PDNTextField.setEditable(false);
		setResizable(false);

		// On the close box exit runs, so the device is closed before the frame is disposed.
		addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					exit();
				}
			});

		// pack comes first so getSize holds the real size; a 600x300 frame on a 1920x1080 screen
		// is placed at (660, 390).
		pack();
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation(d.width / 2 - getSize().width / 2, d.height / 2 - getSize().height / 2);
		// Shows the state of the control before anything is opened.
		InitializeLogicalNameList();
		StateTextField.setText(Common.GetStateText(m_ld.getState()));
	}

	/**
	 * Adds one row to the frame; a String becomes a label, anything else is added as it is. Buttons
	 * and check boxes report to this frame.
	 */
	private void row(int align, Object[] items)
	{
		JPanel panel = new JPanel(new FlowLayout(align));
		for (int i = 0; i < items.length; i++)
		{
			if (items[i] instanceof String)
				panel.add(new JLabel((String)items[i]));
			else
				panel.add((java.awt.Component)items[i]);
			// Only JButtons and JCheckBoxes qualify; the combo box and text fields are not
			// AbstractButtons and send nothing here.
			if (items[i] instanceof javax.swing.AbstractButton)
				((javax.swing.AbstractButton)items[i]).addActionListener(this);
		}
		getContentPane().add(panel);
	}

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		// A check box has already toggled when its action arrives, so isSelected is the value
		// being asked for.
		try
		{
			// Sources are matched by identity; DirectIO with an empty command field calls nothing,
			// but State is still refreshed.
			if (src == openButton)
				open();
			else if (src == closeButton)
				close();
			else if (src == claimButton)
				m_ld.claim(1000);
			else if (src == releaseButton)
				m_ld.release();
			else if (src == powerNotifyCB)
				m_ld.setPowerNotify(powerNotifyCB.isSelected() ? JposConst.JPOS_PN_ENABLED : JposConst.JPOS_PN_DISABLED);
			else if (src == enableCheckBox)
				m_ld.setDeviceEnabled(enableCheckBox.isSelected());
			else if (src == displayTextButton)
				m_ld.displayText(displayTextField.getText(), LineDisplayConst.DISP_DT_NORMAL);
			else if (src == clearTextButton)
				m_ld.clearText();
			else if (src == CHButton)
			{
				// The result text is read only after checkHealth returns, so a failed check leaves
				// the previous text in place.
				m_ld.checkHealth(JposConst.JPOS_CH_INTERNAL);
				CHTextField.setText(m_ld.getCheckHealthText());
			}
			else if (src == DIOButton && DIOTextField.getText().length() > 0)
				m_ld.directIO(100, new int[] { 1 }, Ascii.UnBracket(DIOTextField.getText()));
		}
		catch (JposException je)
		{
			// A check box whose change failed goes back to what it was before the click.
			if (src == powerNotifyCB || src == enableCheckBox)
				((JCheckBox)src).setSelected(!((JCheckBox)src).isSelected());
			// The dialog is modal, so the State refresh below waits until it is dismissed.
			handleJposException(je);
		}
		// Refreshed after every action, whether it succeeded or threw.
		StateTextField.setText(Common.GetStateText(m_ld.getState()));
	}

	/**
	 * Opens the selected logical name, then shows the descriptions. With no registry entry the
	 * selection is null and the control answers that.
	 */
	void open() throws JposException
	{
		// The description fields are filled only after open returns; if it throws, they keep their
		// old contents.
		m_ld.open((String)cboLogicalName.getSelectedItem());
		DCDTextField.setText(m_ld.getDeviceControlDescription());
		// Versions are ints, shown in decimal.
		DCVTextField.setText(Integer.toString(m_ld.getDeviceControlVersion()));
		DSDTextField.setText(m_ld.getDeviceServiceDescription());
		DSVTextField.setText(Integer.toString(m_ld.getDeviceServiceVersion()));
		PDDTextField.setText(m_ld.getPhysicalDeviceDescription());
		PDNTextField.setText(m_ld.getPhysicalDeviceName());
	}

	/**
	 * Releases a claimed device, closes it, and clears the screen's fields.
	 */
	void close() throws JposException
	{
		// Release comes first when the device is claimed; if either call throws, the fields below
		// are left as they were.
		if (m_ld.getClaimed())
			m_ld.release();
		m_ld.close();
		// setSelected fires no action event, so clearing the check boxes makes no device calls.
		enableCheckBox.setSelected(false);
		powerNotifyCB.setSelected(false);
		CHTextField.setText("");
		DCDTextField.setText("");
		DCVTextField.setText("");
		DSDTextField.setText("");
		DSVTextField.setText("");
		PDDTextField.setText("");
		PDNTextField.setText("");
	}

	/**
	 * Closes the device unless it is closed, then always disposes the frame.
	 */
	void exit()
	{
		try
		{
			if (m_ld.getState() != JposConst.JPOS_S_CLOSED)
				m_ld.close();
		}
		catch (JposException je)
		{
			// The dialog is parented to this frame, which is disposed only after the dialog is
			// dismissed.
			handleJposException(je);
		}
		finally
		{
			dispose();
		}
	}

	private void InitializeLogicalNameList()
	{
		// Every registry entry whose logical name holds "LineDisplay" is offered.
		JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
		// load reads the registry entries before they are enumerated.
		registry.load();
		for (Enumeration en = registry.getEntries(); en.hasMoreElements(); )
		{
			String name = (String)((JposEntry)en.nextElement()).getPropertyValue("logicalName");
			// Entries without a logicalName are skipped; the match is case-sensitive, so
			// "LineDisplay1" and "MyLineDisplay" are listed but "linedisplay" is not.
			if (name != null && name.indexOf("LineDisplay") >= 0)
				cboLogicalName.addItem(name);
		}
	}

	public void directIOOccurred(DirectIOEvent e)
	{
		Object o = e.getObject();
		// A byte[] payload is formatted by Ascii.FormatBinaryData; any other object goes through
		// String.valueOf, so null shows as "null".
		EventTextField.setText("DirectIO " + e.getEventNumber() + ": "
				+ ((o instanceof byte[]) ? Ascii.FormatBinaryData((byte[])o) : String.valueOf(o)));
	}

	public void statusUpdateOccurred(StatusUpdateEvent e)
	{
		String s = "";
		// Only the two power statuses get a label; any other status shows as its number alone.
		if (e.getStatus() == JposConst.JPOS_SUE_POWER_ONLINE)
			s = " (Link Connected)";
		else if (e.getStatus() == JposConst.JPOS_SUE_POWER_OFF_OFFLINE)
			s = " (Link Disconnected)";
		EventTextField.setText("StatusUpdate " + e.getStatus() + s);
	}

	private void handleJposException(JposException je)
	{
		// Shows the message and the JavaPOS error code in a dialog, modal over this frame.
		JOptionPane.showMessageDialog(this,
				"JposException with message = " + je.getMessage() + " and errorCode = " + je.getErrorCode(),
				"JposException occurred", JOptionPane.ERROR_MESSAGE);
	}
}
