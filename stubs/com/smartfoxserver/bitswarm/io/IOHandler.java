/*
 * Stand-in for the game-server host (not available here): takes the bytes read for a session and
 * hands them, as one packet, to the stand-in controller.
 */
package com.smartfoxserver.bitswarm.io;

import com.smartfoxserver.StandInController;
import com.smartfoxserver.bitswarm.sessions.ISession;

import java.nio.ByteBuffer;

public class IOHandler
{
	public void onTCPRead(ISession session, ByteBuffer data)
	{
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		StandInController.handle(session, bytes);
	}
}
