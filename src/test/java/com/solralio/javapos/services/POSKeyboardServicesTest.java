package com.solralio.javapos.services;

import static org.junit.Assert.assertEquals;

import jpos.POSKeyboard;

import org.junit.Test;

/** POSKeyboard services through jpos.POSKeyboard and the terminal stand-in. */
public class POSKeyboardServicesTest {

	@Test
	public void mx8xx() throws Exception {
		StandInRig rig = new StandInRig();
		POSKeyboard kb = new POSKeyboard();
		try {
			kb.addDataListener(rig);
			kb.addErrorListener(rig);
			rig.open(kb, "vf.MX8xx.POSKeyboardService.mx8xx");
			kb.claim(1000);
			kb.setDeviceEnabled(true);
			rig.awaitCommand("XBATCH<FS>XIFM<FS>KEYPAD");
			rig.terminal.perform("enter 42");

			StringBuilder keys = new StringBuilder();
			for (int i = 0; i < 3; i++) {   // one data event per key, then 0x03 for ENTER
				kb.setDataEventEnabled(true);
				rig.nextEvent();
				keys.append((char) kb.getPOSKeyData());
			}
			assertEquals("42\u0003", keys.toString());
		} finally {
			rig.close(kb);
		}
	}
}
