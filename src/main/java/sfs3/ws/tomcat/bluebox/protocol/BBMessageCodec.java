/*
 * Converts BlueBox text frames. Requests have the form "sessionId|command|payload", where the
 * literal "null" marks an absent session id or payload, the command must be in
 * BBConstants.VALID_BB_COMMANDS and the payload is Base64; each violation raises
 * BBProtocolException. Responses are "command|payload", except connect, which returns "connect|"
 * plus the session id.
 */
package sfs3.ws.tomcat.bluebox.protocol;

import sfs3.ws.tomcat.bluebox.BBConstants;
import sfs3.ws.tomcat.bluebox.data.BBMessage;
import sfs3.ws.tomcat.bluebox.data.IBBMessage;

/**
 * The BlueBox protocol codec is very basic: the message is Base64 encoded with an affixed sessionId.
 */
public class BBMessageCodec implements IMessageCodec
{
    private static final int EXPECTED_SESS_LEN = 32;
    
    @Override
    public IBBMessage decode(String data) throws BBProtocolException
	{
		String sessionID = null;
        String command = null;

		byte[] binData = null;
		
		// Split request fields: sessionID | command | base64 encoded data
		String reqFields[] = data.split("\\|");
		
		// String.split drops trailing empty fields, so "abc|poll|" yields two fields and is
		// rejected here.
		if (reqFields.length != 3)
			throw new BBProtocolException("Malformed request");

        // sessionId
		if (!reqFields[0].equals("null"))
        {
			// The literal "null" leaves the session id null, as sent before a session exists; any
			// other value must be exactly 32 characters.
			sessionID = reqFields[0];
	
			if (sessionID.length() != EXPECTED_SESS_LEN)
				throw new BBProtocolException("Invalid session format");
        }

        // Command
		command = reqFields[1];
			
		if (!BBConstants.VALID_BB_COMMANDS.contains(command))
			throw new BBProtocolException("Unknown command");
		
		// Binary data
		if (!reqFields[2].equals("null"))
		{
    		try
    		{
                // Any decoder exception is wrapped as a protocol error below.
                binData = Base64.decode(reqFields[2]);
    		}
    		catch (Exception ex)
    		{
    			throw new BBProtocolException("Base64 decode error -> " + ex.getMessage());
    		}
		}
		
		return new BBMessage(sessionID, command, binData);
	}

	@Override
	public String encode(IBBMessage msg)
	{
		// Check if we are sending a connect response.
		// The connect response message contains only "connect|<sessionID>"
		if (msg.getCommand().equals("connect"))
		{
			return "connect|" + msg.getSessionId();
		}
		
		byte[] data = msg.getMessage();
		String encodedData = null;   
		
		if (data != null)
		{
			encodedData = Base64.encodeToString(data, false);
		}
		
		StringBuilder sb = new StringBuilder();
        
        sb.append(msg.getCommand())
          .append("|")
          .append(encodedData == null ? "null" : encodedData);
		
		return sb.toString();
	}
}
