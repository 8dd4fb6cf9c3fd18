/*
 * Stand-in for the game-server host (not available here): the websocket transport of a session.
 */
package com.smartfoxserver.bitswarm.websocket;

import com.smartfoxserver.bitswarm.sessions.ISession;

import java.io.IOException;

public interface IWebSocketChannel
{
	boolean isConnected();

	Object getWSSession();

	void write(byte[] message);

	void write(String message);

	void writeFirst(byte[] message);

	void takeOver(IWebSocketChannel prevChannel, ISession session);

	void finalizeReconnection();

	void close();

	void kill() throws IOException;
}
