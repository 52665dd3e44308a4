package com.solralio.javapos.test;

import com.solralio.javapos.admin.PropertiesAdmin;
import com.solralio.javapos.services.VFForm;
import com.solralio.javapos.services.VFFormConst;
import com.solralio.util.Ascii;
import com.solralio.util.Common;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jpos.JposConst;
import jpos.JposException;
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
 * The Form test screen for the VFForm control: the Form services in the registry, Open / Claim /
 * Enable / Close, the form operations, and the input screens (VFDisplayText, VFFormListTest, ...)
 * whose OK applies their fields to the matching VFForm call. Every control stays usable; an
 * operation the device is not ready for is answered by the control's JposException, shown in a
 * dialog.
 */
class VFFormFrame extends JFrame implements ActionListener, DataListener, ErrorListener, DirectIOListener, StatusUpdateListener
{
	/**
	 * The one control this frame drives; its four listeners are added once, in the constructor.
	 */
	private VFForm m_form = new VFForm();

	private JComboBox cboLogicalName = new JComboBox();
	private JButton openButton = new JButton("  Open  ");
	private JButton claimButton = new JButton("  Claim  ");
	private JCheckBox enableCheckBox = new JCheckBox("Device Enabled");
	private JButton closeButton = new JButton("  Close  ");
	private JTextField formNameField = new JTextField(20);
	private JButton loadFormButton = new JButton("Load Form");
	private JButton initFormButton = new JButton("Init Form");
	private JButton showFormButton = new JButton("Show Form");
	private JButton clearScreenButton = new JButton("Clear Screen");
	private JButton displayTextButton = new JButton("Display Text...");
	private JButton getPropertyButton = new JButton("Get Property...");
	private JButton setPropertyButton = new JButton("Set Property...");
	private JButton panButton = new JButton("Get PAN...");
	private JButton volumeButton = new JButton("Set Volume...");
	private JButton coordinatesButton = new JButton("Control Coordinates...");
	private JButton ftpGetButton = new JButton("FTP Get...");
	private JButton ftpPutButton = new JButton("FTP Put...");
	private JTextField StateTextField = new JTextField(12);
	private JTextField ResultTextField = new JTextField(40);
	private JTextField EventTextField = new JTextField(40);
	private JTextField DSDTextField = new JTextField(30);
	private JTextField PDDTextField = new JTextField(30);

	// The input screens; each is made when its button is pressed and its OK reports here.
	private VFDisplayText m_displayText;
	private VFFormListTest m_getProperty;
	private VFFormsetPropertyValue m_setProperty;
	private VFgetPanData m_panData;
	private VFsetVolume m_volume;
	private VFControlCoordinates m_coordinates;
	private VFFTPFun m_ftpGet;
	private VFFTPFun m_ftpPut;

