/*
 * Stand-in for the game-server host (not available here): one incoming packet for the protocol
 * codec.
 */
package com.smartfoxserver.bitswarm.data;

import com.smartfoxserver.bitswarm.sessions.ISession;

public interface IPacket
{
	byte[] getData();

	void setData(byte[] data);

	ISession getSender();

	void setSender(ISession sender);

	void setOriginalSize(int size);

	void setTransportType(TransportType type);

	void setEncrypted(boolean encrypted);

	void setRaw(boolean raw);
}
