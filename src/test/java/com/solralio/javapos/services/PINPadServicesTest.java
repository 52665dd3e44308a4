package com.solralio.javapos.services;

import static org.junit.Assert.assertEquals;

import jpos.PINPad;
import jpos.events.DataEvent;

import org.junit.Test;

/** PINPad services through jpos.PINPad and the terminal stand-in. */
public class PINPadServicesTest {

	@Test
	public void mx8xx() throws Exception {
		StandInRig rig = new StandInRig();
		PINPad pp = new PINPad();
		try {
			pp.addDataListener(rig);
			pp.addErrorListener(rig);
			rig.open(pp, "vf.MX8xx.PINPadService.mx8xx");
			pp.claim(1000);
			pp.setDeviceEnabled(true);
			pp.setDataEventEnabled(true);
			pp.setAccountNumber("4111111111111111");
			pp.beginEFTTransaction("DUKPT", 0);
			pp.enablePINEntry();
			rig.awaitCommand("Z62.4111111111111111<FS>");
			rig.terminal.perform("pin 1234");

			DataEvent e = (DataEvent) rig.nextEvent();
			assertEquals(1, e.getStatus());
			assertEquals("041234FFFFFFFFFF", pp.getEncryptedPIN());
			assertEquals("00000000000000000001", pp.getAdditionalSecurityInformation());
			pp.endEFTTransaction(0);
		} finally {
			rig.close(pp);
		}
	}
}
