/*
 * Stand-in for the game-server host (not available here): an engine event with named parameters.
 */
package com.smartfoxserver.bitswarm.events;

public interface IEvent
{
	String getName();

	Object getParameter(String key);

	void setParameter(String key, Object value);
}