	/**
	 * Builds the rows top to bottom in the order they are added and sizes the frame to them. It
	 * then centers the frame, fills the logical names, and shows the control's state as it is
	 * before any open.
	 */
	public VFFormFrame()
	{
		super("SolraLio Form Test Application");
		m_form.addDataListener(this);
		m_form.addErrorListener(this);
		m_form.addDirectIOListener(this);
		m_form.addStatusUpdateListener(this);

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		row(FlowLayout.CENTER, new Object[] { "Logical name:", cboLogicalName });
		row(FlowLayout.LEFT, new Object[] { openButton, claimButton, enableCheckBox, closeButton });
		row(FlowLayout.LEFT, new Object[] { " Form:", formNameField, loadFormButton, initFormButton,
				showFormButton, clearScreenButton });
		row(FlowLayout.LEFT, new Object[] { displayTextButton, getPropertyButton, setPropertyButton, panButton });
		row(FlowLayout.LEFT, new Object[] { volumeButton, coordinatesButton, ftpGetButton, ftpPutButton });
		row(FlowLayout.LEFT, new Object[] { " State:", StateTextField });
		row(FlowLayout.LEFT, new Object[] { " Result:", ResultTextField });
		row(FlowLayout.LEFT, new Object[] { " Event: ", EventTextField });
		row(FlowLayout.LEFT, new Object[] { " DeviceServiceDesc:  ", DSDTextField });
		row(FlowLayout.LEFT, new Object[] { " PhysicalDeviceDesc:", PDDTextField });

		StateTextField.setEditable(false);
		ResultTextField.setEditable(false);
		EventTextField.setEditable(false);
		DSDTextField.setEditable(false);
		PDDTextField.setEditable(false);
		setResizable(false);
		addWindowListener(new WindowCloser(this));

		pack();
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// With a 1280x1024 screen and a 600x400 frame this gives (640 - 300, 512 - 200) = (340,
		// 312).
		setLocation(d.width / 2 - getSize().width / 2, d.height / 2 - getSize().height / 2);
		InitializeLogicalNameList();
		StateTextField.setText(Common.GetStateText(m_form.getState()));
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
				panel.add((Component)items[i]);
			if (items[i] instanceof AbstractButton)
				((AbstractButton)items[i]).addActionListener(this);
		}
		getContentPane().add(panel);
	}

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		// An input screen's OK is told apart by the window it sits in.
		Window w = SwingUtilities.getWindowAncestor((Component)src);
		try
		{
			if (w != this)
			{
				applyInput(w);
				// Reached only when applyInput returns normally; on bad input or a JposException
				// the screen stays open for another try.
				w.dispose();
			}
			else if (src == openButton)
			{
				m_form.open((String)cboLogicalName.getSelectedItem());
				DSDTextField.setText(m_form.getDeviceServiceDescription());
				PDDTextField.setText(m_form.getPhysicalDeviceDescription());
			}
			else if (src == claimButton)
				m_form.claim(1000);
			else if (src == enableCheckBox)
				m_form.setDeviceEnabled(enableCheckBox.isSelected());
			else if (src == closeButton)
			{
				// Released first when claimed; close is tried whether or not the device was
				// claimed.
				if (m_form.getClaimed())
					m_form.release();
				m_form.close();
				// setSelected fires no ActionEvent, so clearing the box here does not call
				// setDeviceEnabled.
				enableCheckBox.setSelected(false);
				DSDTextField.setText("");
				PDDTextField.setText("");
			}
			else if (src == loadFormButton)
				m_form.loadForm(formNameField.getText());
			else if (src == initFormButton)
				m_form.initForm(formNameField.getText());
			else if (src == showFormButton)
				m_form.showForm(formNameField.getText());
			else if (src == clearScreenButton)
				m_form.clearScreen();
			else if (src == displayTextButton)
				(m_displayText = new VFDisplayText()).btOK.addActionListener(this);
			else if (src == getPropertyButton)
				(m_getProperty = new VFFormListTest()).btOK.addActionListener(this);
			else if (src == setPropertyButton)
				(m_setProperty = new VFFormsetPropertyValue()).btOK.addActionListener(this);
			else if (src == panButton)
				(m_panData = new VFgetPanData()).btOK.addActionListener(this);
			else if (src == volumeButton)
				(m_volume = new VFsetVolume()).btOK.addActionListener(this);
			else if (src == coordinatesButton)
				(m_coordinates = new VFControlCoordinates()).btOK.addActionListener(this);
			else if (src == ftpGetButton)
				(m_ftpGet = new VFFTPFun()).btOK.addActionListener(this);
			else if (src == ftpPutButton)
				(m_ftpPut = new VFFTPFun()).btOK.addActionListener(this);
		}
		catch (JposException je)
		{
			// The check box has already toggled itself when the call fails, so it is set back to
			// match the device.
			if (src == enableCheckBox)
				enableCheckBox.setSelected(!enableCheckBox.isSelected());
			handleJposException(je);
		}
		catch (Exception ex)
		{
			// A number or property name the input screen could not turn into a call.
			JOptionPane.showMessageDialog(w, "Invalid input: " + ex, "Invalid input", JOptionPane.ERROR_MESSAGE);
		}
		// Runs after every action, failed ones too, so the State field follows open, claim and
		// close.
		StateTextField.setText(Common.GetStateText(m_form.getState()));
	}

	/**
	 * Applies the fields of the input screen whose OK was pressed to its VFForm call, and shows the
	 * outcome in the Result field.
	 */
	private void applyInput(Window w) throws Exception
	{
		String result;
		if (w == m_displayText)
		{
			// The fields go in the order the screen shows them, which is the order of the XDTX
			// fields (font name, font size, then the text); the color field is not shown by the
			// screen, and the service takes its colors from the registry. x and y come back as
			// where the text ended.
			VFDisplayText d = m_displayText;
			int[] x = { num(d.Xtxt) };
			int[] y = { num(d.Ytxt) };
			m_form.displayText(x, y, num(d.Heighttxt), num(d.widthtxt), num(d.optmasktxt),
					d.fontNametxt.getText(), num(d.fontSizetxt), d.textAreatxt.getText());
			result = "displayText: " + x[0] + ", " + y[0];
		}
		else if (w == m_getProperty)
		{
			// One-element array that getPropertyValue fills with the value.
			String[] value = new String[1];
			m_form.getPropertyValue(num(m_getProperty.cntrlId), constant(m_getProperty.propName.getText()),
					constant(m_getProperty.propType.getText()), value);
			m_getProperty.propVal.setText(value[0]);
			result = "getPropertyValue: " + value[0];
		}
		else if (w == m_setProperty)
		{
			VFFormsetPropertyValue d = m_setProperty;
			// With none of bool, short or long selected, the value is sent as a string.
			int type = d.boolValR.isSelected() ? VFFormConst.FORM_PROP_TYPE_BOOL
					: d.shortR.isSelected() ? VFFormConst.FORM_PROP_TYPE_SHORT
					: d.longR.isSelected() ? VFFormConst.FORM_PROP_TYPE_LONG
					: VFFormConst.FORM_PROP_TYPE_STRING;
			m_form.setPropertyValue(num(d.txtControlId), constant((String)d.cboProp.getSelectedItem()),
					type, d.txtvalue.getText());
			result = "setPropertyValue done";
		}
		else if (w == m_panData)
		{
			// The PAN comes back with the terminal's reply, shown by dataOccurred.
			VFgetPanData d = m_panData;
			m_form.getCardDataFormat(d.txt_promptmsg.getText(), num(d.txt_minpan), num(d.txt_maxpan),
					num(d.txt_panoptions), d.txt_expdtpromptmsg.getText(), num(d.txt_ExptDtpromt));
			result = "getCardDataFormat sent";
		}
		else if (w == m_volume)
		{
			m_form.setVolume(num(m_volume.volumetxt), num(m_volume.basstxt), num(m_volume.trebletxt));
			result = "setVolume done";
		}
		else if (w == m_coordinates)
		{
			// The screen takes two corners; the call takes a corner and the size.
			VFControlCoordinates d = m_coordinates;
			int x1 = num(d.X1txt), y1 = num(d.Y1txt);
			// Corners (10,20) and (110,70) give width 100 and height 50. A second corner above or
			// left of the first gives a negative size, passed on as it is.
			m_form.setControlCoordinates(num(d.controlIdtxt), x1, y1, num(d.X2txt) - x1, num(d.Y2txt) - y1);
			result = "setControlCoordinates done";
		}
		else if (w == m_ftpGet || w == m_ftpPut)
		{
			VFFTPFun d = (VFFTPFun)w;
			if (w == m_ftpGet)
				m_form.ftpget(d.ftphosttxt.getText(), num(d.ftpPorttxt), d.ftpUsertxt.getText(),
						d.ftppasswordtxt.getText(), d.FileNametxt.getText());
			else
				m_form.ftpput(d.ftphosttxt.getText(), num(d.ftpPorttxt), d.ftpUsertxt.getText(),
						d.ftppasswordtxt.getText(), d.FileNametxt.getText());
			result = ((w == m_ftpGet) ? "ftpget" : "ftpput") + " done";
		}
		else
			return; // an input screen opened again since; the old one just closes
		ResultTextField.setText(result);
	}

	private static int num(JTextField field)
	{
		// Spaces around the number are dropped. Empty or non-numeric text throws
		// NumberFormatException, which actionPerformed shows as invalid input.
		return Integer.parseInt(field.getText().trim());
	}

	/**
	 * A number, or the name of a VFFormConst value such as FORM_PROP_STR_CAPTION.
	 */
	private static int constant(String s) throws Exception
	{
		s = s.trim();
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			// The name must match a public static int field of VFFormConst exactly. An unknown
			// name throws NoSuchFieldException, shown as invalid input.
			return VFFormConst.class.getField(s).getInt(null);
		}
	}

	/**
	 * Closes the device unless it is closed, then always disposes the frame.
	 */
	void exit()
	{
		try
		{
			// A closed control is not closed again.
			if (m_form.getState() != JposConst.JPOS_S_CLOSED)
				m_form.close();
		}
		catch (JposException je)
		{
			handleJposException(je);
		}
		finally
		{
			// In finally, so the frame goes even when close throws. The modal error dialog is
			// dismissed before this runs.
			dispose();
		}
	}

	private void InitializeLogicalNameList()
	{
		// Every registry entry of a Form service is offered.
		JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
		// Loads the registry before its entries are listed.
		registry.load();
		for (Enumeration en = registry.getEntries(); en.hasMoreElements(); )
		{
			JposEntry entry = (JposEntry)en.nextElement();
			String name = (String)entry.getPropertyValue("logicalName");
			// Entries without a logical name are skipped, and the service type is matched ignoring
			// case. With no match the list stays empty, and Open passes null as the name.
			if (name != null && PropertiesAdmin.VFFORMSERVICE.equalsIgnoreCase((String)entry.getPropertyValue("serviceType")))
				cboLogicalName.addItem(name);
		}
	}

	/**
	 * A form event names its control; other data (a PAN reply, ...) shows the event status. Data
	 * events are enabled again for the next one.
	 */
	public void dataOccurred(DataEvent e)
	{
		try
		{
			String s = "DataEvent " + e.getStatus();
			if (m_form.getFormEvent())
				s += ": control " + m_form.getEventControlID() + " type " + m_form.getEventControlType()
						+ " data " + m_form.getEventControlData();
			else if (m_form.getDeviceServiceVersion() >= 1011000 && m_form.getRandomizedPAN() != null)
				s += ": PAN " + m_form.getRandomizedPAN() + " encrypted " + m_form.getEncryptedPAN();
			EventTextField.setText(s);
			// JavaPOS clears DataEventEnabled when it delivers a data event, so it is set again
			// here. If a getter above throws, this is skipped and no further data events come.
			m_form.setDataEventEnabled(true);
		}
		catch (JposException je)
		{
			handleJposException(je);
		}
	}

	public void errorOccurred(ErrorEvent e)
	{
		EventTextField.setText("ErrorEvent " + e.getErrorCode() + " extended " + e.getErrorCodeExtended()
				+ " locus " + e.getErrorLocus());
	}

	public void directIOOccurred(DirectIOEvent e)
	{
		Object o = e.getObject();
		EventTextField.setText("DirectIO " + e.getEventNumber() + ": "
				+ ((o instanceof byte[]) ? Ascii.FormatBinaryData((byte[])o) : String.valueOf(o)));
	}

	public void statusUpdateOccurred(StatusUpdateEvent e)
	{
		EventTextField.setText("StatusUpdate " + e.getStatus());
	}

	private void handleJposException(JposException je)
	{
		JOptionPane.showMessageDialog(this,
				"JposException with message = " + je.getMessage() + " and errorCode = " + je.getErrorCode(),
				"JposException occurred", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Routes the window close button through exit() on the owning frame, so closing the window behaves
	 * the same as any other exit path.
	 */
	private static class WindowCloser extends WindowAdapter
	{
		private final VFFormFrame frame;

		WindowCloser(final VFFormFrame frame)
		{
			this.frame = frame;
		}

		public void windowClosing(final WindowEvent e)
		{
			frame.exit();
		}
	}
}
