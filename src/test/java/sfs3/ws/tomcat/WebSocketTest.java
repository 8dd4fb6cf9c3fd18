/*
 * Drives the /websocket endpoint with the JDK WebSocket client, using binary packets of one header
 * byte, a two-byte length and the payload. The engine answers handshake with the session hash and
 * echoes other text, so each test can find its session by hash and check what the server set on
 * it. The tests cover the forwarded address and headers, compressed and fragmented packets,
 * refusals by origin, service switch, refused address and size, and taking over a frozen session
 * with its queued output. Tests that change live server settings or system properties restore them
 * in finally blocks.
 */
package sfs3.ws.tomcat;

import static org.junit.jupiter.api.Assertions.*;
import static sfs3.ws.tomcat.TestServer.*;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.SessionType;
import com.smartfoxserver.bitswarm.websocket.IWebSocketChannel;
import com.smartfoxserver.config.ServerSettings;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

class WebSocketTest
{
	/** A client that joins binary parts into messages and records the close. */
	private static final class Client implements WebSocket.Listener
	{
		final BlockingQueue<byte[]> messages = new LinkedBlockingQueue<>();
		final CompletableFuture<Integer> closed = new CompletableFuture<>();
		/**
		 * Collects partial frames until last is true; the JDK client calls a listener one callback
		 * at a time, so no lock is needed.
		 */
		private final ByteArrayOutputStream parts = new ByteArrayOutputStream();
		/**
		 * Set by open() after the connection is built, since the listener must be passed to the
		 * builder before the WebSocket exists.
		 */
		WebSocket ws;

		@Override
		public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last)
		{
			byte[] bytes = new byte[data.remaining()];
			data.get(bytes);
			parts.writeBytes(bytes);
			if (last)
			{
				messages.add(parts.toByteArray());
				parts.reset();
			}
			// The JDK client delivers further frames only on request, so each callback asks for
			// the next one.
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason)
		{
			closed.complete(statusCode);
			return null;
		}

		/** Sends a text packet and returns the text of the next packet received. */
		String ask(String text) throws Exception
		{
			send(packet(0x80, text.getBytes(StandardCharsets.UTF_8)));
			return receive();
		}

		String receive() throws Exception
		{
			byte[] packet = messages.poll(5, TimeUnit.SECONDS);
			assertNotNull(packet, "no answer");
			assertEquals((byte) 0x80, packet[0]);
			// The two bytes after the header hold the payload length, big-endian; for example a
			// 5-byte payload has 0x00 0x05 in an 8-byte packet.
			assertEquals(packet.length - 3, ((packet[1] & 0xFF) << 8) | (packet[2] & 0xFF));
			return new String(packet, 3, packet.length - 3, StandardCharsets.UTF_8);
		}

		void send(byte[] packet) throws Exception
		{
			ws.sendBinary(ByteBuffer.wrap(packet), true).get(5, TimeUnit.SECONDS);
		}

