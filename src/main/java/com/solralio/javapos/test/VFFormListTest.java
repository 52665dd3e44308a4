/*
 * Shows a window for naming a form, a control id and a property's name, type and value, as five
 * labelled text fields above an OK button. Building the frame also makes it visible. The labels
 * are private while the fields and button are public, so only the entered text and OK are
 * reachable from outside.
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
 * This is if user wants to get property list of selected control.
 * 
 */
class VFFormListTest extends JFrame {
    public JTextField frmName = new JTextField(20);
    public JTextField cntrlId = new JTextField(20);
    public JTextField propName = new JTextField(20);
    public JTextField propType = new JTextField(20);
    public JTextField propVal = new JTextField(20);

    private JLabel frmNamelbl = new JLabel("FormName            ");
    private JLabel cntrlIdlbl = new JLabel("Control ID              ");
    private JLabel propNamelbl = new JLabel("Property Name    ");
    private JLabel propTypelbl = new JLabel("Property Type      ");
    private JLabel propVallbl = new JLabel("Property Value    ");

    public JButton btOK = new JButton("OK");

    VFFormListTest() {
        super("SolraLio Form Test Application");
        // The outer panel stacks rows top to bottom and is placed in the centre region of the
        // content pane's BorderLayout through the "Center" constraint.
        Container c = getContentPane();
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        JPanel p1 = new JPanel();
        p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
        p1.add(frmNamelbl);
        p1.add(frmName);

        JPanel p2 = new JPanel();
        p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
        p2.add(cntrlIdlbl);
        p2.add(cntrlId);

        JPanel p3 = new JPanel();
        p3.setLayout(new BoxLayout(p3, BoxLayout.X_AXIS));
        p3.add(propNamelbl);
        p3.add(propName);

        JPanel p4 = new JPanel();
        p4.setLayout(new BoxLayout(p4, BoxLayout.X_AXIS));
        p4.add(propTypelbl);
        p4.add(propType);

        JPanel p5 = new JPanel();
        p5.setLayout(new BoxLayout(p5, BoxLayout.X_AXIS));
        p5.add(propVallbl);
        p5.add(propVal);

        p.add(p1);
        p.add(p2);
        p.add(p3);
        p.add(p4);
        p.add(p5);
        p.add(btOK);
        c.add(p, "Center");

        // pack() sizes the window from the rows' preferred sizes, so it must come after all the
        // adds and before setVisible.
        pack();
        setVisible(true);
    }

}
