/*
 * Raised by the codec for a BlueBox request that does not follow the protocol.
 */
package sfs3.ws.tomcat.bluebox.protocol;

public class BBProtocolException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BBProtocolException(String message)
	{
		super(message);
	}
}
