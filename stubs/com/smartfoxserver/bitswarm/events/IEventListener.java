/*
 * Stand-in for the game-server host (not available here): receives the engine events it is
 * registered for.
 */
package com.smartfoxserver.bitswarm.events;

public interface IEventListener
{
	void handleEvent(IEvent event);
}
