// Stand-in for javax.comm.CommPortIdentifier from the javax.comm API (Java Communications API),
// which no registry serves; lists and opens the serial ports through jSerialComm
// (com.fazecast.jSerialComm).
package javax.comm;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Names one port of the machine. The ports are the ones jSerialComm finds, named by their system
 * path (/dev/ttyS0) or, on Windows, by their system name (COM1).
 */
public class CommPortIdentifier
{
	public static final int PORT_SERIAL = 1;
	public static final int PORT_PARALLEL = 2;

	/**
	 * The identifiers listed so far, or null before the first listing. VSerialPort.enumerateComPorts
	 * sets it to null through reflection and then calls loadDriver, which lists the ports afresh.
	 */
	private static Vector masterIdList = null;

	private final String m_strName;
	private final int m_nPortType;

	private CommPortIdentifier(String name, int portType)
	{
		m_strName = name;
		m_nPortType = portType;
	}

	/**
	 * Returns the identifiers of all ports, listing them first if that has not been done yet.
	 */
	public static synchronized Enumeration getPortIdentifiers()
	{
		if (null == masterIdList)
		{
			loadDriver(null);
		}
		return new Vector(masterIdList).elements();
	}

	/**
	 * Lists the ports into masterIdList. The javax.comm API reads the driver class from the
	 * properties file named here; jSerialComm needs no driver, so the file is ignored.
	 */
	private static synchronized void loadDriver(String propertiesFile)
	{
		Vector list = new Vector();
		com.fazecast.jSerialComm.SerialPort[] ports = com.fazecast.jSerialComm.SerialPort.getCommPorts();
		boolean bWindows = ('\\' == File.separatorChar);
		for (int i = 0; i < ports.length; i++)
		{
			String name = bWindows ? ports[i].getSystemPortName() : ports[i].getSystemPortPath();
			// Every port is listed as PORT_SERIAL, unlike javax.comm, whose drivers also list
			// parallel ports as PORT_PARALLEL.
			list.addElement(new CommPortIdentifier(name, PORT_SERIAL));
		}
		masterIdList = list;
	}

	public String getName()
	{
		return m_strName;
	}

	public int getPortType()
	{
		return m_nPortType;
	}

	/**
	 * Opens the port, trying again until timeout milliseconds have passed while another owner
	 * holds it. The owner name is not recorded.
	 */
	public CommPort open(String owner, int timeout) throws PortInUseException
	{
		com.fazecast.jSerialComm.SerialPort port;
		try
		{
			port = com.fazecast.jSerialComm.SerialPort.getCommPort(m_strName);
		}
		catch (RuntimeException e)
		{
			throw new PortInUseException(m_strName + " cannot be opened: " + e.getMessage());
		}

		long end = System.currentTimeMillis() + timeout;
		while (!port.openPort())
		{
			if (System.currentTimeMillis() >= end)
			{
				throw new PortInUseException(m_strName + " is in use or cannot be opened (error "
					+ port.getLastErrorCode() + ")");
			}
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				throw new PortInUseException(m_strName + " open interrupted");
			}
		}
		return new SerialPort(port);
	}
}
