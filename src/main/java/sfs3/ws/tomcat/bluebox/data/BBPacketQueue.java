/*
 * Snapshot of a BlueBox client's outgoing queue, as the engine sees it through IPacketQueue: the
 * number of queued messages and the cap past which messages are dropped.
 */
package sfs3.ws.tomcat.bluebox.data;

import com.smartfoxserver.bitswarm.sessions.IPacketQueue;

public class BBPacketQueue implements IPacketQueue
{
	private final int size;
	private final int maxSize;

	public BBPacketQueue(int size, int maxSize)
	{
		this.size = size;
		this.maxSize = maxSize;
	}

	@Override
	public int getSize()
	{
		return size;
	}

	@Override
	public int getMaxSize()
	{
		return maxSize;
	}
}
