/*
 * Builds a Swing window with labelled volume, bass and treble text fields stacked above an OK
 * button, and shows it as soon as it is constructed.
 */
package com.solralio.javapos.test;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class VFsetVolume extends JFrame {

	// Demo form swing component like textbox and button
	public JTextField volumetxt = new JTextField(20);
	public JTextField basstxt = new JTextField(20);
	public JTextField trebletxt = new JTextField(20);
	public JLabel volumelbl = new JLabel("VOLUME");
	public JLabel basslbl = new JLabel("BASS");
	public JLabel treblelbl = new JLabel("TREBLE ");
	public JButton btOK = new JButton("OK");;

	VFsetVolume()

	{
		super("SolraLio Form Test Application");
		JPanel pane = new JPanel();


		Container cp = getContentPane();

		// A vertical BoxLayout stacks its children top to bottom in the order they are added, so
		// the three rows come first and the button last.
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));

		JPanel volume_panel = new JPanel(); // Row 1
		// Each row uses a horizontal BoxLayout, which puts the label to the left of its text
		// field.
		volume_panel.setLayout(new BoxLayout(volume_panel, BoxLayout.X_AXIS));
		volume_panel.add(volumelbl);
		volume_panel.add(volumetxt);

		JPanel bass_panel = new JPanel(); // Row 2
		bass_panel.setLayout(new BoxLayout(bass_panel, BoxLayout.X_AXIS));
		bass_panel.add(basslbl);
		bass_panel.add(basstxt);

		JPanel treble_panel = new JPanel(); // Row 3
		treble_panel.setLayout(new BoxLayout(treble_panel, BoxLayout.X_AXIS));
		treble_panel.add(treblelbl);
		treble_panel.add(trebletxt);

		pane.add(volume_panel);
		pane.add(bass_panel);
		pane.add(treble_panel);

		pane.add(btOK);

		cp.add(pane, BorderLayout.CENTER);
		// pack sizes the frame to fit its contents, including the 20-column fields, before the
		// window is made visible.
		this.pack();
		this.setVisible(true);
	}
}
