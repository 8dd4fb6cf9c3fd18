/*
 * Stand-in for the game-server host (not available here): creates, finds and ends sessions.
 */
package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.bitswarm.websocket.IWebSocketChannel;

import java.io.IOException;

public interface ISessionManager
{
	ISession createBlueBoxSession();

	ISession createWebSocketSession(String address, IWebSocketChannel channel, ISessionEncryptionState encryptionState);

	void addSession(ISession session);

	ISession getSessionByHash(String hashId);

	void onSocketDisconnected(ISession session) throws IOException;
}
