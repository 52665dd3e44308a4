// Stand-in for javax.comm.SerialPortEvent from the javax.comm API (Java Communications API),
// which no registry serves.
package javax.comm;

import java.util.EventObject;

/**
 * An event of a SerialPort; the source is the port.
 */
public class SerialPortEvent extends EventObject
{
	/** Bytes have arrived and can be read from the port's input stream. */
	public static final int DATA_AVAILABLE = 1;
	/** The carrier detect line changed. */
	public static final int CD = 6;

	private final int m_nEventType;

	/**
	 * The javax.comm constructor also takes the line's old and new value; this stub keeps only
	 * source and type.
	 */
	public SerialPortEvent(SerialPort source, int eventType)
	{
		super(source);
		m_nEventType = eventType;
	}

	public int getEventType()
	{
		return m_nEventType;
	}
}
