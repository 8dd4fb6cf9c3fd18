/*
 * Shared fixture for the web tests: one embedded server started on first use, an HTTP client, and
 * helpers that speak the BlueBox sfsHttp form protocol. Every helper that builds a URI goes
 * through port(), so whichever test runs first starts the server with the test settings and all
 * later calls reuse it. The bb helpers send one sfsHttp command each; bbSendAndPoll pairs a data
 * message with the poll that fetches the engine's answer.
 */
package sfs3.ws.tomcat;

import com.smartfoxserver.Launcher;
import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.sessions.ISession;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import org.apache.catalina.startup.Tomcat;

/** One server on a free port for all tests, started as the launcher starts it, with test settings. */
final class TestServer
{
	static final HttpClient http = HttpClient.newHttpClient();
	private static int port;

	/**
	 * Synchronized, so concurrent first calls start one server, not two; port stays 0 until then.
	 */
	static synchronized int port() throws Exception
	{
		if (port == 0)
		{
			System.setProperty("sfs3.crypto.nossl", "true");
			System.setProperty("sfs3.webServer.isXForwardedForActive", "true");
			System.setProperty("sfs3.webServer.customHttpHeaders", "X-Custom");
			System.setProperty("sfs3.webServer.uploadCooldownSec", "1");
			System.setProperty("sfs3.webServer.maxUploadsPerUser", "2");
			System.setProperty("sfs3.webServer.maxRefusedUploads", "3");
			System.setProperty("sfs3.filter.refusedAddresses", "127.0.0.66");
			port = start();
		}
		return port;
	}

	static int start() throws Exception
	{
		// Port 0 lets the connector pick a free port, which getLocalPort reads back after start.
		Tomcat tomcat = Launcher.start(0);
		return tomcat.getConnector().getLocalPort();
	}

	static URI uri(String path) throws Exception
	{
		return URI.create("http://127.0.0.1:" + port() + path);
	}

	static HttpRequest.Builder form(String path, String body) throws Exception
	{
		return HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body));
	}

	static CompletableFuture<HttpResponse<String>> bbAsync(String sfsHttp) throws Exception
	{
		// The sfsHttp value is URL encoded so the | separators and the +, / and = of Base64
		// survive the form body.
		return http.sendAsync(form("/BlueBox.do", "sfsHttp=" + URLEncoder.encode(sfsHttp, StandardCharsets.UTF_8)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	static String bb(String sfsHttp) throws Exception
	{
		// Blocks until the reply arrives, which for a held poll may take many seconds.
		return bbAsync(sfsHttp).get().body();
	}

	static String b64(String text)
	{
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Connects a BlueBox client; returns its id. */
	static String bbConnect() throws Exception
	{
		return bb("null|connect|null").substring("connect|".length());
	}

	/** Sends text to the engine, then polls its answer as text. */
	static String bbSendAndPoll(String id, String text) throws Exception
	{
		bb(id + "|data|" + b64(text));
		String poll = bb(id + "|poll|null");
		// Strips "poll|" and decodes the Base64 payload; only one poll is made, so the answer to
		// the data must be queued or arrive while this poll is held.
		return new String(Base64.getDecoder().decode(poll.substring("poll|".length())), StandardCharsets.UTF_8);
	}

	static ISession session(String hash)
	{
		return SmartFoxServer.getInstance().getSessionManager().getSessionByHash(hash);
	}
}
