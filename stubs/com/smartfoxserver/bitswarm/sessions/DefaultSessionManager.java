/*
 * Stand-in for the game-server host (not available here): keeps the live sessions. Ending one
 * removes it, releases its address in the connection filter, logs its user out, closes its
 * websocket channel and dispatches the engine event "sessionLost" with parameter "session".
 */
package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.events.Event;
import com.smartfoxserver.bitswarm.websocket.IWebSocketChannel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultSessionManager implements ISessionManager
{
	private final Set<ISession> sessions = ConcurrentHashMap.newKeySet();

	@Override
	public ISession createBlueBoxSession()
	{
		return new Session(SessionType.BLUEBOX);
	}

	@Override
	public ISession createWebSocketSession(String address, IWebSocketChannel channel, ISessionEncryptionState encryptionState)
	{
		ISession session = new Session(SessionType.WEBSOCKET);
		session.setSystemProperty("wsChannel", channel);
		session.setSystemProperty("wsRemoteIP", address);
		encryptionState.init(session);
		return session;
	}

	@Override
	public void addSession(ISession session)
	{
		sessions.add(session);
	}

	@Override
	public ISession getSessionByHash(String hashId)
	{
		for (ISession session : sessions)
		{
			if (session.getHashId().equals(hashId))
				return session;
		}

		return null;
	}

	@Override
	public void onSocketDisconnected(ISession session)
	{
		terminateSession(session);
	}

	/**
	 * Drops a session without ending its transport, as when a reconnecting channel leaves its
	 * temporary session for the one it took over.
	 */
	public boolean removeSession(ISession session)
	{
		if (!sessions.remove(session))
			return false;

		BitSwarmEngine.getInstance().getSocketAcceptor().getConnectionFilter().removeAddress(session.getAddress());
		return true;
	}

	public void terminateSession(ISession session)
	{
		if (!removeSession(session))
			return;

		session.setConnected(false);
		SmartFoxServer.getInstance().getUserManager().logout(session);

		IWebSocketChannel channel = (IWebSocketChannel) session.getSystemProperty("wsChannel");
		if (channel != null && channel.isConnected())
			channel.close();

		Event event = new Event("sessionLost");
		event.setParameter("session", session);
		BitSwarmEngine.getInstance().dispatchEvent(event);
	}
}
