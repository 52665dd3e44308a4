/*
 * Launches the MSR test window: main shows a new MSRFrame directly, while create and destroy let a
 * host keep one frame in m_frame, calling exit on any earlier frame before replacing it.
 */
package com.solralio.javapos.test;

/**
 * Top-level test class to exercise the MSR test utility.
 */
public class MSRTest {

    MSRFrame m_frame = null;

    public void create() {

        if (null != m_frame) {
            m_frame.exit();
            m_frame = null;
        }

        m_frame = new MSRFrame();
        m_frame.setVisible(true);

    }

    public void destroy() {

        if (null != m_frame) {
            m_frame.exit();
        }

    }

    public static void main(String args[]) {

        System.out.println("Opening SolraLio MSR Test Application.");
        MSRFrame frame = new MSRFrame();
        frame.setVisible(true);

    }

} // MSRTest
