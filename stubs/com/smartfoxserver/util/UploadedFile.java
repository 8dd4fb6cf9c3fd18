/*
 * Stand-in for the game-server host (not available here): an uploaded file's original name and
 * the path it was stored under.
 */
package com.smartfoxserver.util;

public class UploadedFile
{
	private final String originalName;
	private final String tempFilePath;

	public UploadedFile(String originalName, String tempFilePath)
	{
		this.originalName = originalName;
		this.tempFilePath = tempFilePath;
	}

	public String getOriginalName()
	{
		return originalName;
	}

	public String getTempFilePath()
	{
		return tempFilePath;
	}

	@Override
	public String toString()
	{
		return "{UploadedFile " + originalName + " -> " + tempFilePath + "}";
	}
}
