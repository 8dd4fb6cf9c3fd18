/*
 * Turns the sfsHttp text of a BlueBox request into a message, and a reply message into text.
 */
package sfs3.ws.tomcat.bluebox.protocol;

import sfs3.ws.tomcat.bluebox.data.IBBMessage;

public interface IMessageCodec
{
	IBBMessage decode(String data) throws BBProtocolException;

	String encode(IBBMessage msg);
}
