/*
 * Checks the /CryptoManager servlet, which takes a session hash as SessToken and replies with a
 * Base64 object holding a 32-byte key, a new session token and a 32-character UDP token. A granted
 * request marks the session encrypted and moves it from the old hash to the new token, so the same
 * session object is found under the new token only. Refused requests get an empty body and leave
 * the session unencrypted.
 */
package sfs3.ws.tomcat;

import static org.junit.jupiter.api.Assertions.*;
import static sfs3.ws.tomcat.TestServer.*;

import com.smartfoxserver.bitswarm.sessions.ISession;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.URI;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CryptoTest
{
	private static String crypto(URI uri, String body) throws Exception
	{
		return http.send(form("/CryptoManager", body).uri(uri).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/** Reads the stand-in SFSObject layout: count, then key, type byte and value per entry. */
	private static Map<String, Object> parse(String reply) throws Exception
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(reply)));
		Map<String, Object> entries = new HashMap<>();

		for (int i = in.readShort(); i > 0; i--)
		{
			String key = in.readUTF();
			// Type byte 1 marks a binary value with an int length in front; any other type byte is
			// read as a UTF string.
			entries.put(key, in.readByte() == 1 ? in.readNBytes(in.readInt()) : in.readUTF());
		}
		return entries;
	}

	@Test
	void keyIsIssuedAndSessionTokensReplaced() throws Exception
	{
		String hash = bbSendAndPoll(bbConnect(), "handshake");
		ISession session = session(hash);
		Map<String, Object> reply = parse(crypto(uri("/CryptoManager"), "SessToken=" + hash));

		assertEquals(32, ((byte[]) reply.get("BinKeys")).length);
		assertTrue(session.isEncrypted());
		assertNull(session(hash));
		assertSame(session, session((String) reply.get("SessToken")));
		assertEquals(32, ((String) reply.get("UdpToken")).length());

		// A second key request, even under the new token, gets nothing.
		assertEquals("", crypto(uri("/CryptoManager"), "SessToken=" + reply.get("SessToken")));
	}

	@Test
	void invalidRequestsGetNoBody() throws Exception
	{
		URI uri = uri("/CryptoManager");
		assertEquals("", crypto(uri, "other=1"));
		assertEquals("", crypto(uri, "SessToken=abc"));
		assertEquals("", crypto(uri, "SessToken=0123456789abcdef0123456789abcdef"));

		String id = bbConnect();
		String hash = bbSendAndPoll(id, "handshake");
		// After login the test expects the session to be refused a key.
		bbSendAndPoll(id, "login alice");
		assertEquals("", crypto(uri, "SessToken=" + hash));
		assertFalse(session(hash).isEncrypted());
	}

	@Test
	void plainHttpIsRefusedWithoutNoSslSetting() throws Exception
	{
		String hash = bbSendAndPoll(bbConnect(), "handshake");
		// Clearing the property before start() gives the second server the default setting, which
		// refuses plain HTTP; finally restores the value the shared server was started with.
		System.clearProperty("sfs3.crypto.nossl");
		try
		{
			// The second server gets its own free port but shares the process-wide engine, so the
			// hash from the shared server is known to it.
			int strictPort = start();
			assertEquals("", crypto(URI.create("http://127.0.0.1:" + strictPort + "/CryptoManager"), "SessToken=" + hash));
			assertFalse(session(hash).isEncrypted());
		}
		finally
		{
			System.setProperty("sfs3.crypto.nossl", "true");
		}
	}
}
