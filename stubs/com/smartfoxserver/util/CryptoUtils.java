/*
 * Stand-in for the game-server host (not available here): random session tokens.
 */
package com.smartfoxserver.util;

import java.security.SecureRandom;
import java.util.HexFormat;

public class CryptoUtils
{
	private static final SecureRandom rng = new SecureRandom();

	/**
	 * 32 hex characters from 16 random bytes.
	 */
	public static String getUniqueRandomToken()
	{
		byte[] bytes = new byte[16];
		rng.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}
}
