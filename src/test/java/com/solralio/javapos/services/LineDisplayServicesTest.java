package com.solralio.javapos.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jpos.LineDisplay;

import org.junit.Test;

/** LineDisplay services through jpos.LineDisplay and the terminal stand-in. */
public class LineDisplayServicesTest {

	@Test
	public void mx8xx() throws Exception {
		StandInRig rig = new StandInRig();
		LineDisplay ld = new LineDisplay();
		try {
			rig.open(ld, "vf.MX8xx.LineDisplayService.mx8xx");
			ld.claim(1000);
			ld.setDeviceEnabled(true);
			ld.displayText("HELLO WORLD", 0);

			assertTrue(rig.terminal.display(), rig.terminal.display().contains("HELLO WORLD"));
			assertEquals(11, ld.getCursorColumn());   // from the stand-in's XDTX reply
			ld.clearText();
			assertEquals("", rig.terminal.display());
		} finally {
			rig.close(ld);
		}
	}

	/** The stand-in puts its ACK and the XDTX reply in one TCP write: the reply must not be lost. */
	@Test
	public void mx8xxReplyInSameWriteAsAck() throws Exception {
		StandInRig rig = new StandInRig();
		rig.terminal.setJoinAckAndReply(true);
		LineDisplay ld = new LineDisplay();
		try {
			rig.open(ld, "vf.MX8xx.LineDisplayService.mx8xx");
			ld.claim(1000);
			ld.setDeviceEnabled(true);
			long t = System.currentTimeMillis();
			ld.displayText("HI THERE", 0);

			assertEquals(8, ld.getCursorColumn());
			assertTrue("waited for a lost reply", System.currentTimeMillis() - t < 2000);
		} finally {
			rig.close(ld);
		}
	}
}
