/*
 * Stand-in for the game-server host (not available here): a BlueBox HTTP client as the engine
 * sees it.
 */
package com.smartfoxserver.bitswarm.sessions.bluebox;

import com.smartfoxserver.bitswarm.sessions.ISession;

import java.util.List;

public interface IBBClient
{
	ISession getSession();

	String getSessionId();

	String getIpAddress();

	void enqueueMessage(byte[] data);

	int getMessageQueueSize();

	List<byte[]> getMessagesInQueue(boolean getAndRemove);

	long getLastActivityTime();

	void setLastActivityTime(long time);

	void setLastRequestTime(long time);

	Object getSuspendedRequest();

	void setSuspendedRequest(Object req);

	boolean isPendingDisconnection();
}
