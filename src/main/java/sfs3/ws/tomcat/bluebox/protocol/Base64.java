/*
 * Base64 text of the BlueBox payloads and crypto replies, handed on to java.util.Base64.
 */
package sfs3.ws.tomcat.bluebox.protocol;

public class Base64
{
	public static byte[] decode(String data)
	{
		return java.util.Base64.getDecoder().decode(data);
	}

	/**
	 * @param lineSeparators true to break the text into MIME lines of 76 characters
	 */
	public static String encodeToString(byte[] data, boolean lineSeparators)
	{
		return (lineSeparators ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(data);
	}
}
