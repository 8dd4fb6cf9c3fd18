/*
 * Stand-in for the game-server host (not available here): the network engine singleton with its
 * event listeners, counters, session manager, BlueBox IO handler, connection filter, websocket
 * service and limits. The limits are set by -Dsfs3.engine.maxIncomingRequestSize (default 4096
 * bytes) and -Dsfs3.engine.sessionTcpPacketQueueMaxSize (default 160 packets).
 */
package com.smartfoxserver.bitswarm.core;

import com.smartfoxserver.bitswarm.core.security.ConnectionFilter;
import com.smartfoxserver.bitswarm.core.security.IConnectionFilter;
import com.smartfoxserver.bitswarm.events.IEvent;
import com.smartfoxserver.bitswarm.events.IEventListener;
import com.smartfoxserver.bitswarm.io.IOHandler;
import com.smartfoxserver.bitswarm.sessions.DefaultSessionManager;
import com.smartfoxserver.bitswarm.sessions.ISessionManager;
import com.smartfoxserver.bitswarm.websocket.WebSocketService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BitSwarmEngine
{
	private static final BitSwarmEngine instance = new BitSwarmEngine();

	private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<>();
	private final EngineStatsCounters statsCounters = new EngineStatsCounters();
	private final ISessionManager sessionManager = new DefaultSessionManager();
	private final SocketReader socketReader = new SocketReader();
	private final SocketAcceptor socketAcceptor = new SocketAcceptor();
	private final Configuration configuration = new Configuration();
	private final WebSocketService webSocketService = new WebSocketService();

	public static BitSwarmEngine getInstance()
	{
		return instance;
	}

	public void addEventListener(String eventName, IEventListener listener)
	{
		listeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public void dispatchEvent(IEvent event)
	{
		for (IEventListener listener : listeners.getOrDefault(event.getName(), List.of()))
			listener.handleEvent(event);
	}

	public EngineStatsCounters getStatsCounters()
	{
		return statsCounters;
	}

	public ISessionManager getSessionManager()
	{
		return sessionManager;
	}

	public SocketReader getSocketReader()
	{
		return socketReader;
	}

	public SocketAcceptor getSocketAcceptor()
	{
		return socketAcceptor;
	}

	public Configuration getConfiguration()
	{
		return configuration;
	}

	public Object getServiceByName(String name)
	{
		return "webSocketEngine".equals(name) ? webSocketService : null;
	}

	public static class SocketReader
	{
		private final IOHandler ioHandler = new IOHandler();

		public IOHandler getIOHandler()
		{
			return ioHandler;
		}
	}

	public static class SocketAcceptor
	{
		private final IConnectionFilter connectionFilter = new ConnectionFilter();

		public IConnectionFilter getConnectionFilter()
		{
			return connectionFilter;
		}
	}

	public static class Configuration
	{
		private final int maxIncomingRequestSize = Integer.getInteger("sfs3.engine.maxIncomingRequestSize", 4096);
		private final int sessionTcpPacketQueueMaxSize = Integer.getInteger("sfs3.engine.sessionTcpPacketQueueMaxSize", 160);

		public int getMaxIncomingRequestSize()
		{
			return maxIncomingRequestSize;
		}

		public int getSessionTcpPacketQueueMaxSize()
		{
			return sessionTcpPacketQueueMaxSize;
		}
	}
}
