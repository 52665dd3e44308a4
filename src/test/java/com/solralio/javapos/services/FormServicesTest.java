package com.solralio.javapos.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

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
			form.loadForm(new File(dir, "PAY").getPath());
			assertTrue(form.getFormLoaded());
			form.initForm("PAY");
			form.showForm("PAY");
			assertTrue(rig.terminal.display(), rig.terminal.display().contains("[form PAY]"));
			rig.terminal.perform("button 7");

			rig.nextEvent();
			assertEquals(2, form.getEventControlType());
			assertEquals("7", form.getEventControlID());
		} finally {
			rig.close(form);
			frm.delete();
			dir.delete();
		}
	}
}
