/*
 * Stand-in for the game-server host (not available here): an AES key and its IV.
 */
package com.smartfoxserver.protocol.binary;

public class CryptoKey
{
	private final byte[] key;
	private final byte[] iv;

	public CryptoKey(byte[] key, byte[] iv)
	{
		this.key = key;
		this.iv = iv;
	}

	/**
	 * The key bytes followed by the IV bytes.
	 */
	public byte[] combinedBytes()
	{
		byte[] combined = new byte[key.length + iv.length];
		System.arraycopy(key, 0, combined, 0, key.length);
		System.arraycopy(iv, 0, combined, key.length, iv.length);
		return combined;
	}
}
