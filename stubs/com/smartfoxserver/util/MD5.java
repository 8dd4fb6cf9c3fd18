/*
 * Stand-in for the game-server host (not available here): hex MD5 digests of text.
 */
package com.smartfoxserver.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class MD5
{
	private static final MD5 instance = new MD5();

	public static MD5 getInstance()
	{
		return instance;
	}

	public String getHash(String text)
	{
		try
		{
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
