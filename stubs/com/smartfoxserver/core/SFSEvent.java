/*
 * Stand-in for the game-server host (not available here): a server event and its parameters.
 */
package com.smartfoxserver.core;

import java.util.Map;

public class SFSEvent
{
	private final SFSEventType type;
	private final Map<ISFSEventParam, Object> params;

	public SFSEvent(SFSEventType type, Map<ISFSEventParam, Object> params)
	{
		this.type = type;
		this.params = params;
	}

	public SFSEventType getType()
	{
		return type;
	}

	public Object getParameter(ISFSEventParam key)
	{
		return params.get(key);
	}

	@Override
	public String toString()
	{
		return "{SFSEvent " + type + ", " + params + "}";
	}
}
