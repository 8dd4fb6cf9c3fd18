/*
 * Stand-in for the game-server host (not available here): the registry of BlueBox clients.
 */
package com.smartfoxserver.bitswarm.sessions.bluebox;

import java.util.List;

public interface IBBConnectionManager
{
	void init();

	void addClient(String sessionId, IBBClient client);

	IBBClient getClient(String sessionId);

	List<IBBClient> getAllClients();

	int getClientCount();

	void removeClient(String sessionId);
}
