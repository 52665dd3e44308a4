/*
 * Builds and shows a window for entering PAN data: a prompt message, the minimum and maximum
 * number of PAN digits, PAN options, an expiry-date prompt message and an expiry date, each a
 * label and text field in its own row, with an OK button at the bottom. The fields and the button
 * are public and have no listeners here, so the code that creates this frame reads the text fields
 * and attaches any action to OK. The window becomes visible as soon as it is constructed.
 */
package com.solralio.javapos.test;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class VFgetPanData extends JFrame
{

    public JLabel lb_promt = new JLabel("Enter PROMPT MESSSAGE: ");
    public JTextField txt_promptmsg = new JTextField(20);

    public JLabel lb_minpan = new JLabel("MIN PAN DIGITS");
    public JTextField txt_minpan = new JTextField(5);

    public JLabel lb_maxpan = new JLabel("MAX PAN DIGITS");
    public JTextField txt_maxpan = new JTextField(5);

    public JLabel lb_panoptions = new JLabel("ENTER PAN OPTIONS");
    public JTextField txt_panoptions = new JTextField(5);


    public JLabel lb_expdtpromt = new JLabel("Enter PROMPT MESSSAGE: ");
    public JTextField txt_expdtpromptmsg = new JTextField(20);

    public JLabel lb_ExptDtpromt = new JLabel("Enter EXPIRY DATE: ");
    public JTextField txt_ExptDtpromt = new JTextField(20);

    public JButton btOK = new JButton( "OK" );


    /**
     * Each label and field pair goes into its own flow-layout row, and the rows stack top to
     * bottom in a vertical box in the order shown, with OK last; pack() sizes the frame to these
     * rows before it is shown.
     */
    VFgetPanData()
    {
        super("SolraLio Form Test Application");

        JPanel mainPanel = new JPanel();
        Container cpane = getContentPane();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS ));


        JPanel promtPanel = new JPanel();
        promtPanel.setLayout(new FlowLayout());
        promtPanel.add(lb_promt);
        promtPanel.add( txt_promptmsg );

        JPanel mindigit = new JPanel();
        mindigit.setLayout(new FlowLayout());
        mindigit.add( lb_minpan);
        mindigit.add(txt_minpan);

        JPanel maxdigit = new JPanel();
        maxdigit.setLayout(new FlowLayout());
        maxdigit.add( lb_maxpan);
        maxdigit.add(txt_maxpan);

        JPanel panopt = new JPanel();
        panopt.setLayout(new FlowLayout());
        panopt.add( lb_panoptions);
        panopt.add(txt_panoptions);

        JPanel expPromptpanel = new JPanel();
        expPromptpanel.setLayout(new FlowLayout());
        expPromptpanel.add( lb_expdtpromt );
        expPromptpanel.add( txt_expdtpromptmsg );

        JPanel expdtpanel = new JPanel();
        expdtpanel.setLayout(new FlowLayout());
        expdtpanel.add( lb_ExptDtpromt);
        expdtpanel.add(txt_ExptDtpromt);

        mainPanel.add(promtPanel);
        mainPanel.add(mindigit);
        mainPanel.add(maxdigit);
        mainPanel.add(panopt);
        mainPanel.add(expPromptpanel);
        mainPanel.add(expdtpanel);
        mainPanel.add(btOK);


        cpane.add(mainPanel ,BorderLayout.CENTER );

        pack();
        setVisible(true);

    }



}
