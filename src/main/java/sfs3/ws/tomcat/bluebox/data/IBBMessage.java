/*
 * One decoded BlueBox message: the session id ("null" on the wire when absent), the command and
 * the binary payload, if any.
 */
package sfs3.ws.tomcat.bluebox.data;

public interface IBBMessage
{
	String getSessionId();

	String getCommand();

	byte[] getMessage();
}
