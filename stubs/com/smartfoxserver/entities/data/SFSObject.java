/*
 * Stand-in for the game-server host (not available here): a keyed object serialized by
 * toBinary as: entry count (2 bytes), then per entry the key (modified UTF-8 with a 2-byte
 * length), a type byte and the value. Type 1 is a byte array (4-byte length, bytes), type 2 a
 * short string (modified UTF-8 with a 2-byte length).
 */
package com.smartfoxserver.entities.data;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class SFSObject
{
	private static final byte TYPE_BYTE_ARRAY = 1;
	private static final byte TYPE_SHORT_STRING = 2;

	private final Map<String, Object> entries = new LinkedHashMap<>();

	public void putByteArray(String key, byte[] value)
	{
		entries.put(key, value);
	}

	public void putShortString(String key, String value)
	{
		entries.put(key, value);
	}

	public byte[] toBinary()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try (DataOutputStream out = new DataOutputStream(bytes))
		{
			out.writeShort(entries.size());

			for (Map.Entry<String, Object> entry : entries.entrySet())
			{
				out.writeUTF(entry.getKey());

				if (entry.getValue() instanceof byte[] data)
				{
					out.writeByte(TYPE_BYTE_ARRAY);
					out.writeInt(data.length);
					out.write(data);
				}
				else
				{
					out.writeByte(TYPE_SHORT_STRING);
					out.writeUTF((String) entry.getValue());
				}
			}
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException(ex);
		}

		return bytes.toByteArray();
	}
}
