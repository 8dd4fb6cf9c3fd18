/*
 * Stand-in for the game-server host (not available here): zlib decompression of packet payloads.
 */
package com.smartfoxserver.protocol.binary;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class DefaultPacketCompressor
{
	public byte[] uncompress(byte[] data) throws DataFormatException
	{
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
		byte[] buffer = new byte[4096];

		try
		{
			while (!inflater.finished())
			{
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new DataFormatException("Truncated compressed data");

				out.write(buffer, 0, n);
			}
		}
		finally
		{
			inflater.end();
		}

		return out.toByteArray();
	}
}
