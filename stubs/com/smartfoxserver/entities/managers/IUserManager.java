/*
 * Stand-in for the game-server host (not available here): finds the user of a session.
 */
package com.smartfoxserver.entities.managers;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.entities.User;

public interface IUserManager
{
	User getUserBySession(ISession session);
}
