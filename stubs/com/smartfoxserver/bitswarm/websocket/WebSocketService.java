/*
 * Stand-in for the game-server host (not available here): the engine's websocket service. Its
 * codec hands each packet to the stand-in controller; its reconnection manager freezes a lost
 * session and ends it after its reconnection seconds unless a new channel has taken it over.
 */
package com.smartfoxserver.bitswarm.websocket;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.StandInController;
import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.io.IProtocolCodec;
import com.smartfoxserver.bitswarm.sessions.DefaultSessionManager;
import com.smartfoxserver.bitswarm.sessions.ISession;

import java.util.concurrent.TimeUnit;

public class WebSocketService
{
	private final IProtocolCodec codec = packet -> StandInController.handle(packet.getSender(), packet.getData());
	private final ReconnectionManager reconnectionManager = new ReconnectionManager();

	public IProtocolCodec getProtocolCodec()
	{
		return codec;
	}

	public ReconnectionManager getReconnectionManager()
	{
		return reconnectionManager;
	}

	public static class ReconnectionManager
	{
		public void onSessionLost(ISession session)
		{
			session.freeze();
			SmartFoxServer.getInstance().getTaskScheduler().schedule(() -> {
				if (session.isFrozen())
					((DefaultSessionManager) BitSwarmEngine.getInstance().getSessionManager()).terminateSession(session);
			}, session.getReconnectionSeconds(), TimeUnit.SECONDS);
		}
	}
}
