package com.solralio.javapos.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import jpos.JposException;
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

			// with the terminal gone the form is not shown, and enabling fails
			kb.setDeviceEnabled(false);
			rig.terminal.close();
			try {
				kb.setDeviceEnabled(true);
				fail("enabled");
			} catch (JposException e) {
				assertFalse(kb.getDeviceEnabled());
			}
		} finally {
			rig.close(kb);
		}
	}

	/**
	 * Opens the entry, asks for line input (key region 1: Z50, at most 8 keys) or one key (region 0:
	 * Z42), each with a 30 s timeout, performs the customer's action at the stand-in, and returns
	 * the POSKeyData of the next n data events, read in the listener as an application does, which
	 * then enables data events again.
	 */
	private static String keys(StandInRig rig, POSKeyboard kb, String entry, int region, String command,
			String action, int n) throws Exception {
		StringBuffer keys = new StringBuffer();
		kb.addDataListener(e -> {
			try {
				keys.append((char) kb.getPOSKeyData());
				kb.setDataEventEnabled(true);
			} catch (JposException x) {
				keys.append(x);
			}
		});
		kb.addDataListener(rig);
		kb.addErrorListener(rig);
		rig.open(kb, entry);
		kb.claim(1000);
		kb.directIO(4, new int[] { 30 }, "");       // timeout
		kb.directIO(2, new int[] { region }, "");   // key region
		kb.directIO(3, new int[] { 8 }, "");        // maximum length
		kb.setDataEventEnabled(true);
		kb.setDeviceEnabled(true);
		rig.awaitCommand(command);
		rig.terminal.perform(action);
		for (int i = 0; i < n; i++)
			rig.nextEvent();
		return keys.toString();
	}

	@Test
	public void everestCodedKeyThroughKeyMap() throws Exception {
		StandInRig rig = new StandInRig();
		POSKeyboard kb = new POSKeyboard();
		try {
			// ENTER comes back as coded key 13 (Z41); keymap.properties maps it to 3
			assertEquals("\u0003", keys(rig, kb, "vf.Everest.POSKeyboardService.everest", 0, "Z42030", "key 13", 1));
		} finally {
			rig.close(kb);
		}
	}

	@Test
	public void omni7kLineInput() throws Exception {
		StandInRig rig = new StandInRig();
		POSKeyboard kb = new POSKeyboard();
		try {
			// the stand-in cuts the text to the 8 keys asked for; ENTER ends it as key 3
			assertEquals("12345678\u0003",
					keys(rig, kb, "vf.Omni7K.POSKeyboardService.omni7k", 1, "Z50103008", "type 1234567890", 9));
		} finally {
			rig.close(kb);
		}
	}

	@Test
	public void pp101aLineInput() throws Exception {
		StandInRig rig = new StandInRig();
		POSKeyboard kb = new POSKeyboard();
		try {
			assertEquals("907\u0003", keys(rig, kb, "vf.PP101a.POSKeyboardService.pp101a", 1, "Z50103008", "type 907", 4));
		} finally {
			rig.close(kb);
		}
	}

	@Test
	public void pp1000Key() throws Exception {
		StandInRig rig = new StandInRig();
		POSKeyboard kb = new POSKeyboard();
		try {
			assertEquals("5", keys(rig, kb, "vf.PP1000.POSKeyboardService.pp1000", 0, "Z42030", "key 5", 1));
		} finally {
			rig.close(kb);
		}
	}

	@Test
	public void sc5000LineInput() throws Exception {
		StandInRig rig = new StandInRig();
		POSKeyboard kb = new POSKeyboard();
		try {
			assertEquals("1500\u0003", keys(rig, kb, "vf.SC5000.POSKeyboardService.sc5000", 1, "Z50103008", "type 1500", 5));
		} finally {
			rig.close(kb);
		}
	}
}
