/*
 * Stand-in for the game-server host (not available here): a session with its system properties,
 * traffic counts, crypto key, tokens and state flags. Its address is the websocket one kept under
 * "wsRemoteIP", or that of its BlueBox client kept under "bbClient".
 */
package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.protocol.binary.CryptoKey;
import com.smartfoxserver.util.CryptoUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class Session implements ISession
{
	private static final AtomicInteger idGenerator = new AtomicInteger();

	private final int id = idGenerator.incrementAndGet();
	private final SessionType type;
	private final Map<String, Object> systemProperties = new ConcurrentHashMap<>();
	private final AtomicLong readBytes = new AtomicLong();
	private final AtomicLong writtenBytes = new AtomicLong();
	private volatile String hashId = CryptoUtils.getUniqueRandomToken();
	private volatile String udpToken;
	private volatile CryptoKey cryptoKey;
	private volatile boolean connected = true;
	private volatile boolean loggedIn;
	private volatile boolean handshakeComplete;
	private volatile boolean frozen;
	private volatile int reconnectionSeconds;

	public Session(SessionType type)
	{
		this.type = type;
	}

	@Override
	public SessionType getType()
	{
		return type;
	}

	@Override
	public String getHashId()
	{
		return hashId;
	}

	@Override
	public void setHashId(String hashId)
	{
		this.hashId = hashId;
	}

	@Override
	public void setUdpToken(String udpToken)
	{
		this.udpToken = udpToken;
	}

	@Override
	public String getAddress()
	{
		Object wsAddress = getSystemProperty("wsRemoteIP");
		if (wsAddress != null)
			return (String) wsAddress;

		IBBClient bbClient = (IBBClient) getSystemProperty("bbClient");
		return bbClient != null ? bbClient.getIpAddress() : null;
	}

	@Override
	public Object getSystemProperty(String key)
	{
		return systemProperties.get(key);
	}

	@Override
	public void setSystemProperty(String key, Object value)
	{
		systemProperties.put(key, value);
	}

	@Override
	public void removeSystemProperty(String key)
	{
		systemProperties.remove(key);
	}

	@Override
	public void addReadTcpBytes(long n)
	{
		readBytes.addAndGet(n);
	}

	@Override
	public void addWrittenTcpBytes(long n)
	{
		writtenBytes.addAndGet(n);
	}

	@Override
	public void setCryptoKey(CryptoKey key)
	{
		this.cryptoKey = key;
	}

	@Override
	public boolean isEncrypted()
	{
		return cryptoKey != null;
	}

	@Override
	public boolean isConnected()
	{
		return connected;
	}

	@Override
	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}

	@Override
	public boolean isLoggedIn()
	{
		return loggedIn;
	}

	@Override
	public void setLoggedIn(boolean loggedIn)
	{
		this.loggedIn = loggedIn;
	}

	@Override
	public boolean handshakeComplete()
	{
		return handshakeComplete;
	}

	@Override
	public void setHandshakeComplete()
	{
		this.handshakeComplete = true;
	}

	@Override
	public boolean isFrozen()
	{
		return frozen;
	}

	@Override
	public void freeze()
	{
		this.frozen = true;
	}

	@Override
	public void unfreeze()
	{
		this.frozen = false;
	}

	@Override
	public int getReconnectionSeconds()
	{
		return reconnectionSeconds;
	}

	@Override
	public void setReconnectionSeconds(int seconds)
	{
		this.reconnectionSeconds = seconds;
	}

	@Override
	public String toString()
	{
		return String.format("{Session %s, %s, %s, in: %sb, out: %sb}", id, type, getAddress(), readBytes, writtenBytes);
	}
}
