/*
 * Opens a VFFormFrame window, either from main or through create, which first exits any window it
 * already holds; destroy exits the held one.
 */
package com.solralio.javapos.test;

public class VFFormTest {

	VFFormFrame m_frame = null;

	public void create() {
		if (null != m_frame) {
			m_frame.exit();
			m_frame = null;
		}
		m_frame = new VFFormFrame();
		m_frame.setVisible(true) ;
	}

	public void destroy() {
		if (null != m_frame) {
			m_frame.exit();
		}
	}

	public static void main(String[] args) {
		System.out.println("Opening SolraLio Form Test Application");
		VFFormFrame frame = new VFFormFrame();
		frame.setVisible(true);
	}
}
