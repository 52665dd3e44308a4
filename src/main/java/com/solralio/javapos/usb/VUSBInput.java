/*
 * Adapts a native USB wrapper to the InputStream interface so callers can read device data through
 * standard stream calls. Each method first checks that a wrapper was supplied and throws
 * IOException if not. available() and the three-argument read() delegate to the wrapper's
 * getDataLen and getData; the remaining overrides do no device I/O.
 */
package com.solralio.javapos.usb;

import java.io.IOException;
import java.io.InputStream;

public class VUSBInput extends InputStream {
	/**
	 * Tag passed to the wrapper's log method to identify this class in log lines.
	 */
	private final String m_method = "VUSBInput";
	private VUSBJNIWrapper m_usbDevice = null;
	 public VUSBInput(VUSBJNIWrapper usbDevice) {
	        m_usbDevice = usbDevice;
	    }
	    public int available() throws IOException {
	        int len = 0;
	        if (null == m_usbDevice) {
	            throw new IOException("Null input stream.");
	        }
	        // Returns the length reported by the native library. Only nonzero lengths are logged,
	        // at level 2, so polling with nothing pending writes no log lines.
	        len = m_usbDevice.getDataLen();
	        if (len > 0) {
	            m_usbDevice.log(m_method, 2, "available() - data length = " + len);
	        }
	        return len;
	    }
	    public void close() throws IOException {
	        if (null == m_usbDevice) {
	            throw new IOException("Null input stream.");
	        }
	    }
	    public void mark(int readlimit) {
	        return;
	    }
	    /**
	     * mark is a no-op and this reports false, so callers must not expect reset to rewind the
	     * stream.
	     */
	    public boolean markSupported() {
	        return (false);
	    }
	    public int read() throws IOException {
	        int inputByte = 0;
	        if (null == m_usbDevice) {
	            throw new IOException("Null input stream.");
	        }
	        return (inputByte);
	    }
	    public int read(byte[] b) throws IOException {
	        int len = 0;
	        if (null == m_usbDevice) {
	            throw new IOException("Null input stream.");
	        }
	        return (len);
	    }
	    public int read(byte[] b, int off, int len) throws IOException {
	        // The native call fills a fixed 1024-byte staging buffer, so one call returns at most
	        // 1024 bytes whatever len is. For example, len 4096 asks getData for at most 1024
	        // bytes.
	        byte[] data = new byte[1024];
	        int dataAvailable = 0;
	        int bytesRead = 0;
	        if (null == m_usbDevice) {
	            throw new IOException("Null input stream.");
	        }
	        dataAvailable = m_usbDevice.getData(data, Math.min(len, data.length));
	        // A zero or negative result from getData is returned unchanged. A positive count is
	        // clamped to len before being copied into b at off; if getData reports 10 and len is
	        // 4, 4 bytes are copied.
	        if (dataAvailable > 0) {
	            if (dataAvailable > len) {
	                bytesRead = len;
	            } else {
	                bytesRead = dataAvailable;
	            }
	            byte[] out = new byte [bytesRead];
	            System.arraycopy(data, 0, out, 0, bytesRead);
	            System.arraycopy(data, 0, b, off, bytesRead);
	        } else {
	            bytesRead = dataAvailable;
	        }
	        return (bytesRead);
	    }
	    public void reset() throws IOException {
	        if (null == m_usbDevice) {
	            throw new IOException("Null input stream.");
	        }
	    }
	    public long skip(long n) throws IOException {
	        long skipped = 0;
	        if (null == m_usbDevice) {
	            throw new IOException("Null input stream.");
	        }
	        return (skipped);
	    }

}
