package com.solralio.javapos.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import jpos.JposConst;
import jpos.MSR;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;

import org.junit.Test;

/** MSR services through jpos.MSR and the terminal stand-in. */
public class MSRServicesTest {

	/**
	 * Track 1 with caret-separated fields: the account, surname, first name and expiration date
	 * asserted below come from it, "2512" being the first four digits after the second caret.
	 */
	private static final String T1 = "B4111111111111111^DOE/JOHN^2512101000";
	private static final String T2 = "4111111111111111=2512101000";
	/**
	 * Swiped only where track 3 is asked for; apart from the raw track no field is asserted from
	 * it.
	 */
	private static final String T3 = "011234567890123445=724724100000000000030300";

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

			// With track 3 asked for and absent, an ErrorEvent must come; if a DataEvent comes
			// instead, the cast fails the test.
			ErrorEvent e = (ErrorEvent) rig.nextEvent();
			assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
			assertEquals(JposConst.JPOS_EL_INPUT_DATA, e.getErrorLocus());
		} finally {
			rig.close(msr);
		}
	}

	/** Opens, claims and enables the entry, waits for its read command, swipes, takes the data event. */
	private static void swipe(StandInRig rig, MSR msr, String entry, int tracks, String command, String swipe)
			throws Exception {
		msr.addDataListener(rig);
		msr.addErrorListener(rig);
		rig.open(msr, entry);
		msr.claim(1000);
		msr.setTracksToRead(tracks);
		msr.setDataEventEnabled(true);
		msr.setDeviceEnabled(true);
		rig.awaitCommand(command);
		rig.terminal.perform("swipe " + swipe);
		// The helper checks the event's class, so an error event fails here rather than in the
		// field checks that follow.
		assertEquals(DataEvent.class, rig.nextEvent().getClass());
	}

	@Test
	public void everest() throws Exception {
		StandInRig rig = new StandInRig();
		MSR msr = new MSR();
		try {
			swipe(rig, msr, "vf.Everest.MSRService.everest", 3, "Q13", T1 + "|" + T2 + "|");
			assertEquals("4111111111111111", msr.getAccountNumber());
			assertEquals("JOHN", msr.getFirstName());
			assertEquals(T2, new String(msr.getTrack2Data()));
		} finally {
			rig.close(msr);
		}
	}

	@Test
	public void omni7kThreeTracksThenCancel() throws Exception {
		StandInRig rig = new StandInRig();
		MSR msr = new MSR();
		try {
			// All three tracks are swiped for mask 7, so no track is missing and a data event
			// comes.
			swipe(rig, msr, "vf.Omni7K.MSRService.omni7k", 7, "Q14", T1 + "|" + T2 + "|" + T3);
			assertEquals(T3, new String(msr.getTrack3Data()));
			assertEquals("DOE", msr.getSurname());
			msr.setDeviceEnabled(false);   // cancels the card read
			// awaitCommand scans every received command from index 0, not only those after the
			// disable.
			rig.awaitCommand("Q3");
			assertFalse(msr.getDeviceEnabled());
		} finally {
			rig.close(msr);
		}
	}

	/** Enabled with the default tracks to read, after a claim without a time limit. */
	@Test
	public void defaultTracksAfterAClaimForever() throws Exception {
		// Each pair is a logical entry and the command it must send when enabled with its default
		// tracks: Q14 for omni7k, Q13 for sc5000.
		String[][] entries = { { "vf.Omni7K.MSRService.omni7k", "Q14" }, { "vf.SC5000.MSRService.sc5000", "Q13" } };
		for (String[] entry : entries) {
			StandInRig rig = new StandInRig();
			MSR msr = new MSR();
			try {
				// Only a data listener is added, so an error event never reaches the queue and
				// nextEvent would fail after its 15 s wait.
				msr.addDataListener(rig);
				rig.open(msr, entry[0]);
				msr.claim(JposConst.JPOS_FOREVER);
				msr.setDataEventEnabled(true);
				msr.setDeviceEnabled(true);
				rig.awaitCommand(entry[1]);
				rig.terminal.perform("swipe " + T1 + "|" + T2 + "|" + T3);
				// The entry name is the assertion message, telling which pass failed.
				assertEquals(entry[0], DataEvent.class, rig.nextEvent().getClass());
			} finally {
				rig.close(msr);
			}
		}
	}

	@Test
	public void pp201() throws Exception {
		StandInRig rig = new StandInRig();
		MSR msr = new MSR();
		try {
			// Track 1 slot is empty with mask 2; the account is the part of T2 before "=" and the
			// expiration the four digits after it, "2512".
			swipe(rig, msr, "vf.PP201.MSRService.pp201", 2, "Q13", "|" + T2 + "|");
			assertEquals("4111111111111111", msr.getAccountNumber());
			assertEquals("2512", msr.getExpirationDate());
		} finally {
			rig.close(msr);
		}
	}

	@Test
	public void sc5000HealthThenSwipeAutoDisables() throws Exception {
		StandInRig rig = new StandInRig();
		MSR msr = new MSR();
		try {
			msr.addDataListener(rig);
			rig.open(msr, "vf.SC5000.MSRService.sc5000");
			msr.claim(1000);
			msr.setTracksToRead(3);
			msr.setDataEventEnabled(true);
			msr.setDeviceEnabled(true);
			msr.checkHealth(JposConst.JPOS_CH_INTERNAL);
			rig.awaitCommand("72");
			assertEquals("CheckHealth Success", msr.getCheckHealthText());
			rig.terminal.perform("swipe " + T1 + "|" + T2 + "|");

			rig.nextEvent();
			assertEquals("4111111111111111", msr.getAccountNumber());
			assertFalse(msr.getDeviceEnabled());   // AutoDisable is on after open
		} finally {
			rig.close(msr);
		}
	}
}
