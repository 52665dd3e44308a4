/*
 * Shows a window that collects a control id and two corner points, X1/Y1 and X2/Y2, as five
 * labelled text fields above an OK button. The constructor lays out and shows the frame, and no
 * input is read or checked in this class. The public fields let the code that creates the frame
 * read each field's text and respond to btOK.
 */
package com.solralio.javapos.test;

import java.awt.Container;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This is used to take control Coordinates from the User
 * 
 */
class VFControlCoordinates extends JFrame {
    /**
     * Each field is 20 columns wide, which sets its preferred width when pack() sizes the window.
     * The value stays plain text, so any number conversion is left to whoever reads it.
     */
    public JTextField controlIdtxt = new JTextField(20);
    public JTextField X1txt = new JTextField(20);
    public JTextField Y1txt = new JTextField(20);
    public JTextField X2txt = new JTextField(20);
    public JTextField Y2txt = new JTextField(20);

    public JLabel controlIdlbl = new JLabel("ControlId");
    public JLabel X1lbl = new JLabel("X1");
    public JLabel Y1lbl = new JLabel("Y1");
    public JLabel X2lbl = new JLabel("X2");
    public JLabel Y2lbl = new JLabel("Y2");
    public JButton btOK = new JButton("OK");

    /**
     * Each row is a panel laid out left to right with a label and its field. The rows are stacked
     * top to bottom in the order added, with OK last.
     */
    VFControlCoordinates() {
        super("SolraLio Form Test Application");
        JPanel p = new JPanel();
        Container c = getContentPane();

        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        JPanel p1 = new JPanel();
        p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
        p1.add(controlIdlbl);
        p1.add(controlIdtxt);

        JPanel p2 = new JPanel();
        p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
        p2.add(X1lbl);
        p2.add(X1txt);

        JPanel p3 = new JPanel();
        p3.setLayout(new BoxLayout(p3, BoxLayout.X_AXIS));
        p3.add(Y1lbl);
        p3.add(Y1txt);

        JPanel p4 = new JPanel();
        p4.setLayout(new BoxLayout(p4, BoxLayout.X_AXIS));
        p4.add(X2lbl);
        p4.add(X2txt);

        JPanel p5 = new JPanel();
        p5.setLayout(new BoxLayout(p5, BoxLayout.X_AXIS));
        p5.add(Y2lbl);
        p5.add(Y2txt);

        p.add(p1);
        p.add(p2);
        p.add(p3);
        p.add(p4);
        p.add(p5);
        p.add(btOK);

        c.add(p, "Center");

        // pack() must follow all the add calls so the size fits every row. It comes before
        // setVisible so the window opens at that size.
        pack();
        setVisible(true);
    }

}
