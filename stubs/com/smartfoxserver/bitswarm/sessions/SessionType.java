/*
 * Stand-in for the game-server host (not available here): the transport a session came in on.
 */
package com.smartfoxserver.bitswarm.sessions;

public enum SessionType
{
	TCP, BLUEBOX, WEBSOCKET
}
