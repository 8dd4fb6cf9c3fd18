/*
 * Immutable BlueBox message, built by the codec on decode and by the filter and servlet for
 * their replies.
 */
package sfs3.ws.tomcat.bluebox.data;

public class BBMessage implements IBBMessage
{
	private final String sessionId;
	private final String command;
	private final byte[] message;

	public BBMessage(String sessionId, String command, byte[] message)
	{
		this.sessionId = sessionId;
		this.command = command;
		this.message = message;
	}

	@Override
	public String getSessionId()
	{
		return sessionId;
	}

	@Override
	public String getCommand()
	{
		return command;
	}

	@Override
	public byte[] getMessage()
	{
		return message;
	}

	@Override
	public String toString()
	{
		return String.format("{BBMessage - %s, %s, %s bytes}", sessionId, command, message == null ? 0 : message.length);
	}
}
