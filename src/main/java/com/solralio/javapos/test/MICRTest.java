package com.solralio.javapos.test;

/** MICR test class shell.
 *<p> used to separate MICR UI from JavaPOS test asplcation.
 */
public class MICRTest
{
	
	MICRFrame m_frame;

    /** Constructor.
    * Initializes the MICR test.
    **/
	public MICRTest()
    {
        m_frame = null;
    }
        
   
   /** Creates test GUI.
    */
	public void create()
	{	
	    // Exits any existing frame first so two frames never share the device.
	    if (null != m_frame)
        {
        	m_frame.exit();
            m_frame = null;
        }
        m_frame = new MICRFrame();
        m_frame.setVisible(true);
	} 
	
   /** Destroys test GUI.
    */
	public void destroy()
	{
	     if (null != m_frame)	     
	     {
	     	// The frame reference is kept after exit, so a second destroy calls exit on a disposed
	     	// frame.
	     	m_frame.exit();	     
	     }	     
	} 

	
    /** JavaPOS application main.
     * @param args command line arguments.
     */
    public static void main(String args[])
    {		
        System.out.println("Opening SolraLio MICR Test Application.");
        // Standalone run creates its own frame, independent of create and destroy.
        MICRFrame frame = new MICRFrame();
		frame.setVisible(true);
    }
} // MICRTest
