/*
 * Stand-in for the game-server host (not available here): an incoming packet and its flags.
 */
package com.smartfoxserver.bitswarm.data;

import com.smartfoxserver.bitswarm.sessions.ISession;

public class Packet implements IPacket
{
	private byte[] data;
	private ISession sender;
	private int originalSize;
	private TransportType transportType;
	private boolean encrypted;
	private boolean raw;

	@Override
	public byte[] getData()
	{
		return data;
	}

	@Override
	public void setData(byte[] data)
	{
		this.data = data;
	}

	@Override
	public ISession getSender()
	{
		return sender;
	}

	@Override
	public void setSender(ISession sender)
	{
		this.sender = sender;
	}

	@Override
	public void setOriginalSize(int size)
	{
		this.originalSize = size;
	}

	@Override
	public void setTransportType(TransportType type)
	{
		this.transportType = type;
	}

	@Override
	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	@Override
	public void setRaw(boolean raw)
	{
		this.raw = raw;
	}

	@Override
	public String toString()
	{
		return String.format("{Packet %s, %sb, %s, encrypted: %s, raw: %s}", sender, originalSize, transportType, encrypted, raw);
	}
}
