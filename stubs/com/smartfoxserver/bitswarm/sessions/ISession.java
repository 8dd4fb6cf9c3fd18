/*
 * Stand-in for the game-server host (not available here): one client connection of the engine.
 */
package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.protocol.binary.CryptoKey;

public interface ISession
{
	SessionType getType();

	String getHashId();

	void setHashId(String hashId);

	void setUdpToken(String udpToken);

	String getAddress();

	Object getSystemProperty(String key);

	void setSystemProperty(String key, Object value);

	void removeSystemProperty(String key);

	void addReadTcpBytes(long n);

	void addWrittenTcpBytes(long n);

	void setCryptoKey(CryptoKey key);

	boolean isEncrypted();

	boolean isConnected();

	void setConnected(boolean connected);

	boolean isLoggedIn();

	void setLoggedIn(boolean loggedIn);

	boolean handshakeComplete();

	void setHandshakeComplete();

	boolean isFrozen();

	void freeze();

	void unfreeze();

	int getReconnectionSeconds();

	void setReconnectionSeconds(int seconds);
}
