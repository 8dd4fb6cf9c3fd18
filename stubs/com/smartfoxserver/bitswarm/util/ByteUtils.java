/*
 * Stand-in for the game-server host (not available here): hex dumps for debug logs.
 */
package com.smartfoxserver.bitswarm.util;

public class ByteUtils
{
	public static String hexDump(byte[] data)
	{
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < data.length; i++)
		{
			sb.append(String.format("%02X", data[i])).append(i % 16 == 15 ? '\n' : ' ');
		}

		return sb.toString();
	}
}
