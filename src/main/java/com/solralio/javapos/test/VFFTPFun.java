/*
 * Shows a window that collects FTP connection details, as labelled text fields for host, port,
 * user id, password and a file name, above an OK button. The constructor lays out and shows the
 * frame at once. Callers read the public text fields and attach handling to btOK.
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
 * This is used to take ftp details from the User.
 * 
 */
class VFFTPFun extends JFrame {
    public JLabel ftphostlbl = new JLabel("FTPHost         ");
    public JLabel ftpPortlbl = new JLabel("FTPPort         ");
    public JLabel ftpUserlbl = new JLabel("UserId           ");
    public JLabel ftppasswordlbl = new JLabel("FtpPassword");
    public JLabel FileNamelbl = new JLabel("FileName       ");

    public JTextField ftphosttxt = new JTextField(20);
    /**
     * The port is plain text in a 20-column field, and it is not checked to be a number here, so a
     * reader must parse it and deal with bad input.
     */
    public JTextField ftpPorttxt = new JTextField(20);
    public JTextField ftpUsertxt = new JTextField(20);
    public JTextField ftppasswordtxt = new JTextField(20);
    public JTextField FileNametxt = new JTextField(20);

    public JButton btOK = new JButton("OK");

    VFFTPFun() {
        super("SolraLio Form Test Application");
        JPanel p = new JPanel();
        Container c = getContentPane();

        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        // Each row is a horizontal panel of a label followed by its field. The rows are stacked
        // vertically in add order, with OK at the bottom.
        JPanel p1 = new JPanel();
        p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
        p1.add(ftphostlbl);
        p1.add(ftphosttxt);

        JPanel p2 = new JPanel();
        p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
        p2.add(ftpPortlbl);
        p2.add(ftpPorttxt);

        JPanel p3 = new JPanel();
        p3.setLayout(new BoxLayout(p3, BoxLayout.X_AXIS));
        p3.add(ftpUserlbl);
        p3.add(ftpUsertxt);

        JPanel p4 = new JPanel();
        p4.setLayout(new BoxLayout(p4, BoxLayout.X_AXIS));
        p4.add(ftppasswordlbl);
        p4.add(ftppasswordtxt);

        JPanel p5 = new JPanel();
        p5.setLayout(new BoxLayout(p5, BoxLayout.X_AXIS));
        p5.add(FileNamelbl);
        p5.add(FileNametxt);

        p.add(p1);
        p.add(p2);
        p.add(p3);
        p.add(p4);
        p.add(p5);
        p.add(btOK);

        c.add(p, "Center");

        pack();
        setVisible(true);
    }

}
