// Stand-in for javax.comm.CommPort from the javax.comm API (Java Communications API), which no
// registry serves; the port handed out by CommPortIdentifier.open (always a SerialPort here).
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open communication port.
 */
public abstract class CommPort
{
	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	/**
	 * Makes a read wait at most rcvTimeout milliseconds for the first byte.
	 */
	public abstract void enableReceiveTimeout(int rcvTimeout)
		throws UnsupportedCommOperationException;

	/**
	 * Closes the port; closing it twice does nothing.
	 */
	public abstract void close();
}
