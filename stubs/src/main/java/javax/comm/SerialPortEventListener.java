// Stand-in for javax.comm.SerialPortEventListener from the javax.comm API (Java Communications
// API), which no registry serves.
package javax.comm;

import java.util.EventListener;

/**
 * Receives the events of a SerialPort (see SerialPort.addEventListener).
 */
public interface SerialPortEventListener extends EventListener
{
	public void serialEvent(SerialPortEvent ev);
}
