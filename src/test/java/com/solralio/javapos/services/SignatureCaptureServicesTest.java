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
			rig.terminal.perform("sign 10,20 30,40 300,200");

			rig.nextEvent();
			assertArrayEquals(new Point[] { new Point(10, 20), new Point(30, 40), new Point(300, 200) },
					sc.getPointArray());
			sc.endCapture();
		} finally {
			rig.close(sc);
		}
	}
}
