package com.solralio.javapos.services;

import static org.junit.Assert.assertEquals;

import jpos.JposConst;
import jpos.MSR;
import jpos.events.ErrorEvent;

import org.junit.Test;

/** MSR services through jpos.MSR and the terminal stand-in. */
public class MSRServicesTest {

	private static final String T1 = "B4111111111111111^DOE/JOHN^2512101000";
	private static final String T2 = "4111111111111111=2512101000";

	@Test
	public void mx8xx() throws Exception {
		StandInRig rig = new StandInRig();
		MSR msr = new MSR();
		try {
			msr.addDataListener(rig);
			msr.addErrorListener(rig);
			rig.open(msr, "vf.MX8xx.MSRService.mx8xx");
			msr.claim(1000);
			msr.setTracksToRead(3);
			msr.setDataEventEnabled(true);
			msr.setDeviceEnabled(true);
			rig.awaitCommand("Q13");
			rig.terminal.perform("swipe " + T1 + "|" + T2 + "|");

			rig.nextEvent();
			assertEquals("4111111111111111", msr.getAccountNumber());
			assertEquals("DOE", msr.getSurname());
			assertEquals("JOHN", msr.getFirstName());
			assertEquals("2512", msr.getExpirationDate());
			assertEquals(T1, new String(msr.getTrack1Data()));
			assertEquals(T2, new String(msr.getTrack2Data()));
		} finally {
			rig.close(msr);
		}
	}

	@Test
	public void mx8xxMissingTrackGivesErrorEvent() throws Exception {
		StandInRig rig = new StandInRig();
		MSR msr = new MSR();
		try {
			msr.addDataListener(rig);
			msr.addErrorListener(rig);
			rig.open(msr, "vf.MX8xx.MSRService.mx8xx");
			msr.claim(1000);
			msr.setTracksToRead(7);   // tracks 1, 2 and 3
			msr.setDataEventEnabled(true);
			msr.setDeviceEnabled(true);
			rig.awaitCommand("Q14");
			rig.terminal.perform("swipe " + T1 + "|" + T2 + "|");   // no track 3

			ErrorEvent e = (ErrorEvent) rig.nextEvent();
			assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
			assertEquals(JposConst.JPOS_EL_INPUT_DATA, e.getErrorLocus());
		} finally {
			rig.close(msr);
		}
	}
}
