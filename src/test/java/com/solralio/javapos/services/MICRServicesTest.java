package com.solralio.javapos.services;

import static org.junit.Assert.assertEquals;

import jpos.JposConst;
import jpos.MICR;
import jpos.events.DataEvent;
import jpos.loader.JposServiceLoader;
import standin.TerminalStandIn;

import org.junit.Test;

/**
 * MICR (cr600) through jpos.MICR, the DeviceProxy's CR600DeviceManager, a pseudo-terminal pair and
 * the stand-in playing the CR600 check reader on its far end.
 */
public class MICRServicesTest {

	@Test
	public void cr600() throws Exception {
		PtyPair pty = new PtyPair();
		StandInRig rig = new StandInRig(new TerminalStandIn(pty.standInPort, true));
		MICR micr = new MICR();
		try {
			JposServiceLoader.getManager().getEntryRegistry().getJposEntry("vf.CR600.MICRService.serial")
					.modifyPropertyValue("portName", pty.hostPort);
			micr.addDataListener(rig);
			micr.addErrorListener(rig);
			rig.open(micr, "vf.CR600.MICRService.serial");
			micr.claim(1000);
			micr.beginInsertion(JposConst.JPOS_FOREVER);
			micr.setDataEventEnabled(true);
			micr.setDeviceEnabled(true);
			rig.awaitCommand("<10><10>RQ OFF");
			rig.terminal.perform("check t011000015t 123456789o 1001");

			assertEquals(DataEvent.class, rig.nextEvent().getClass());
			micr.endInsertion();
			assertEquals("011000015", micr.getTransitNumber());
			assertEquals("000015", micr.getBankNumber());
			assertEquals("123456789", micr.getAccountNumber());
			assertEquals("1001", micr.getSerialNumber());
			assertEquals("t011000015t 123456789o 1001", micr.getRawData());
		} finally {
			rig.close(micr);
			pty.close();
		}
	}
}
