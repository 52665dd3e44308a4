package com.solralio.javapos.services;

import static org.junit.Assert.assertArrayEquals;

import java.awt.Point;

import jpos.SignatureCapture;

import org.junit.Test;

/** SignatureCapture services through jpos.SignatureCapture and the terminal stand-in. */
public class SignatureCaptureServicesTest {

	@Test
	public void mx8xx() throws Exception {
		StandInRig rig = new StandInRig();
		SignatureCapture sc = new SignatureCapture();
		try {
			sc.addDataListener(rig);
			sc.addErrorListener(rig);
			rig.open(sc, "vf.MX8xx.SignatureCaptureService.mx8xx");
			sc.claim(1000);
			sc.setDeviceEnabled(true);
			sc.setDataEventEnabled(true);
			sc.beginCapture("");
			rig.awaitCommand("XBATCH<FS>S03");
			// Each space-separated x,y pair becomes one Point, so three pairs give three points.
			rig.terminal.perform("sign 10,20 30,40 300,200");

			rig.nextEvent();
			assertArrayEquals(new Point[] { new Point(10, 20), new Point(30, 40), new Point(300, 200) },
					sc.getPointArray());
			sc.endCapture();
		} finally {
			rig.close(sc);
		}
	}

	@Test
	public void omni7k() throws Exception {
		StandInRig rig = new StandInRig();
		SignatureCapture sc = new SignatureCapture();
		try {
			sc.addDataListener(rig);
			sc.addErrorListener(rig);
			rig.open(sc, "vf.Omni7K.SignatureCaptureService.omni7k");
			sc.claim(1000);
			sc.setDeviceEnabled(true);
			sc.setDataEventEnabled(true);
			sc.beginCapture("");
			// S00, then the registry's signature* properties: start and done timeouts 030 and 120,
			// done key 13, abort key 27, display mode 0, save mode 0
			rig.awaitCommand("S00030120132700");
			rig.terminal.perform("sign 5,6 250,100");

			rig.nextEvent();
			assertArrayEquals(new Point[] { new Point(5, 6), new Point(250, 100) }, sc.getPointArray());
			sc.endCapture();
			// Scanning starts at index 0, so this checks that 72 was received at some point, not
			// that it came after endCapture.
			rig.awaitCommand("72");
		} finally {
			rig.close(sc);
		}
	}
}
