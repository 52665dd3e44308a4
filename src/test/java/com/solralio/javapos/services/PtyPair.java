package com.solralio.javapos.services;

import java.io.File;

/**
 * The serial cable of the serial and USB tests: socat joins two pseudo-terminals, linked in /dev
 * (where jSerialComm lists them) under names of their own: the host's port (the entry's portName
 * or VF_USB_PORT) and the stand-in's end.
 */
public class PtyPair {

	public final String hostPort, standInPort;
	private final Process socat;

	public PtyPair() throws Exception {
		String name = "/dev/ttyVFtest" + ProcessHandle.current().pid() + "x" + System.nanoTime() % 1000;
		hostPort = name + "0";
		standInPort = name + "1";
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + hostPort, "pty,raw,echo=0,link=" + standInPort)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// socat creates the links after it starts, so wait up to 100 × 50 ms = 5 s for both.
		for (int i = 0; i < 100 && !(new File(hostPort).exists() && new File(standInPort).exists()); i++)
			Thread.sleep(50);
		if (!new File(standInPort).exists())
			throw new IllegalStateException("socat made no pseudo-terminals at " + name);
	}

	public void close() throws InterruptedException {
		// Waits until socat has exited before returning.
		socat.destroy();
		socat.waitFor();
	}
}
