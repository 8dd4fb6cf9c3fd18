/*
 * Stand-in for the game-server host (not available here): whether a session's transport is
 * itself encrypted; init runs once the session exists.
 */
package com.smartfoxserver.bitswarm.sessions;

public interface ISessionEncryptionState
{
	boolean isActive();

	void init(ISession session);
}
