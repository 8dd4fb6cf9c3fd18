/*
 * Stand-in for the game-server host (not available here): the flags of a packet's first byte.
 */
package com.smartfoxserver.protocol.binary;

public class PacketHeader
{
	private final boolean compressed;
	private final boolean bigSized;
	private final boolean raw;

	public PacketHeader(boolean compressed, boolean bigSized, boolean raw)
	{
		this.compressed = compressed;
		this.bigSized = bigSized;
		this.raw = raw;
	}

	public boolean isCompressed()
	{
		return compressed;
	}

	public boolean isBigSized()
	{
		return bigSized;
	}

	public boolean isRaw()
	{
		return raw;
	}
}
