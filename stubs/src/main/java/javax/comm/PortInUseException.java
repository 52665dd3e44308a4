// Stand-in for javax.comm.PortInUseException from the javax.comm API (Java Communications API),
// which no registry serves.
package javax.comm;

/**
 * Thrown by CommPortIdentifier.open when the port cannot be opened within the timeout.
 */
public class PortInUseException extends Exception
{
	public PortInUseException(String message)
	{
		super(message);
	}
}
