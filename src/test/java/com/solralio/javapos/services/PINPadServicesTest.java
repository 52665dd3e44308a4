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

	// The account is set before beginEFTTransaction, which omni7k, pp1000 and sc5000 check; the 1.6
	// services everest, pp101, pp101a and pp201 keep it for enablePINEntry.
	// The pp1000 reply kind (710, key serial number first) is the one the PP families parse.

	@Test
	public void everest() throws Exception {
		pinEntry("vf.Everest.PINPadService.everest", "Z60.", "dukpt");
	}

	@Test
	public void omni7k() throws Exception {
		pinEntry("vf.Omni7K.PINPadService.omni7k", "Z60.", "dukpt").awaitCommand("72");
	}

	@Test
	public void pp101() throws Exception {
		pinEntry("vf.PP101.PINPadService.pp101", "Z60.", "pp1000");
	}

	@Test
	public void pp101a() throws Exception {
		pinEntry("vf.PP101a.PINPadService.pp101a", "Z60.", "pp1000");
	}

	@Test
	public void pp201() throws Exception {
		pinEntry("vf.PP201.PINPadService.pp201", "Z60.", "pp1000");
	}

	@Test
	public void pp1000() throws Exception {
		pinEntry("vf.PP1000.PINPadService.pp1000", "Z62.", "pp1000").awaitCommand("72");
	}

	@Test
	public void sc5000() throws Exception {
		pinEntry("vf.SC5000.PINPadService.sc5000", "Z62.", "pp1000").awaitCommand("72");
	}

	/**
	 * DUKPT PIN entry: the service sends command, "pin 1234" is typed at the stand-in replying in
	 * pinmode, and the application reads the PIN block and key serial number. Returns the rig
	 * (closed) for what the stand-in received.
	 */
	private static StandInRig pinEntry(String logicalName, String command, String pinmode)
			throws Exception {
		StandInRig rig = new StandInRig();
		PINPad pp = new PINPad();
		try {
			pp.addDataListener(rig);
			rig.open(pp, logicalName);
			pp.claim(1000);
			pp.setDeviceEnabled(true);
			pp.setDataEventEnabled(true);
			pp.setAccountNumber("4111111111111111");
			pp.beginEFTTransaction("DUKPT", 0);
			pp.enablePINEntry();
			rig.awaitCommand(command + "4111111111111111");
			rig.terminal.perform("pinmode " + pinmode);
			rig.terminal.perform("pin 1234");

			assertEquals(1, ((DataEvent) rig.nextEvent()).getStatus());
			assertEquals("041234FFFFFFFFFF", pp.getEncryptedPIN());
			assertEquals("00000000000000000001", pp.getAdditionalSecurityInformation());
			pp.endEFTTransaction(0);
			return rig;
		} finally {
			rig.close(pp);
		}
	}
}
