/*
 * Stand-in for the game-server host (not available here): the server singleton with its task
 * scheduler, HTTP server attributes, settings, session and user managers, event manager and API.
 * The event manager logs each server event and hands it to the listeners of its type.
 */
package com.smartfoxserver;

import com.smartfoxserver.api.ISFSApi;
import com.smartfoxserver.api.SFSApi;
import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.sessions.ISessionManager;
import com.smartfoxserver.config.ServerSettings;
import com.smartfoxserver.core.SFSEvent;
import com.smartfoxserver.core.SFSEventType;
import com.smartfoxserver.entities.managers.UserManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartFoxServer
{
	private static final SmartFoxServer instance = new SmartFoxServer();

	private final ScheduledExecutorService taskScheduler = Executors.newScheduledThreadPool(2, task -> {
		Thread thread = new Thread(task, "StandIn-Scheduler");
		thread.setDaemon(true);
		return thread;
	});
	private final HttpServer httpServer = new HttpServer();
	private final Configurator configurator = new Configurator();
	private final UserManager userManager = new UserManager();
	private final EventManager eventManager = new EventManager();
	private final APIManager apiManager = new APIManager();

	public static SmartFoxServer getInstance()
	{
		return instance;
	}

	public ScheduledExecutorService getTaskScheduler()
	{
		return taskScheduler;
	}

	public HttpServer getHttpServer()
	{
		return httpServer;
	}

	public Configurator getConfigurator()
	{
		return configurator;
	}

	public ISessionManager getSessionManager()
	{
		return BitSwarmEngine.getInstance().getSessionManager();
	}

	public UserManager getUserManager()
	{
		return userManager;
	}

	public EventManager getEventManager()
	{
		return eventManager;
	}

	public APIManager getAPIManager()
	{
		return apiManager;
	}

	public static class HttpServer
	{
		private final Map<String, Object> attributes = new ConcurrentHashMap<>();

		public void setAttribute(String key, Object value)
		{
			attributes.put(key, value);
		}
	}

	public static class Configurator
	{
		private final ServerSettings serverSettings = new ServerSettings();

		public ServerSettings getServerSettings()
		{
			return serverSettings;
		}
	}

	public static class EventManager
	{
		private final Logger log = LoggerFactory.getLogger(EventManager.class);
		private final Map<SFSEventType, List<Consumer<SFSEvent>>> listeners = new ConcurrentHashMap<>();

		public void addEventListener(SFSEventType type, Consumer<SFSEvent> listener)
		{
			listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
		}

		public void dispatchEvent(SFSEvent event)
		{
			log.info("Server event: " + event);

			for (Consumer<SFSEvent> listener : listeners.getOrDefault(event.getType(), List.of()))
				listener.accept(event);
		}
	}

	public static class APIManager
	{
		private final ISFSApi sfsApi = new SFSApi();

		public ISFSApi getSFSApi()
		{
			return sfsApi;
		}
	}
}
