/*
 * Stand-in for the game-server host (not available here): logs sessions into the one stand-in
 * zone and out again when they end.
 */
package com.smartfoxserver.entities.managers;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.Zone;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserManager implements IUserManager
{
	private final Zone zone = new Zone("StandInZone");
	private final Map<ISession, User> usersBySession = new ConcurrentHashMap<>();

	public User login(String name, ISession session)
	{
		User user = new User(name, session, zone, false);
		usersBySession.put(session, user);
		session.setLoggedIn(true);
		return user;
	}

	public void logout(ISession session)
	{
		usersBySession.remove(session);
		session.setLoggedIn(false);
	}

	@Override
	public User getUserBySession(ISession session)
	{
		return session == null ? null : usersBySession.get(session);
	}
}
