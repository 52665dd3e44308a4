package com.solralio.javapos.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jpos.JposConst;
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
			// 11 is the length of "HELLO WORLD", so the cursor ends just after the text.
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
		// The ACK and the XDTX reply then arrive in a single read.
		rig.terminal.setJoinAckAndReply(true);
		LineDisplay ld = new LineDisplay();
		try {
			rig.open(ld, "vf.MX8xx.LineDisplayService.mx8xx");
			ld.claim(1000);
			ld.setDeviceEnabled(true);
			long t = System.currentTimeMillis();
			ld.displayText("HI THERE", 0);

			// 8 is the length of "HI THERE".
			assertEquals(8, ld.getCursorColumn());
			// A lost reply would show up as a wait for a timeout. Under 2 s means the reply that
			// came with the ACK was used.
			assertTrue("waited for a lost reply", System.currentTimeMillis() - t < 2000);
		} finally {
			rig.close(ld);
		}
	}

	// Z2 families: pp1000, pp201 and sc5000 send the text in upper case; pp1000 and sc5000 check
	// health with the command 72.

	@Test
	public void everest() throws Exception {
		// This family does no health check through command 72.
		showAndClear("vf.Everest.LineDisplayService.everest", "Total 4.50", false);
	}

	@Test
	public void omni7k() throws Exception {
		showAndClear("vf.Omni7K.LineDisplayService.omni7k", "Total 4.50", false);
	}

	@Test
	public void pp101() throws Exception {
		showAndClear("vf.PP101.LineDisplayService.pp101", "Total 4.50", false);
	}

	@Test
	public void pp101a() throws Exception {
		showAndClear("vf.PP101a.LineDisplayService.pp101a", "Total 4.50", false);
	}

	@Test
	public void pp201() throws Exception {
		showAndClear("vf.PP201.LineDisplayService.pp201", "TOTAL 4.50", false);
	}

	@Test
	public void pp1000() throws Exception {
		showAndClear("vf.PP1000.LineDisplayService.pp1000", "TOTAL 4.50", true);
	}

	@Test
	public void sc5000() throws Exception {
		showAndClear("vf.SC5000.LineDisplayService.sc5000", "TOTAL 4.50", true);
	}

	/** displayText("Total 4.50") shows shown on the stand-in, clearText (Z2 0x1A) clears it. */
	private static void showAndClear(String logicalName, String shown, boolean checkHealth) throws Exception {
		StandInRig rig = new StandInRig();
		LineDisplay ld = new LineDisplay();
		try {
			rig.open(ld, logicalName);
			ld.claim(1000);
			ld.setDeviceEnabled(true);
			ld.displayText("Total 4.50", 0);
			rig.awaitCommand("Z2" + shown);
			assertEquals(shown + "\n", rig.terminal.display());
			ld.clearText();
			rig.awaitCommand("Z2<1A>");
			assertEquals("", rig.terminal.display());
			if (checkHealth) {
				ld.checkHealth(JposConst.JPOS_CH_INTERNAL);
				assertEquals("CheckHealth Success", ld.getCheckHealthText());
				// checkHealth must send command 72.
				rig.awaitCommand("72");
			}
		} finally {
			rig.close(ld);
		}
	}
}
