/*
 * Stand-in for the game-server host (not available here): the server API calls the web layer
 * makes.
 */
package com.smartfoxserver.api;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.entities.User;

public interface ISFSApi
{
	void kickUser(User user, User kicker, String message, int delaySeconds);

	void disconnect(ISession session);
}
