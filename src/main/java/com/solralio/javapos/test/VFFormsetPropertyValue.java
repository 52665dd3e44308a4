/*
 * Builds a window for entering a control id, a value and a property name chosen by value type.
 * Four radio buttons pick the type, and each button's listener refills the combo box through
 * populate with that type's property names and clears the other three buttons. Rows are stacked
 * top to bottom, the window starts on the string type, and it shows itself as soon as it is
 * constructed.
 */
package com.solralio.javapos.test;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

class VFFormsetPropertyValue extends JFrame {

	public JLabel lblControlId = new JLabel("Control Id");
	public JLabel lblValue = new JLabel("Value      ");
	public JTextField txtControlId = new JTextField(20);
	public JTextField txtvalue = new JTextField(20);
	public JButton btOK = new JButton("OK");
	/**
	 * The four type buttons are not in a ButtonGroup, so each listener deselects the other three
	 * itself to keep a single selection.
	 */
	public JRadioButton stringValR = new JRadioButton("STRING");
	public JRadioButton boolValR = new JRadioButton("BOOLEAN");
	public JRadioButton shortR = new JRadioButton("SHORT");
	public JRadioButton longR = new JRadioButton("Long");
	public JComboBox cboProp = new JComboBox();

	/**
	 * Maps a type code to a list of property names: 1 string, 2 boolean, 3 short, 4 long; any
	 * other code leaves the current list untouched. Each branch calls removeAllItems first, so
	 * switching types replaces the list instead of appending to it.
	 */
	private void populate(int type) {
		if(type == 1) {
			cboProp.removeAllItems();
			cboProp.addItem(" FORM_PROP_STR_CAPTION" );
			cboProp.addItem("FORM_PROP_STR_CHECKED_FILE_NAME");
			cboProp.addItem("FORM_PROP_STR_CUSTOM_IMAGE_FILE_NAME");
			cboProp.addItem(" FORM_PROP_STR_DISPLAY_STRING");
			cboProp.addItem(" FORM_PROP_STR_DOWN_IMAGE_FILE_NAME");
			cboProp.addItem( "FORM_PROP_STR_FORMAT_STRING");
			cboProp.addItem("FORM_PROP_STR_IMAGE_FILE_NAME");
			cboProp.addItem("FORM_PROP_STR_UNCHECKED_FILE_NAME");
			cboProp.addItem("FORM_PROP_STR_UP_IMAGE_FILE_NAME");
			cboProp.addItem("FORM_PROP_STR_VCF_FILE_NAME ");
		}
		if(type == 2 ) {
			cboProp.removeAllItems();
			cboProp.addItem("FORM_PROP_BOOL_AUTO_SIZE");
			cboProp.addItem( "FORM_PROP_BOOL_BEEP_ON_PRESS");
			cboProp.addItem("FORM_PROP_BOOL_BORDER_VISIBLE " );
			cboProp.addItem("FORM_PROP_BOOL_LISTBOX_NO_SCROLL");
			cboProp.addItem("FORM_PROP_BOOL_REVERSE_VIDEO");
			cboProp.addItem("FORM_PROP_BOOL_ANIMATE_RUN");
			cboProp.addItem("FORM_PROP_BOOL_SELECTED");
			cboProp.addItem("FORM_PROP_BOOL_STAY_PRESSED");
			cboProp.addItem("FORM_PROP_BOOL_VISIBLE");
			cboProp.addItem("FORM_PROP_BOOL_BTN_VISUAL_EFFECT");
		}
		if(type == 3) {
			cboProp.removeAllItems();
			cboProp.addItem("FORM_PROP_SHORT_BTN_STATE" );
			cboProp.addItem("FORM_PROP_SHORT_DELAY_INTERVAL");
			cboProp.addItem("FORM_PROP_SHORT_FONT_ATTRIBUTES");
			cboProp.addItem( "FORM_PROP_SHORT_ITEMS_TO_SCROLL");
			cboProp.addItem("FORM_PROP_SHORT_KEYPAD_IMAGE_POS_LEFT");
			cboProp.addItem("FORM_PROP_SHORT_KEYPAD_IMAGE_POS_TOP");
			cboProp.addItem("FORM_PROP_SHORT_KEYPAD_TYPE");
			cboProp.addItem("FORM_PROP_SHORT_LOOP_COUNT");
			cboProp.addItem("FORM_PROP_SHORT_MIN_ENTRIES");
			cboProp.addItem("FORM_PROP_SHORT_OPTIONS");
			cboProp.addItem("FORM_PROP_SHORT_STYLE");
			cboProp.addItem("FORM_PROP_SHORT_TEXT_JUSTIFICATION");
		}
		if (type == 4) {
			cboProp.removeAllItems();
			cboProp.addItem("FORM_PROP_LONG_BG_COLOR");
			cboProp.addItem("FORM_PROP_LONG_FG_COLOR");
		}
	}

	/**
	 * Stacks the control id row, the value row and the type button row on the Y axis, then adds
	 * the combo box and the OK button below them.
	 */
	VFFormsetPropertyValue() {
		super("SolraLio Form Test Application");
		Container mainpanel = this.getContentPane();

		JPanel frame1 = new JPanel();
		frame1.setLayout(new BoxLayout(frame1, BoxLayout.Y_AXIS));

		JPanel controlId = new JPanel();
		controlId.setLayout(new BoxLayout(controlId, BoxLayout.X_AXIS));
		controlId.add(lblControlId);
		controlId.add(txtControlId);

		JPanel valpanel = new JPanel();
		valpanel.setLayout(new BoxLayout(valpanel, BoxLayout.X_AXIS));
		valpanel.add(lblValue);
		valpanel.add(txtvalue);

		JPanel valProperty = new JPanel();
		valProperty.setName("Property Names");
		valProperty.setLayout(new BoxLayout(valProperty, BoxLayout.X_AXIS));

		// Selecting the string button here makes the check further down true. setSelected fires no
		// action event, so the string listener does not run; populate is called explicitly
		// instead.
		stringValR.setSelected(true);
		valProperty.add(stringValR);
		valProperty.add(boolValR);
		valProperty.add(shortR);
		valProperty.add(longR);


		//populate the combobox based on selection
		stringValR.addActionListener(new ActionListener(){
			// Refills the list first and then clears the other buttons, so a switch from any type
			// to string always ends with only the string names listed.
			public void actionPerformed(ActionEvent ae) {
				populate(1);
				boolValR.setSelected(false);
				shortR.setSelected(false);
				longR.setSelected(false);
			}
		});
		boolValR.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				populate(2);
				stringValR.setSelected(false);
				shortR.setSelected(false);
				longR.setSelected(false);
			}
		});
		shortR.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				populate(3);
				stringValR.setSelected(false);
				boolValR.setSelected(false);
				longR.setSelected(false);
			}
		});
		longR.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				// Code 4 fills the list with just two entries, the background and foreground
				// colors.
				populate(4);
				stringValR.setSelected(false);
				boolValR.setSelected(false);
				shortR.setSelected(false);
			}
		});

		frame1.add(controlId);
		frame1.add(valpanel);
		frame1.add(valProperty);
		// This is always true at this point because of the setSelected call above, so the combo
		// box is always added and starts with the ten string property names.
		if(stringValR.isSelected()) {
			frame1.add(cboProp);
			populate(1);
		}
		frame1.add(btOK);
		mainpanel.add(frame1,BorderLayout.CENTER);
		// pack sizes the window from each row's preferred size, and the combo box's width depends
		// on its items. The list is therefore filled before this call, so the window is wide
		// enough for the longest string property name.
		pack();
		setVisible(true);

	}

}
