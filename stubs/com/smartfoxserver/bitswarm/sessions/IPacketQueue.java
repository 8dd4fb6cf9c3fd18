/*
 * Stand-in for the game-server host (not available here): a session's outgoing packet queue, as
 * far as its size and cap.
 */
package com.smartfoxserver.bitswarm.sessions;

public interface IPacketQueue
{
	int getSize();

	int getMaxSize();
}
