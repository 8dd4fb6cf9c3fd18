/*
 * Stand-in for the game-server host (not available here): takes each decoded incoming packet.
 */
package com.smartfoxserver.bitswarm.io;

import com.smartfoxserver.bitswarm.data.IPacket;

public interface IProtocolCodec
{
	void onPacketRead(IPacket packet);
}
