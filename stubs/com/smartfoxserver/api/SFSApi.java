/*
 * Stand-in for the game-server host (not available here): disconnect ends the session; a kick
 * is logged and ends the user's session after the given seconds.
 */
package com.smartfoxserver.api;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.sessions.DefaultSessionManager;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.entities.User;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFSApi implements ISFSApi
{
	private final Logger log = LoggerFactory.getLogger(SFSApi.class);

	@Override
	public void kickUser(User user, User kicker, String message, int delaySeconds)
	{
		log.info("Kick " + user + " by " + kicker + ": " + message);
		SmartFoxServer.getInstance().getTaskScheduler().schedule(() -> disconnect(user.getSession()), delaySeconds, TimeUnit.SECONDS);
	}

	@Override
	public void disconnect(ISession session)
	{
		((DefaultSessionManager) BitSwarmEngine.getInstance().getSessionManager()).terminateSession(session);
	}
}
