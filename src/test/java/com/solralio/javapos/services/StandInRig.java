package com.solralio.javapos.services;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.BaseControl;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.loader.JposServiceLoader;
import standin.TerminalStandIn;

/**
 * Start-up shared by the service tests: a terminal stand-in on a free port, and the registry
 * entry (read from jpos.xml through the JavaPOS loader) pointed at it, at a free DeviceProxy port
 * and at a free service-guard port, so that the fixed ports of the registry file are left alone.
 * The path is then the real one: control, factory, service, in-process DeviceProxy,
 * TCPIPDeviceManager, stand-in.
 */
public class StandInRig implements DataListener, ErrorListener {

	public final TerminalStandIn terminal;
	public final int proxyPort = freePort();
	public final int servicePort = freePort();
	/** Data and error events the controls opened through open() fire. */
	public final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

	public StandInRig() throws Exception {
		terminal = new TerminalStandIn(freePort());
	}

	/** A rig around a stand-in started otherwise (on a serial line). */
	public StandInRig(TerminalStandIn terminal) {
		this.terminal = terminal;
	}

	public static int freePort() {
		// Binding port 0 lets the system pick a port. The socket closes on return, releasing it
		// for whoever is given the number.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Points the registry entry at this rig, then opens the control by that logical name. The
	 * entry is set again on each open because the device manager reloads the registry file.
	 */
	public void open(BaseControl control, String logicalName) throws Exception {
		point(logicalName);
		control.open(logicalName);
	}

	/** Points the registry entry at this rig, for a program that opens the control itself. */
	public void point(String logicalName) {
		JposEntry e = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName);
		e.modifyPropertyValue("DEVPORTNUMBER", Integer.valueOf(terminal.getPort()));
		e.modifyPropertyValue("PROXYPORTNUMBER", Integer.valueOf(proxyPort));
		e.modifyPropertyValue("SERVICEPORT", Integer.valueOf(servicePort));
	}

	/** Waits until the stand-in has received a command starting with prefix (<FS> etc. bracketed). */
	public void awaitCommand(String prefix) throws InterruptedException {
		awaitCommand(prefix, 0);
	}

	/** The same, among the commands received from index from on. */
	public void awaitCommand(String prefix, int from) throws InterruptedException {
		// Up to 200 × 50 ms = 10 s, then an AssertionError listing everything received.
		for (int i = 0; i < 200; i++) {
			List<String> received = terminal.received();
			// from must not exceed the number of commands received, or subList throws
			// IndexOutOfBoundsException.
			for (String c : received.subList(from, received.size()))
				if (c.startsWith(prefix))
					return;
			Thread.sleep(50);
		}
		throw new AssertionError("stand-in never received " + prefix + "; it got " + terminal.received());
	}

	/** Next data or error event, waiting up to 15 s. */
	public Object nextEvent() throws InterruptedException {
		// poll returns null after 15 s. That becomes a failure instead of a null event reaching
		// the caller.
		Object o = events.poll(15, TimeUnit.SECONDS);
		if (o == null)
			throw new AssertionError("no event came");
		return o;
	}

	public void dataOccurred(DataEvent e) {
		// Events arrive on service threads. The blocking queue hands them to the test thread
		// without extra locking.
		events.add(e);
	}

	public void errorOccurred(ErrorEvent e) {
		events.add(e);
	}

	/** Disables, releases and closes, ignoring what fails, then stops the stand-in. */
	public void close(BaseControl... controls) {
		for (BaseControl c : controls) {
			try {
				c.setDeviceEnabled(false);
			} catch (Exception e) {
			}
			try {
				c.release();
			} catch (Exception e) {
			}
			try {
				c.close();
			} catch (Exception e) {
			}
		}
		terminal.close();
	}
}
