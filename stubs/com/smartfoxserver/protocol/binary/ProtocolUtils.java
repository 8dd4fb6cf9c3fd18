/*
 * Stand-in for the game-server host (not available here): the first byte of a packet. Its bits
 * are BINARY (0x80, set on every packet), COMPRESSED (0x20, zlib payload), BIG_SIZED (0x08, a
 * 4-byte size follows instead of a 2-byte one) and RAW (0x01).
 */
package com.smartfoxserver.protocol.binary;

public class ProtocolUtils
{
	public static final int BINARY = 0x80;
	public static final int COMPRESSED = 0x20;
	public static final int BIG_SIZED = 0x08;
	public static final int RAW = 0x01;

	public static PacketHeader decodeFirstHeaderByte(byte headerByte)
	{
		return new PacketHeader((headerByte & COMPRESSED) != 0, (headerByte & BIG_SIZED) != 0, (headerByte & RAW) != 0);
	}
}
