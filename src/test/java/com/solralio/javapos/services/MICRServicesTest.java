package com.solralio.javapos.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;

import jpos.JposConst;
import jpos.JposException;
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
			for (int i = 0; i < 100 && 5001 != DeviceProxyLoader.getProxyStatus("localhost", DeviceProxy.m_nDefaultPort); i++)
				Thread.sleep(100);
			assertEquals(5001, DeviceProxyLoader.getProxyStatus("localhost", DeviceProxy.m_nDefaultPort));
			JposEntry entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry("vf.CR600.MICRService.serial");
			entry.modifyPropertyValue("SERVICEPORT", Integer.valueOf(rig.servicePort));
			// a setting or a port that fails the connect leaves the proxy ready for the next one
			Object baudRate = entry.getPropertyValue("baudRate");
			entry.modifyPropertyValue("baudRate", "fast");
			claimFails();
			entry.modifyPropertyValue("baudRate", baudRate);
			entry.modifyPropertyValue("portName", pty.hostPort + "none");
			claimFails();
			entry.modifyPropertyValue("portName", pty.hostPort);
			readCheck(rig, "011000015", "123456789", "1001", null);
			readCheck(rig, "021000021", "987654321", "2002", null);
			readCheck(rig, "1", "2", "3", pty.standInPort);
		} finally {
			rig.terminal.close();
			proxy.destroy();
			proxy.waitFor();
			pty.close();
		}
	}

	private static void claimFails() throws JposException {
		MICR micr = new MICR();
		micr.open("vf.CR600.MICRService.serial");
		try {
			micr.claim(1000);
			fail("claimed");
		} catch (JposException e) {
		} finally {
			micr.close();
		}
	}

	/**
	 * With the stand-in's port given, the reader sends four acknowledgements and the check's data in
	 * one packet, and the service must ask for the raw line.
	 */
	private void readCheck(StandInRig rig, String transit, String account, String serial, String standInPort) throws Exception {
		String check = "t" + transit + "t " + account + "o " + serial;
		MICR micr = new MICR();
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
			if (null != standInPort) {
				try (FileOutputStream reader = new FileOutputStream(standInPort)) {
					reader.write(("OK\rOK\rOK\rOK\r0\u001c" + transit + "\u001c" + account + "\u001c" + serial + "\r").getBytes());
				}
				rig.awaitCommand("<10><10>RAW", sent);   // the data was taken: the service asks for the raw line
				return;
			}
			rig.terminal.perform("check " + check);

			assertEquals(DataEvent.class, rig.nextEvent().getClass());
			micr.endInsertion();
			assertEquals(transit, micr.getTransitNumber());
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
