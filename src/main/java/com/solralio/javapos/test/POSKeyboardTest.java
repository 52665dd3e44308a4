package com.solralio.javapos.test;

/**
 *  This POSKeyboardTest class is a concrete class of a test
 *  application, which will create a dialog window, add data, error, and 
 *  directIO listeners to the POSKeyboard object, and then start utilizing the 
 *  features thats SolraLio JavaPOS Keyboard Service Object supports.
 */
public class POSKeyboardTest {
    
    POSKeyboardFrame m_frame = null;
    
    
    /**
     *  Creates the actual frame class, closing any previous one, and shows it.
     */
    public void create() {

        // An earlier frame is closed and disposed first, so at most one frame holds the device.
        if ( null != m_frame ) {
            m_frame.exit();
            m_frame = null;
        }

        m_frame = new POSKeyboardFrame();

        m_frame.setVisible(true);
        
    }
    
    public void destroy() {
        if ( null != m_frame ) {
            // The reference is kept, so a later create() calls exit() again on this frame; exit()
            // then skips close() because the device is already closed.
            m_frame.exit();
        }
    }

    /**
     *  main method, which will create a POSKeyboardFrame class, and will only 
     *  see the window once the setVisible(true) method has been invoked on 
     *  the POSKeyboardFrame object.
     *  @param args
     */
    public static void main(String[] args) {

        System.out.println("Opening SolraLio Keyboard Test Application");

        /**
         *  Create a POSKeyboardFrame class and set it's visibility to true upon completely
         *      constructing the POSKeyboardFrame object.
         */
        POSKeyboardFrame dlg = new POSKeyboardFrame();
        dlg.setVisible(true);

    }
}
