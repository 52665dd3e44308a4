// Stand-in for javax.comm.SerialPort from the javax.comm API (Java Communications API), which no
// registry serves; hands the real serial I/O on to jSerialComm (com.fazecast.jSerialComm).
package javax.comm;

import com.fazecast.jSerialComm.SerialPortDataListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

/**
 * An open serial port. Reads wait for the first byte with no time limit until
 * enableReceiveTimeout sets one; writes wait until all bytes are handed to the driver.
 */
public class SerialPort extends CommPort
{
	public static final int DATABITS_5 = 5;
	public static final int DATABITS_6 = 6;
	public static final int DATABITS_7 = 7;
	public static final int DATABITS_8 = 8;

	public static final int STOPBITS_1 = 1;
	public static final int STOPBITS_2 = 2;
	public static final int STOPBITS_1_5 = 3;

	// The parity values are the same numbers in jSerialComm.
	public static final int PARITY_NONE = 0;
	public static final int PARITY_ODD = 1;
	public static final int PARITY_EVEN = 2;
	public static final int PARITY_MARK = 3;
	public static final int PARITY_SPACE = 4;

	private static final int WRITE_BLOCKING = com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING;

	private final com.fazecast.jSerialComm.SerialPort m_port;
	private final InputStream m_inputStream;
	private final OutputStream m_outputStream;

	private volatile SerialPortEventListener m_listener = null;
	private volatile boolean m_bNotifyDataAvailable = false;

	/**
	 * Takes a port that jSerialComm has already opened.
	 */
	SerialPort(com.fazecast.jSerialComm.SerialPort port)
	{
		m_port = port;
		m_port.setComPortTimeouts(
			com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING | WRITE_BLOCKING, 0, 0);
		// A read that times out returns 0 bytes instead of throwing
		m_inputStream = m_port.getInputStreamWithSuppressedTimeoutExceptions();
		m_outputStream = m_port.getOutputStream();
	}

	public InputStream getInputStream() throws IOException
	{
		return m_inputStream;
	}

	public OutputStream getOutputStream() throws IOException
	{
		return m_outputStream;
	}

	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
		throws UnsupportedCommOperationException
	{
		int nStopBits;
		switch (stopBits)
		{
			case STOPBITS_1:
				nStopBits = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
				break;
			case STOPBITS_2:
				nStopBits = com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS;
				break;
			case STOPBITS_1_5:
				nStopBits = com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS;
				break;
			default:
				throw new UnsupportedCommOperationException("Unsupported stop bits: " + stopBits);
		}
		if (baudRate <= 0 || dataBits < DATABITS_5 || dataBits > DATABITS_8
			|| parity < PARITY_NONE || parity > PARITY_SPACE)
		{
			throw new UnsupportedCommOperationException("Unsupported parameters: baud " + baudRate
				+ ", data bits " + dataBits + ", parity " + parity);
		}
		if (!m_port.setComPortParameters(baudRate, dataBits, nStopBits, parity))
		{
			throw new UnsupportedCommOperationException("The port refused baud " + baudRate
				+ ", data bits " + dataBits + ", stop bits " + stopBits + ", parity " + parity);
		}
	}

	public int getBaudRate()
	{
		return m_port.getBaudRate();
	}

	public void enableReceiveTimeout(int rcvTimeout) throws UnsupportedCommOperationException
	{
		int mode = (rcvTimeout > 0)
			? com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
			: com.fazecast.jSerialComm.SerialPort.TIMEOUT_NONBLOCKING;
		if (!m_port.setComPortTimeouts(mode | WRITE_BLOCKING, Math.max(rcvTimeout, 0), 0))
		{
			throw new UnsupportedCommOperationException("The port refused receive timeout " + rcvTimeout);
		}
	}

	/**
	 * Turns the DATA_AVAILABLE events to the listener on or off.
	 */
	public void notifyOnDataAvailable(boolean enable)
	{
		m_bNotifyDataAvailable = enable;
	}

	/**
	 * Registers the one listener of this port. jSerialComm's event thread calls it with
	 * DATA_AVAILABLE while unread bytes wait and notifyOnDataAvailable(true) is set.
	 */
	public synchronized void addEventListener(SerialPortEventListener listener)
		throws TooManyListenersException
	{
		if (null != m_listener)
		{
			throw new TooManyListenersException();
		}
		m_listener = listener;
		m_port.addDataListener(new SerialPortDataListener()
		{
			public int getListeningEvents()
			{
				// The listener only hears data-available events, so it never gets the CD, DSR or
				// other line events that javax.comm can send.
				return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
			}

			public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event)
			{
				fireDataAvailable();
			}
		});
	}

	public synchronized void removeEventListener()
	{
		if (null != m_listener)
		{
			m_listener = null;
			m_port.removeDataListener();
		}
	}

	private void fireDataAvailable()
	{
		SerialPortEventListener listener = m_listener;
		if (m_bNotifyDataAvailable && null != listener)
		{
			listener.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE));
		}
		else
		{
			// Nobody reads the bytes, so jSerialComm would report them again at once
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	public boolean isCD()
	{
		return m_port.getDCD();
	}

	public boolean isDSR()
	{
		return m_port.getDSR();
	}

	public void setDTR(boolean dtr)
	{
		if (dtr)
		{
			m_port.setDTR();
		}
		else
		{
			m_port.clearDTR();
		}
	}

	public synchronized void close()
	{
		removeEventListener();
		if (m_port.isOpen())
		{
			m_port.closePort();
		}
	}
}
