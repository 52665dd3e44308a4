package com.solralio.javapos.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jpos.JposException;
import jpos.PINPad;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.loader.JposServiceLoader;
import standin.TerminalStandIn;

import org.junit.Test;

/**
 * The serial and USB transports: a PIN entry through jpos.PINPad, the DeviceProxy's
 * PP201DeviceManager or USBDeviceManager, a pseudo-terminal pair and the terminal stand-in on its
 * far end.
 */
public class TransportServicesTest {

	@Test
	public void serial() throws Exception {
		PtyPair pty = new PtyPair();
		StandInRig rig = new StandInRig(new TerminalStandIn(pty.standInPort, false));
		try {
			JposEntry entry = entry("vf.PP201.PINPadService.serial");
			entry.modifyPropertyValue("portName", pty.hostPort);
			// a non-numeric setting fails the connect at once (not after the 25 s wait for an answer)
			// and leaves the device manager for the next one
			Object baudRate = entry.getPropertyValue("baudRate");
			entry.modifyPropertyValue("baudRate", "fast");
			PINPad pp = new PINPad();
			rig.open(pp, "vf.PP201.PINPadService.serial");
			long start = System.currentTimeMillis();
			try {
				pp.claim(1000);
				fail("claimed");
			} catch (JposException e) {
				assertTrue(System.currentTimeMillis() - start < 20000);
			} finally {
				pp.close();
			}
			entry.modifyPropertyValue("baudRate", baudRate);
			readPin(rig, "vf.PP201.PINPadService.serial");
			assertEquals("72", rig.terminal.received().get(0));   // the test message at connect
		} finally {
			pty.close();
		}
	}

	@Test
	public void usb() throws Exception {
		PtyPair pty = new PtyPair();
		System.setProperty("VF_USB_PORT", pty.hostPort);   // read by the USBHelper stand-in
		StandInRig rig = new StandInRig(new TerminalStandIn(pty.standInPort, false));
		try {
			readPin(rig, "vf.PP201.PINPadService.usb");
		} finally {
			pty.close();
		}
	}

	private static JposEntry entry(String logicalName) {
		return JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName);
	}

	private static void readPin(StandInRig rig, String logicalName) throws Exception {
		PINPad pp = new PINPad();
		try {
			pp.addDataListener(rig);
			pp.addErrorListener(rig);
			rig.open(pp, logicalName);
			pp.claim(1000);
			pp.setDeviceEnabled(true);
			pp.setDataEventEnabled(true);
			pp.beginEFTTransaction("DUKPT", 0);
			pp.setAccountNumber("4111111111111111");
			pp.enablePINEntry();
			rig.awaitCommand("Z60.4111111111111111");
			rig.terminal.perform("pin 1234");

			DataEvent e = (DataEvent) rig.nextEvent();
			assertEquals(1, e.getStatus());
			assertEquals("041234FFFFFFFFFF", pp.getEncryptedPIN());
			pp.endEFTTransaction(0);
		} finally {
			rig.close(pp);
		}
	}
}
