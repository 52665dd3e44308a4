package com.solralio.javapos.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import jpos.JposException;

import org.junit.Test;

/** Form services through the project's VFForm control and the terminal stand-in. */
public class FormServicesTest {

	@Test
	public void mx8xx() throws Exception {
		StandInRig rig = new StandInRig();
		VFForm form = new VFForm();
		File dir = Files.createTempDirectory("form").toFile();
		File frm = new File(dir, "PAY.FRM");
		Files.write(frm.toPath(), new byte[1000]);   // a form file of two XDAT blocks and a bit
		try {
			form.addDataListener(rig);
			form.addErrorListener(rig);
			rig.open(form, "vf.MX8xx.VFFormService.mx8xx");
			form.claim(1000);
			form.setDeviceEnabled(true);
			// Given without an extension; the file on disk is PAY.FRM.
			form.loadForm(new File(dir, "PAY").getPath());
			assertTrue(form.getFormLoaded());
			form.initForm("PAY");
			form.showForm("PAY");
			assertTrue(rig.terminal.display(), rig.terminal.display().contains("[form PAY]"));
			rig.terminal.perform("button 7");

			// Waits for the data event the button press raises.
			rig.nextEvent();
			// The press is reported as control type 2, with the button's number as its ID.
			assertEquals(2, form.getEventControlType());
			assertEquals("7", form.getEventControlID());
		} finally {
			rig.close(form);
			frm.delete();
			dir.delete();
		}
	}

	/** The omni7k service reports version 1.6, so VFForm binds its 1.x interface only. */
	@Test
	public void omni7k() throws Exception {
		StandInRig rig = new StandInRig();
		VFForm form = new VFForm();
		File dir = Files.createTempDirectory("form").toFile();
		File frm = new File(dir, "TIP.FRM");
		Files.write(frm.toPath(), new byte[600]);   // two XDAT blocks of the entry's 480
		try {
			form.addDataListener(rig);
			// as an application does: data events enabled again after each one
			form.addDataListener(e -> {
				try {
					form.setDataEventEnabled(true);
				} catch (Exception x) {
				}
			});
			rig.open(form, "vf.Omni7K.VFFormService.omni7k");
			// JavaPOS encodes versions as major × 1000000 + minor × 1000 + build, so 1006000 is
			// 1.6.0.
			assertEquals(1006000, form.getDeviceServiceVersion());
			form.claim(1000);
			form.setDeviceEnabled(true);
			form.loadForm(new File(dir, "TIP").getPath());
			form.initForm("TIP");
			form.showForm("TIP");
			rig.terminal.perform("button 3");

			do
				rig.nextEvent();
			while (!form.getFormEvent());   // replies to initForm and showForm come first
			assertTrue(form.getFormLoaded() && form.getFormInit() && form.getFormShown());
			assertEquals(2, form.getEventControlType());
			assertEquals("3", form.getEventControlID());

			form.loadFile(new File(dir, "TIP").getPath());   // no block size chosen: the current one
			// The command carries the full path of the .FRM file.
			rig.awaitCommand("SFL<FS>" + frm.getPath());
			try {
				// No NONE file exists, so loadFile must throw.
				form.loadFile(new File(dir, "NONE").getPath());
				fail("a missing file was taken");
			} catch (JposException x) {
			}
		} finally {
			rig.close(form);
			frm.delete();
			dir.delete();
		}
	}
}
