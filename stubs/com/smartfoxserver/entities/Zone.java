/*
 * Stand-in for the game-server host (not available here): the one zone users log into. Uploads
 * are enabled unless -Dsfs3.zone.uploadEnabled=false, read on each upload.
 */
package com.smartfoxserver.entities;

public class Zone
{
	private final String name;

	public Zone(String name)
	{
		this.name = name;
	}

	public boolean isUploadEnabled()
	{
		return Boolean.parseBoolean(System.getProperty("sfs3.zone.uploadEnabled", "true"));
	}

	@Override
	public String toString()
	{
		return "{Zone " + name + "}";
	}
}
