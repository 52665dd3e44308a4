// Stand-in for javax.comm.UnsupportedCommOperationException from the javax.comm API (Java
// Communications API), which no registry serves.
package javax.comm;

/**
 * Thrown when a port does not accept a setting.
 */
public class UnsupportedCommOperationException extends Exception
{
	public UnsupportedCommOperationException(String message)
	{
		super(message);
	}
}
