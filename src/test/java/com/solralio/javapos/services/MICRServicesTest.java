package com.solralio.javapos.services;

import static org.junit.Assert.assertEquals;

import java.io.File;

import jpos.JposConst;
import jpos.MICR;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.loader.JposServiceLoader;
import standin.TerminalStandIn;

import org.junit.Test;

import com.solralio.javapos.devices.DeviceProxy;
import com.solralio.javapos.devices.DeviceProxyLoader;

/**
 * MICR (cr600) through jpos.MICR, the DeviceProxy program's CR600DeviceManager, a pseudo-terminal
 * pair and the stand-in playing the CR600 check reader on its far end. The proxy runs as its own
 * program, so it keeps its device manager from one session to the next.
 */
public class MICRServicesTest {

	@Test
	public void cr600ReadsACheckInEachSession() throws Exception {
		PtyPair pty = new PtyPair();
		StandInRig rig = new StandInRig(new TerminalStandIn(pty.standInPort, true));
		Process proxy = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), DeviceProxy.class.getName())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			// The proxy runs as its own process, so poll its status up to 100 times at 100 ms
			// (about 10 s) until it answers 5001. The assert below then fails here, not later at
			// open, if it never came up.
			for (int i = 0; i < 100 && 5001 != DeviceProxyLoader.getProxyStatus("localhost", DeviceProxy.m_nDefaultPort); i++)
				Thread.sleep(100);
			assertEquals(5001, DeviceProxyLoader.getProxyStatus("localhost", DeviceProxy.m_nDefaultPort));
			// The entry is changed only in this JVM's registry. The serial service uses this
			// test's pseudo-terminal and a free service-guard port instead of the fixed ones in
			// the file.
			JposEntry entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry("vf.CR600.MICRService.serial");
			entry.modifyPropertyValue("portName", pty.hostPort);
			entry.modifyPropertyValue("SERVICEPORT", Integer.valueOf(rig.servicePort));
			readCheck(rig, "011000015", "123456789", "1001");
			readCheck(rig, "021000021", "987654321", "2002");
		} finally {
			rig.terminal.close();
			proxy.destroy();
			proxy.waitFor();
			pty.close();
		}
	}

	private void readCheck(StandInRig rig, String transit, String account, String serial) throws Exception {
		String check = "t" + transit + "t " + account + "o " + serial;
		MICR micr = new MICR();
		// Commands already received before this session. awaitCommand looks only from here on, so
		// the second session cannot match the first session's command.
		int sent = rig.terminal.received().size();
		try {
			micr.addDataListener(rig);
			micr.addErrorListener(rig);
			micr.open("vf.CR600.MICRService.serial");
			micr.claim(1000);
			micr.beginInsertion(JposConst.JPOS_FOREVER);
			micr.setDataEventEnabled(true);
			micr.setDeviceEnabled(true);
			rig.awaitCommand("<10><10>RQ OFF", sent);
			rig.terminal.perform("check " + check);

			assertEquals(DataEvent.class, rig.nextEvent().getClass());
			micr.endInsertion();
			assertEquals(transit, micr.getTransitNumber());
			// The bank number is the transit number without its first three characters:
			// "011000015" gives "000015".
			assertEquals(transit.substring(3), micr.getBankNumber());
			assertEquals(account, micr.getAccountNumber());
			assertEquals(serial, micr.getSerialNumber());
			assertEquals(check, micr.getRawData());
		} finally {
			micr.setDeviceEnabled(false);
			micr.release();
			micr.close();
		}
	}
}
