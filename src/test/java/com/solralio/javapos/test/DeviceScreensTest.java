package com.solralio.javapos.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.solralio.javapos.services.StandInRig;

/**
 * The line display and form test screens driven through their buttons (under Xvfb), with the
 * terminal stand-in serving the mx8xx entries.
 */
public class DeviceScreensTest {

	@Test
	public void lineDisplayFrameShowsTheTextOnTheTerminal() throws Exception {
		StandInRig rig = new StandInRig();
		LineDisplayFrame f = onEdt(LineDisplayFrame::new);
		try {
			openClaimEnable(f, rig, "vf.MX8xx.LineDisplayService.mx8xx");
			AbstractButton display = button(f, "Display Text");
			onEdt(() -> {
				((JTextField) find(display.getParent(), JTextField.class, null)).setText("PAY AT PUMP 4");
				return null;
			});
			click(display);

			assertTrue(rig.terminal.display(), rig.terminal.display().contains("PAY AT PUMP 4"));
		} finally {
			onEdt(() -> { f.exit(); return null; });
			rig.terminal.close();
		}
	}

	@Test
	public void formFrameDisplaysTextThroughItsDialog() throws Exception {
		StandInRig rig = new StandInRig();
		VFFormFrame f = onEdt(VFFormFrame::new);
		try {
			openClaimEnable(f, rig, "vf.MX8xx.VFFormService.mx8xx");
			click(button(f, "Display Text..."));
			VFDisplayText d = null;
			// Every window is searched for the dialog the click opened; if more than one shows,
			// the last one wins, and if none shows, d stays null.
			for (Window w : Window.getWindows())
				if (w instanceof VFDisplayText && w.isShowing())
					d = (VFDisplayText) w;
			// Copied into an effectively final local so the lambdas below can use it.
			VFDisplayText dialog = d;
			onEdt(() -> { dialog.textAreatxt.setText("PAY NOW"); return null; });
			click(dialog.btOK);

			assertTrue(rig.terminal.display(), rig.terminal.display().contains("PAY NOW"));
			// where the text ended, from the terminal's reply: 7 characters in a 100-wide box at 10,10
			JLabel result = (JLabel) find(f, JLabel.class, " Result:");
			// The value field is the second child, index 1, of the label's parent.
			assertEquals("displayText: 66, 10",
					((JTextField) result.getParent().getComponent(1)).getText());
		} finally {
			onEdt(() -> { f.exit(); return null; });
			rig.terminal.close();
		}
	}

	private static void openClaimEnable(Container f, StandInRig rig, String logicalName) throws Exception {
		onEdt(() -> { ((JComboBox<?>) find(f, JComboBox.class, null)).setSelectedItem(logicalName); return null; });
		// The entry is pointed after the selection and before Open, so the control opened by the
		// screen reaches the rig's ports.
		rig.point(logicalName);
		click(button(f, "Open"));
		click(button(f, "Claim"));
		click(button(f, "Device Enabled"));
	}

	private static AbstractButton button(Container c, String text) {
		return (AbstractButton) find(c, AbstractButton.class, text);
	}

	/** The first component of the class (with that text, when text is given), depth first. */
	private static Component find(Container c, Class<?> type, String text) {
		for (Component k : c.getComponents()) {
			// Button text is trimmed but label text is compared exactly, so " Result:" must be
			// given with its leading space.
			if (type.isInstance(k) && (text == null
					|| (k instanceof AbstractButton && ((AbstractButton) k).getText().trim().equals(text))
					|| (k instanceof JLabel && ((JLabel) k).getText().equals(text))))
				return k;
			if (k instanceof Container) {
				Component r = find((Container) k, type, text);
				if (r != null)
					return r;
			}
		}
		// Null when nothing matches; callers pass it on without a check.
		return null;
	}

	private static void click(AbstractButton b) throws Exception {
		// doClick(0) presses with no hold time, so the screen's handler runs within this
		// event-thread task.
		onEdt(() -> { b.doClick(0); return null; });
	}

	/** Runs on the event thread; an error dialog the screen leaves open fails the test with its message. */
	private static <T> T onEdt(Callable<T> c) throws Exception {
		FutureTask<T> t = new FutureTask<T>(c);
		// The task is queued and the test thread waits up to 30 s; an exception thrown inside
		// comes out of get wrapped and is not caught here.
		SwingUtilities.invokeLater(t);
		try {
			return t.get(30, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			// A dialog the screen leaves open keeps the task from finishing; each showing window
			// holding a JOptionPane adds its message to the failure.
			StringBuilder s = new StringBuilder("the screen did not answer;");
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, JOptionPane.class, null) != null)
					s.append(' ').append(((JOptionPane) find(w, JOptionPane.class, null)).getMessage());
			fail(s.toString());
			// fail always throws; this return only completes the method.
			return null;
		}
	}
}
