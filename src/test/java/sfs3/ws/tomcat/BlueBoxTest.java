/*
 * Runs the BlueBox long-polling endpoint end to end over HTTP through the TestServer helpers.
 * Connect returns a 32-hex-digit id, data posted under that id reaches the engine, and polls
 * return the engine's answers in Base64. Each test makes its own client and finds its session
 * through session(hash), where the hash is the engine's first answer to a data message. Refusals
 * come back as an empty body or the err01 reply, except a request with no sfsHttp field, which
 * gets 400.
 */
package sfs3.ws.tomcat;

import static org.junit.jupiter.api.Assertions.*;
import static sfs3.ws.tomcat.TestServer.*;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.SessionType;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class BlueBoxTest
{
	@Test
	void connectCreatesBlueBoxSession() throws Exception
	{
		String reply = bb("null|connect|null");
		assertTrue(reply.matches("connect\\|[0-9a-f]{32}"), reply);

		// substring(8) drops the eight characters of "connect|", leaving the client id.
		String hash = bbSendAndPoll(reply.substring(8), "hello");
		assertEquals(SessionType.BLUEBOX, session(hash).getType());
	}

	@Test
	void dataReachesEngineAndItsAnswerIsPolled() throws Exception
	{
		String id = bbConnect();
		bbSendAndPoll(id, "handshake");
		// After the handshake the engine echoes text back, so the polled text equals the text
		// sent.
		assertEquals("some text", bbSendAndPoll(id, "some text"));
	}

	@Test
	void suspendedPollIsAnsweredWhenEngineSends() throws Exception
	{
		String id = bbConnect();
		bbSendAndPoll(id, "handshake");
		CompletableFuture<HttpResponse<String>> poll = bbAsync(id + "|poll|null");
		// Half a second gives the server time to answer if it were going to answer at once; the
		// poll must still be open.
		Thread.sleep(500);
		assertFalse(poll.isDone());

		bb(id + "|data|" + b64("late"));
		assertEquals("poll|" + b64("late"), poll.get(5, TimeUnit.SECONDS).body());
	}

	@Test
	void suspendedPollTimesOutEmpty() throws Exception
	{
		String id = bbConnect();
		long start = System.currentTimeMillis();
		assertEquals("poll|null", bb(id + "|poll|null"));
		// With no engine output, the test expects the poll to be held at least 19 seconds and then
		// answered with poll|null.
		assertTrue(System.currentTimeMillis() - start >= 19000);
	}

	@Test
	void disconnectEndsSession() throws Exception
	{
		String id = bbConnect();
		String hash = bbSendAndPoll(id, "handshake");
		bb(id + "|disconnect|null");

		assertNull(session(hash));
		// Once the session is gone, the same id gets err01 instead of a poll answer.
		assertEquals("err01|null", bb(id + "|poll|null"));
	}

	@Test
	void badRequestsAreRefused() throws Exception
	{
		HttpResponse<String> noData = http.send(form("/BlueBox.do", "x=1").build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(400, noData.statusCode());
		assertEquals("Bad request format", noData.body());

		// A short id, an unknown command, a poll with no id and a data payload that is not Base64
		// each get an empty body, while a well-formed but unknown id and data with no payload get
		// err01.
		assertEquals("", bb("short|poll|null"));
		assertEquals("", bb("null|unknown|null"));
		assertEquals("", bb("null|poll|null"));
		assertEquals("", bb("null|data|%%%"));
		assertEquals("err01|null", bb("0123456789abcdef0123456789abcdef|poll|null"));
		assertEquals("err01|null", bb(bbConnect() + "|data|null"));
	}

	@Test
	void lostSessionDropsClient() throws Exception
	{
		String id = bbConnect();
		String hash = bbSendAndPoll(id, "handshake");
		// The session is ended through the server API, not through BlueBox, and the client id must
		// still be dropped.
		SmartFoxServer.getInstance().getAPIManager().getSFSApi().disconnect(session(hash));

		assertEquals("err01|null", bb(id + "|poll|null"));
	}

	@Test
	void idleClientIsSwept() throws Exception
	{
		String id = bbConnect();
		String hash = bbSendAndPoll(id, "handshake");
		// The test expects a client that stays idle for 32 seconds to be removed.
		Thread.sleep(32000);

		assertNull(session(hash));
		assertEquals("err01|null", bb(id + "|poll|null"));
	}

	@Test
	void forwardedAddressAndCustomHeadersReachSession() throws Exception
	{
		// With X-Forwarded-For active, the last address in the list becomes the session address,
		// and only X-Custom, the one header named in the test settings, is kept.
		String reply = http.send(form("/BlueBox.do", "sfsHttp=null%7Cconnect%7Cnull").header("X-Forwarded-For", "127.0.0.1, 127.0.0.9")
				.header("X-Custom", "v1").build(), HttpResponse.BodyHandlers.ofString()).body();
		ISession session = session(bbSendAndPoll(reply.substring(8), "handshake"));

		assertEquals("127.0.0.9", session.getAddress());
		assertEquals(Map.of("X-Custom", "v1"), session.getSystemProperty("HttpHeaders"));

		String refused = http.send(form("/BlueBox.do", "sfsHttp=null%7Cconnect%7Cnull").header("X-Forwarded-For", "127.0.0.66").build(),
				HttpResponse.BodyHandlers.ofString()).body();
		assertEquals("", refused);
	}
}
