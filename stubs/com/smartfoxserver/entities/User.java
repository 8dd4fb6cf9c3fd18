/*
 * Stand-in for the game-server host (not available here): a logged-in user and its session.
 */
package com.smartfoxserver.entities;

import com.smartfoxserver.bitswarm.sessions.ISession;

public class User
{
	private final String name;
	private final ISession session;
	private final Zone zone;
	private final boolean admin;

	public User(String name, ISession session, Zone zone, boolean admin)
	{
		this.name = name;
		this.session = session;
		this.zone = zone;
		this.admin = admin;
	}

	public String getName()
	{
		return name;
	}

	public ISession getSession()
	{
		return session;
	}

	public Zone getZone()
	{
		return zone;
	}

	public boolean isAdmin()
	{
		return admin;
	}

	@Override
	public String toString()
	{
		return "{User " + name + ", " + zone + "}";
	}
}
