package com.solralio.javapos.test;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Routes the window close button through exit() on the owning frame, so closing the window behaves
 * the same as any other exit path.
 */
class VFFormFrame$7 extends WindowAdapter {
	private final VFFormFrame this$0;

	VFFormFrame$7(final VFFormFrame this$0) {
		this.this$0 = this$0;
	}

	public void windowClosing(final WindowEvent e) {
		this$0.exit();
	}
}
