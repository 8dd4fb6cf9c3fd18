/*
 * Checks the /SFSFileUpload servlet with multipart posts from logged-in BlueBox sessions. Accepted
 * files are stored under data/uploads and announced by a FILE_UPLOAD event that the shared queue
 * collects. Refusals map to 403 for a bad sender, 400 for a bad body, 413 for a declared size over
 * the limit and 429 for the upload budget. The budget comes from TestServer: a one-second
 * cooldown, two uploads per user and three refusals before a kick, which is why the tests sleep
 * 1.1 seconds between uploads.
 */
package sfs3.ws.tomcat;

import static org.junit.jupiter.api.Assertions.*;
import static sfs3.ws.tomcat.TestServer.*;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.core.SFSEvent;
import com.smartfoxserver.core.SFSEventParam;
import com.smartfoxserver.core.SFSEventType;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.util.UploadedFile;

import java.net.Socket;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UploadTest
{
	/**
	 * Events from every test land here, so a test must skip those of other sessions.
	 */
	private static final BlockingQueue<SFSEvent> uploads = new LinkedBlockingQueue<>();

	@BeforeAll
	static void listen() throws Exception
	{
		// port() is called first so the shared server is up before the listener is added.
		port();
		SmartFoxServer.getInstance().getEventManager().addEventListener(SFSEventType.FILE_UPLOAD, uploads::add);
	}

	/** Connects, handshakes and logs in a BlueBox session; returns its hash. */
	private static String loggedIn(String name) throws Exception
	{
		String id = bbConnect();
		String hash = bbSendAndPoll(id, "handshake");
		bbSendAndPoll(id, "login " + name);
		return hash;
	}

	/** Multipart body of name/file-name/content triples; a null file name makes a plain field. */
	private static String multipart(String... parts)
	{
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < parts.length; i += 3)
		{
			// Each triple becomes one part under the fixed boundary XX; for example ("a", "a.txt",
			// "x") gives a part named a with file name a.txt and body x.
			body.append("--XX\r\nContent-Disposition: form-data; name=\"").append(parts[i]).append('"');
			if (parts[i + 1] != null)
				body.append("; filename=\"").append(parts[i + 1]).append('"');
			body.append("\r\n\r\n").append(parts[i + 2]).append("\r\n");
		}
		return body.append("--XX--\r\n").toString();
	}

	private static HttpResponse<String> upload(String query, String body, String... headers) throws Exception
	{
		// setHeader replaces the form content type set by form(), and the name/value pairs below
		// may replace it again, as the 400 case does with text/plain.
		HttpRequest.Builder request = form("/SFSFileUpload" + query, body).setHeader("Content-Type", "multipart/form-data; boundary=XX");
		for (int i = 0; i < headers.length; i += 2)
			request.setHeader(headers[i], headers[i + 1]);
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static int status(String hash, String... parts) throws Exception
	{
		return upload("?sessHashId=" + hash, multipart(parts)).statusCode();
	}

	@Test
	@SuppressWarnings("unchecked")
	void filesAreStoredAndDispatched() throws Exception
	{
		String hash = loggedIn("bob");
		// The file names carry a slash path and a backslash path, and the test expects only a.txt
		// and b.txt to remain; the event params hold __tag but not the field named plain.
		HttpResponse<String> response = upload("?x=1&sessHashId=" + hash,
				multipart("a", "dir/a.txt", "first", "b", "C:\\\\docs\\\\b.txt", "second", "__tag", null, "t1", "plain", null, "p")); // backslashes escaped inside the quoted header
		assertEquals(200, response.statusCode());

		SFSEvent event;
		// Waits up to five seconds per event, skipping events whose user belongs to another
		// session.
		do
			event = uploads.poll(5, TimeUnit.SECONDS);
		while (!((User) event.getParameter(SFSEventParam.USER)).getSession().getHashId().equals(hash));
		assertNotNull(event.getParameter(SFSEventParam.ZONE));
		assertEquals(Map.of("__tag", "t1"), event.getParameter(SFSEventParam.UPLOAD_HTTP_PARAMS));

		List<UploadedFile> files = (List<UploadedFile>) event.getParameter(SFSEventParam.UPLOAD_FILE_LIST);
		assertEquals(List.of("a.txt", "b.txt"), files.stream().map(UploadedFile::getOriginalName).toList());
		assertEquals("first", Files.readString(Path.of(files.get(0).getTempFilePath())));
		assertEquals("second", Files.readString(Path.of(files.get(1).getTempFilePath())));
		assertTrue(files.get(0).getTempFilePath().startsWith("data/uploads/"));
	}

	@Test
	void invalidSenderOrRequestIsRefused() throws Exception
	{
		String file[] = { "a", "a.txt", "x" };
		String hash = loggedIn("carol");
		// No hash, a misspelled parameter, a forwarded address unlike the session's, and a session
		// that never logged in each get 403.
		assertEquals(403, upload("", multipart(file)).statusCode());
		assertEquals(403, upload("?xsessHashId=" + hash, multipart(file)).statusCode());
		assertEquals(403, upload("?sessHashId=" + hash, multipart(file), "X-Forwarded-For", "10.0.0.9").statusCode());
		assertEquals(403, status(bbSendAndPoll(bbConnect(), "handshake"), file));

		assertEquals(400, upload("?sessHashId=" + hash, "not multipart", "Content-Type", "text/plain").statusCode());
		// Waits out the one-second cooldown so the next answer depends on the body, not on the
		// budget.
		Thread.sleep(1100);
		long stored = Files.list(Path.of("data/uploads")).count();
		// The second part's file name x/.. refuses the whole request, and the test expects no file
		// stored, not even the valid first part.
		assertEquals(400, status(hash, "a", "a.txt", "x", "b", "x/..", "y"));
		assertEquals(stored, Files.list(Path.of("data/uploads")).count());

		Thread.sleep(1100);
		// The test expects a forwarded IPv6 loopback address to match a session that connected
		// over 127.0.0.1.
		assertEquals(200, upload("?sessHashId=" + hash, multipart(file), "X-Forwarded-For", "::1").statusCode());

		// a body declared past the 110 MB limit of the multipart config
		try (Socket socket = new Socket("127.0.0.1", port()))
		{
			// 115343361 is 110 × 1048576 + 1, one byte past the limit; only the headers are sent,
			// and the first 12 bytes of the reply, "HTTP/1.1 413", carry the status.
			socket.getOutputStream().write(("POST /SFSFileUpload?sessHashId=" + loggedIn("erin") + " HTTP/1.1\r\nHost: x\r\n"
					+ "Content-Type: multipart/form-data; boundary=XX\r\nContent-Length: 115343361\r\n\r\n").getBytes());
			assertTrue(new String(socket.getInputStream().readNBytes(12)).endsWith(" 413"));
		}
	}

	@Test
	void budgetRefusalsEndInKick() throws Exception
	{
		String file[] = { "a", "a.txt", "x" };
		String hash = loggedIn("dave");
		assertEquals(200, status(hash, file));
		HttpResponse<String> early = upload("?sessHashId=" + hash, multipart(file));
		// A second upload within the one-second cooldown gets 429 with Retry-After 1.
		assertEquals(429, early.statusCode());
		assertEquals("1", early.headers().firstValue("Retry-After").orElse(null));

		Thread.sleep(1100);
		assertEquals(200, status(hash, file));
		Thread.sleep(1100);
		HttpResponse<String> overQuota = upload("?sessHashId=" + hash, multipart(file));
		// After the cooldown this is the third upload against a quota of two, and that 429 has no
		// Retry-After.
		assertEquals(429, overQuota.statusCode());
		assertTrue(overQuota.headers().firstValue("Retry-After").isEmpty());

		System.setProperty("sfs3.zone.uploadEnabled", "false");
		try
		{
			// Counting the two 429 answers, this is the third refusal, and the session still
			// exists right after it; the refusals that follow lead to the kick, which the test
			// gives 2.5 seconds to take effect.
			assertEquals(403, status(hash, file));
			assertNotNull(session(hash));
			assertEquals(403, status(hash, file));
		}
		finally
		{
			System.clearProperty("sfs3.zone.uploadEnabled");
		}
		assertEquals(403, status(hash, file));
		Thread.sleep(2500);
		assertNull(session(hash));
	}
}