		void assertClosed() throws Exception
		{
			closed.get(5, TimeUnit.SECONDS);
		}
	}

	private static Client open(String... headers) throws Exception
	{
		Client client = new Client();
		WebSocket.Builder builder = http.newWebSocketBuilder();
		for (int i = 0; i < headers.length; i += 2)
			builder.header(headers[i], headers[i + 1]);
		// Headers go on the upgrade request, which is how the tests send Origin, X-Forwarded-For
		// and X-Custom.
		client.ws = builder.buildAsync(URI.create("ws://127.0.0.1:" + port() + "/websocket"), client).get(5, TimeUnit.SECONDS);
		return client;
	}

	private static byte[] packet(int header, byte[] payload)
	{
		// The length is written as the low 16 bits of the payload length, big-endian, right after
		// the header byte.
		return ByteBuffer.allocate(3 + payload.length).put((byte) header).putShort((short) payload.length).put(payload).array();
	}

	private static ServerSettings.WebServerSettings settings()
	{
		return SmartFoxServer.getInstance().getConfigurator().getServerSettings().webServer;
	}

	private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception
	{
		// Checks every 100 ms for up to five seconds, then asserts once more so a timeout fails
		// the test.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	@SuppressWarnings("unchecked")
	void sessionHandshakeLoginEchoAndClose() throws Exception
	{
		Client client = open("X-Forwarded-For", "10.1.2.3", "X-Forwarded-Port", "9999", "X-Custom", "v");
		String hash = client.ask("handshake");
		ISession session = session(hash);

		assertEquals(32, hash.length());
		assertEquals(SessionType.WEBSOCKET, session.getType());
		assertEquals("10.1.2.3", session.getAddress());
		// X-Forwarded-Port reaches the channel's remote address along with the forwarded host, not
		// only the session address.
		assertEquals(new InetSocketAddress("10.1.2.3", 9999), ((sfs3.ws.tomcat.websocket.SFSWebsocketChannel) session.getSystemProperty("wsChannel")).getRemoteAddress());
		assertEquals(Map.of("X-Custom", "v"), (Map<String, String>) session.getSystemProperty("HttpHeaders"));
		assertEquals("login eve", client.ask("login eve"));
		assertEquals("eve", SmartFoxServer.getInstance().getUserManager().getUserBySession(session).getName());

		// a compressed packet is inflated before the engine reads it
		Deflater deflater = new Deflater();
		deflater.setInput("compressed".getBytes(StandardCharsets.UTF_8));
		deflater.finish();
		byte[] zipped = new byte[100];
		// 0x20 in the header marks the payload as compressed; deflate returns the compressed
		// length, which trims the 100-byte buffer.
		client.send(packet(0x80 | 0x20, Arrays.copyOf(zipped, deflater.deflate(zipped))));
		assertEquals("compressed", client.receive());

		// a message sent in two frames is joined before it is read
		byte[] whole = packet(0x80, "fragmented".getBytes(StandardCharsets.UTF_8));
		// The split at five bytes falls inside the payload, after the three-byte packet header, so
		// neither frame holds a whole packet.
		client.ws.sendBinary(ByteBuffer.wrap(whole, 0, 5), false).get();
		client.ws.sendBinary(ByteBuffer.wrap(whole, 5, whole.length - 5), true).get();
		assertEquals("fragmented", client.receive());

		client.ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get();
		// The close is handled asynchronously, so the test waits for the session to leave the
		// manager.
		waitFor(() -> session(hash) == null);
		assertFalse(session.isConnected());
	}

	@Test
	void originServiceAndAddressRefusals() throws Exception
	{
		settings().allowedWebsocketOrigins = List.of("*.example.com");
		try
		{
			open("Origin", "http://evil.test").assertClosed();
			assertEquals(32, open("Origin", "http://www.example.com").ask("handshake").length());
		}
		finally
		{
			settings().allowedWebsocketOrigins = null;
		}

		// With websockets switched off in the live settings, a new connection is closed.
		settings().isWSActive = false;
		try
		{
			open().assertClosed();
		}
		finally
		{
			settings().isWSActive = true;
		}

		open("X-Forwarded-For", "127.0.0.66").assertClosed();
	}

	@Test
	void oversizedRequestsDisconnect() throws Exception
	{
		// above 512 bytes before the handshake
		Client early = open();
		// The packet carries 603 bytes in all: the three-byte header plus 600 bytes of payload.
		early.send(packet(0x80, new byte[600]));
		early.assertClosed();

		// a declared size above maxIncomingRequestSize after it
		Client client = open();
		String hash = client.ask("handshake");
		// 0x08 switches the length field to four bytes, so 5000 is declared without sending any
		// payload; the test expects the declaration alone to close the connection and end the
		// session.
		client.send(ByteBuffer.allocate(9).put((byte) (0x80 | 0x08)).putInt(5000).array());
		client.assertClosed();
		waitFor(() -> session(hash) == null);
	}

	@Test
	void frozenSessionIsTakenOverWithItsQueue() throws Exception
	{
		// sfs3.reconnectionSeconds is set only around the first connection and handshake, then
		// cleared.
		System.setProperty("sfs3.reconnectionSeconds", "1");
		Client first;
		String hash;
		try
		{
			first = open();
			hash = first.ask("handshake");
		}
		finally
		{
			System.clearProperty("sfs3.reconnectionSeconds");
		}
		ISession session = session(hash);

		first.ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get();
		// The test expects the closed session to be frozen rather than removed, with output
		// written to its channel held for a later connection.
		waitFor(session::isFrozen);
		((IWebSocketChannel) session.getSystemProperty("wsChannel")).write(packet(0x80, "queued".getBytes(StandardCharsets.UTF_8)));

		Client second = open();
		// reconnect with the old hash takes the session over on the new connection, and the held
		// packet is the first answer.
		assertEquals("queued", second.ask("reconnect " + hash));
		assertFalse(session.isFrozen());
		assertEquals("again", second.ask("again"));

		// Waiting past the one-second reconnection time checks that the taken-over session is
		// still found under its hash.
		Thread.sleep(1500);
		assertSame(session, session(hash));
	}
}
