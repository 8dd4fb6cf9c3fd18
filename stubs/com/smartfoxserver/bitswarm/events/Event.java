/*
 * Stand-in for the game-server host (not available here): a named engine event and its
 * parameters.
 */
package com.smartfoxserver.bitswarm.events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Event implements IEvent
{
	private final String name;
	private final Map<String, Object> params = new ConcurrentHashMap<>();

	public Event(String name)
	{
		this.name = name;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public Object getParameter(String key)
	{
		return params.get(key);
	}

	@Override
	public void setParameter(String key, Object value)
	{
		params.put(key, value);
	}

	@Override
	public String toString()
	{
		return "{Event " + name + ", " + params + "}";
	}
}
