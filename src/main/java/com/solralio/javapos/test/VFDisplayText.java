/*
 * Shows a window for entering the parameters of a text display: position, size, an option mask,
 * font names, font size and the text itself, with an OK button. Each field starts with a default
 * so the form can be submitted as is. The constructor builds and shows the frame, and callers read
 * the public fields and handle btOK.
 */
package com.solralio.javapos.test;

import java.awt.Container;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/*
 * JFrame to Display text
 */

class VFDisplayText extends JFrame {
    private JLabel Xlbl = new JLabel("X");
    /**
     * Defaults are strings, not numbers: X and Y start at "10", height at "300" and width at
     * "100", each in a field 10 columns wide.
     */
    public JTextField Xtxt = new JTextField("10", 10);

    private JLabel Ylbl = new JLabel("Y");
    public JTextField Ytxt = new JTextField("10", 10);

    private JLabel Heightlbl = new JLabel("Height");
    public JTextField Heighttxt = new JTextField("300", 10);

    private JLabel widthlbl = new JLabel("Width");
    public JTextField widthtxt = new JTextField("100", 10);

    private JLabel masklbl = new JLabel("Option Mask ");
    /**
     * The mask default is kept as decimal text, and nothing in this class parses it.
     */
    public JTextField optmasktxt = new JTextField("21507", 20);

    private JLabel fontNamelbl = new JLabel("FontName       ");
    /**
     * Font names are given as one string with four entries separated by '|'. Splitting them is
     * left to whoever reads the field.
     */
    public JTextField fontNametxt = new JTextField(
            "VeraMono|VeraMoBd|VeraMoIt|VeraMoBI", 20);

    private JLabel fontSizelbl = new JLabel("Font Size        ");
    public JTextField fontSizetxt = new JTextField("12", 20);

    private JLabel colorlbl = new JLabel("Color               ");
    public JTextField colortxt = new JTextField("FFFFFF|008000|FFFF00", 20);

    /**
     * This label has no text, so the text area row starts directly with the area.
     */
    public JLabel txtArealbl = new JLabel();
    public JTextArea textAreatxt = new JTextArea("Write Your Text Here");

    public JButton btOK = new JButton("OK");

    VFDisplayText() {
        super("SolraLio Form Test Application");
        JPanel p = new JPanel();
        Container c = getContentPane();

        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        JPanel p1 = new JPanel();
        p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
        p1.add(Xlbl);
        p1.add(Xtxt);
        p1.add(Ylbl);
        p1.add(Ytxt);
        p1.add(Heightlbl);
        p1.add(Heighttxt);
        p1.add(widthlbl);
        p1.add(widthtxt);

        JPanel p2 = new JPanel();
        p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
        p2.add(masklbl);
        p2.add(optmasktxt);

        JPanel p3 = new JPanel();
        p3.setLayout(new BoxLayout(p3, BoxLayout.X_AXIS));
        p3.add(fontNamelbl);
        p3.add(fontNametxt);

        JPanel p4 = new JPanel();
        p4.setLayout(new BoxLayout(p4, BoxLayout.X_AXIS));
        p4.add(fontSizelbl);
        p4.add(fontSizetxt);

        JPanel p5 = new JPanel();
        p5.setLayout(new BoxLayout(p5, BoxLayout.X_AXIS));

        JPanel p6 = new JPanel();
        p6.setLayout(new BoxLayout(p6, BoxLayout.X_AXIS));
        p6.add(txtArealbl);
        p6.add(textAreatxt);

        p.add(p1);
        p.add(p2);
        p.add(p3);
        p.add(p4);
        p.add(p5);
        p.add(p6);

        p.add(btOK);
        c.add(p, "Center");

        // Sizing happens only after every row is added and before the window is shown, so the
        // window opens fitted to its content.
        pack();
        setVisible(true);
    }

}
