/*
 * Adapts the native USB wrapper to OutputStream, sending array writes to the device through
 * writeNoAckNak. close and flush only check that a wrapper is present.
 */
package com.solralio.javapos.usb;

import com.solralio.eventlog.VFLog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class VUSBOutput extends OutputStream {
	private final String m_method = "VUSBOutput";
	private VUSBJNIWrapper m_usbDevice = null;

	public VUSBOutput(VUSBJNIWrapper usbDevice) {
		m_usbDevice = usbDevice;
	}
	public void close() throws IOException {
		if (null == m_usbDevice) {
			throw new IOException("Null output stream.");
		}
	}
	public void flush() throws IOException {
		if (null == m_usbDevice) {
			throw new IOException("Null output stream.");
		}
	}
	public void write(byte[] b) throws IOException {
		// A null wrapper or a null array is logged at level 6 and reported as IOException instead
		// of reaching the native call.
		if ((null != m_usbDevice) && (null != b)) {

			m_usbDevice.writeNoAckNak(b, b.length);
			
		} else {
			VFLog.log(m_method, 6, "Null output stream.");
			throw new IOException("Null output stream.");
		}
	}
	public void write(byte[] b, int off, int len) throws IOException {
		if ((null != m_usbDevice) && (null != b)) {
			// The requested slice is copied into a new array so the native call receives data
			// starting at index zero. An off past the end of b throws before anything is sent.
			m_usbDevice.writeNoAckNak(Arrays.copyOfRange(b, off, off + len), len);
		} else {
			VFLog.log(m_method, 6, "Null output stream.");
			throw new IOException("Null output stream.");
		}
	}
	public void write(int b) throws IOException {
		if (null == m_usbDevice) {
			throw new IOException("Null output stream.");
		}
		String temp = (new Integer(b)).toString();
	}
}
