package com.solralio.javapos.test;

/**
 * Top-level test class to exercise the signature capture test utility.
 */
public class SigCaptureTest {

    /**
     * Null until create runs; destroy exits the frame but keeps this reference.
     */
    SigTestFrame m_frame = null;

    public void create() {

        // Any earlier frame is exited first, so only one signature frame stays live.
        if (null != m_frame) {
            m_frame.exit();
            m_frame = null;
        }

        m_frame = new SigTestFrame();
        m_frame.setVisible(true);

    }

    public void destroy() {

        if (null != m_frame) {
            m_frame.exit();
        }

    }

    /**
     * Opens a standalone frame, separate from any frame that create makes.
     */
    public static void main(String args[]) {

        System.out.println("Opening SolraLio Signature Capture Test Application.");
        SigTestFrame frame = new SigTestFrame();
        frame.setVisible(true);

    }

} // SigCaptureTest
