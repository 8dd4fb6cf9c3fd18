/*
 * Writes the answer to a BlueBox poll: the queued messages joined into one Base64 payload behind
 * the poll command ("poll|null" when there are none), counting the written BlueBox bytes and
 * packet on the engine and the written bytes on the session.
 */
package sfs3.ws.tomcat.bluebox;

import com.smartfoxserver.bitswarm.core.EngineStatsCounters;
import com.smartfoxserver.bitswarm.sessions.ISession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletResponse;

import sfs3.ws.tomcat.bluebox.data.BBMessage;
import sfs3.ws.tomcat.bluebox.protocol.IMessageCodec;

public class BBUtil
{
	private final EngineStatsCounters engineStatsCounters;
	private final IMessageCodec codec;

	public BBUtil(EngineStatsCounters engineStatsCounters, IMessageCodec codec)
	{
		this.engineStatsCounters = engineStatsCounters;
		this.codec = codec;
	}

	public void flushMessageQueue(ISession session, List<byte[]> messages, ServletResponse res) throws IOException
	{
		byte[] data = null;

		if (!messages.isEmpty())
		{
			ByteArrayOutputStream joined = new ByteArrayOutputStream();

			for (byte[] message : messages)
				joined.write(message);

			data = joined.toByteArray();
			session.addWrittenTcpBytes(data.length);
		}

		String rawDataOut = codec.encode(new BBMessage(null, BBConstants.CMD_POLL, data));
		engineStatsCounters.incWrittenBbBytes(rawDataOut.length());
		engineStatsCounters.incWrittenBbPackets();

		PrintWriter out = res.getWriter();
		out.print(rawDataOut);
		out.flush();
	}
}
