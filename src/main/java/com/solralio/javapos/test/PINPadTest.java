/*
 * Launches the PIN pad test window: main shows a new PINPadFrame directly, while create and
 * destroy let a host keep one frame in m_frame, calling exit on any earlier frame before a new one
 * replaces it.
 */
package com.solralio.javapos.test;

/**
 * Top-level test class to exercise the PINPad test utility.
 */
public class PINPadTest {

    PINPadFrame m_frame = null;

    public void create() {

        if (null != m_frame) {
            m_frame.exit();
            m_frame = null;
        }

        m_frame = new PINPadFrame();
        m_frame.setVisible(true);

    }

    public void destroy() {

        if (null != m_frame) {
            m_frame.exit();
        }

    }

    public static void main(String args[]) {

        System.out.println("Opening SolraLio PIN Pad Test Application.");
        PINPadFrame frame = new PINPadFrame();
        frame.setVisible(true);

    }

} // PINPadTest
