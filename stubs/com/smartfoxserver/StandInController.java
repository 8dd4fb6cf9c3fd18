/*
 * Stand-in for the game-server host (not available here): the one controller that answers every
 * incoming packet, treating its payload as UTF-8 text.
 * - The first packet of a session completes the handshake and is answered with the session's hash
 *   id; the session gets -Dsfs3.reconnectionSeconds (default 0) of reconnection time. On a
 *   websocket, a first packet "reconnect <hash>" of a frozen, lost session instead makes the new
 *   channel take that session over.
 * - "login <name>" logs the session into the stand-in zone and is answered "login <name>".
 * - Anything else is answered with the same bytes.
 * Answers go out through the session's transport: queued on its BlueBox client, or written to its
 * websocket channel as a packet (header byte, 2-byte size or 4-byte size when big, payload).
 */
package com.smartfoxserver;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.sessions.DefaultSessionManager;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.SessionType;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.websocket.IWebSocketChannel;
import com.smartfoxserver.protocol.binary.ProtocolUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class StandInController
{
	public static void handle(ISession session, byte[] data)
	{
		String text = new String(data, StandardCharsets.UTF_8);

		if (!session.handshakeComplete())
		{
			if (text.startsWith("reconnect ") && reconnect(session, text.substring("reconnect ".length())))
				return;

			session.setHandshakeComplete();
			session.setReconnectionSeconds(Integer.getInteger("sfs3.reconnectionSeconds", 0));
			send(session, session.getHashId().getBytes(StandardCharsets.UTF_8));
		}
		else if (text.startsWith("login "))
		{
			SmartFoxServer.getInstance().getUserManager().login(text.substring("login ".length()), session);
			send(session, data);
		}
		else
			send(session, data);
	}

	private static boolean reconnect(ISession tempSession, String hashId)
	{
		DefaultSessionManager sessionManager = (DefaultSessionManager) BitSwarmEngine.getInstance().getSessionManager();
		ISession lost = sessionManager.getSessionByHash(hashId);

		if (tempSession.getType() != SessionType.WEBSOCKET || lost == null || !lost.isFrozen())
			return false;

		IWebSocketChannel channel = (IWebSocketChannel) tempSession.getSystemProperty("wsChannel");
		channel.takeOver((IWebSocketChannel) lost.getSystemProperty("wsChannel"), lost);
		lost.setSystemProperty("wsChannel", channel);
		sessionManager.removeSession(tempSession);
		channel.finalizeReconnection();
		return true;
	}

	private static void send(ISession session, byte[] payload)
	{
		if (session.getType() == SessionType.BLUEBOX)
		{
			((IBBClient) session.getSystemProperty("bbClient")).enqueueMessage(payload);
			return;
		}

		boolean big = payload.length > 0xFFFF;
		ByteBuffer packet = ByteBuffer.allocate(1 + (big ? 4 : 2) + payload.length);
		packet.put((byte) (ProtocolUtils.BINARY | (big ? ProtocolUtils.BIG_SIZED : 0)));

		if (big)
			packet.putInt(payload.length);
		else
			packet.putShort((short) payload.length);

		((IWebSocketChannel) session.getSystemProperty("wsChannel")).write(packet.put(payload).array());
	}
}
