/*
 * Keeps a process-wide registry of BlueBox HTTP clients keyed by session id, and retires clients
 * when they go quiet or their session is lost. One instance is created eagerly. init fetches the
 * engine, registers a "sessionLost" listener and schedules a sweep every 5 seconds; removeClient
 * and the sweep use the engine reference that init sets, so init has to run first. The filter adds
 * clients on connect, and the servlet looks them up on each request. The sweep, the listener and
 * the servlet all remove clients, and every access goes through one concurrent map without any
 * other lock.
 */
package sfs3.ws.tomcat.bluebox;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.core.EngineStatsCounters;
import com.smartfoxserver.bitswarm.events.IEvent;
import com.smartfoxserver.bitswarm.events.IEventListener;
import com.smartfoxserver.bitswarm.sessions.DefaultSessionManager;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BBConnectionManager implements IBBConnectionManager {
   /**
    * Eager singleton; the private constructor leaves getInstance as the only way to reach it.
    */
   private static final IBBConnectionManager instance = new BBConnectionManager();
   private final Logger logger;
   private static final int MAX_PING_TIME = 26000;
   /**
    * Concurrent map, so request threads, the session listener and the scheduled sweep can add and
    * remove entries at the same time; iterating its values gives a weakly consistent view.
    */
   private final ConcurrentMap<String, IBBClient> bbConnectionsById;
   /**
    * Set only at the end of init, so later calls skip the listener and task registration.
    */
   private volatile boolean inited;
   private BitSwarmEngine bitSwarm;
   private EngineStatsCounters statsCounters;
   private static final int DISPOSER_TASK_INTERVAL = 5;

   public static IBBConnectionManager getInstance() {
      return instance;
   }

   private BBConnectionManager() {
      this.logger = LoggerFactory.getLogger(BBConnectionManager.class);
      this.inited = false;
      this.bbConnectionsById = new ConcurrentHashMap<>();
   }

   /**
    * Wires the manager to the engine: a listener that drops the clients of lost sessions, and a
    * sweep that starts with no delay and repeats every 5 seconds. Once a call has completed, later
    * calls do nothing.
    */
   public void init() {
      if (!this.inited) {
         this.bitSwarm = BitSwarmEngine.getInstance();
         this.bitSwarm.addEventListener("sessionLost", new SessionLostListener());
         this.statsCounters = this.bitSwarm.getStatsCounters();
         SmartFoxServer.getInstance().getTaskScheduler().scheduleAtFixedRate(new StaleClientDisposerTask(), 0, DISPOSER_TASK_INTERVAL, TimeUnit.SECONDS);
         this.inited = true;
      }

   }

   public void addClient(String sessionId, IBBClient client) {
      // putIfAbsent makes the check and the insert a single atomic step. When the id is already
      // taken, the existing client stays in place and the caller gets an exception naming both.
      IBBClient shouldBeNull = this.bbConnectionsById.putIfAbsent(sessionId, client);
      if (shouldBeNull != null) {
         throw new IllegalStateException(String.format("A session already exists with this id: %s, Old session: %s", sessionId, shouldBeNull));
      }
   }

   public List<IBBClient> getAllClients() {
      // Returns a copy, so callers can iterate while other threads change the map.
      return new ArrayList<>(this.bbConnectionsById.values());
   }

   public int getClientCount() {
      return this.bbConnectionsById.size();
   }

   public IBBClient getClient(String sessionId) {
      return this.bbConnectionsById.get(sessionId);
   }

   public EngineStatsCounters getStatsCounters() {
      return this.statsCounters;
   }

   public void handleClientDisconnection(IBBClient client) {
   }

   /**
    * Removes the entry and also ends its engine session, unless the client has already flagged a
    * pending disconnection. An unknown id is silently ignored.
    */
   public void removeClient(String sessionId) {
      IBBClient client = this.bbConnectionsById.remove(sessionId);
      if (client != null && !client.isPendingDisconnection()) {
         ((DefaultSessionManager)this.bitSwarm.getSessionManager()).terminateSession(client.getSession());
      }

   }

   /**
    * Unlike removeClient, this only drops map entries and logs each id, found or not; it does not
    * touch the engine sessions.
    */
   public void removeClients(List<String> clients) {
      for (String sessionId : clients) {
         IBBClient client = this.bbConnectionsById.remove(sessionId);
         if (client != null) {
            this.logger.info("BBox session closed: " + client);
         } else {
            this.logger.warn("BBox session not found on close: " + sessionId);
         }
      }

   }

   // Drops the BlueBox client of a lost session from the connection map
   private final class SessionLostListener implements IEventListener {
      public void handleEvent(IEvent event) {
         // The handshake stores the client on the session under "bbClient"; sessions without that
         // property are not BlueBox sessions and are ignored.
         ISession session = (ISession)event.getParameter("session");
         IBBClient bbClient = (IBBClient)session.getSystemProperty("bbClient");
         if (bbClient != null) {
            BBConnectionManager.this.bbConnectionsById.remove(bbClient.getSessionId());
         }

      }
   }

   // Periodically terminates clients that have not been active within the ping time
   private final class StaleClientDisposerTask implements Runnable {
      /**
       * Drops each client whose last activity is more than 26000 ms before now and terminates its
       * session. With last activity at 10000 and now at 36001, 36000 < 36001 holds and the client
       * is dropped; with now at 36000 the client stays.
       */
      public void run() {
         long now = System.currentTimeMillis();
         // Iterating the concurrent map's values allows removals during the loop without
         // ConcurrentModificationException.
         for (IBBClient client : BBConnectionManager.this.bbConnectionsById.values()) {
            // Failures are caught for each client, so one failing client does not end the sweep
            // for the others.
            try {
               if (client.getLastActivityTime() + MAX_PING_TIME < now) {
                  BBConnectionManager.this.bbConnectionsById.remove(client.getSessionId());
                  ((DefaultSessionManager)BBConnectionManager.this.bitSwarm.getSessionManager()).terminateSession(client.getSession());
                  if (BBConnectionManager.this.logger.isDebugEnabled()) {
                     BBConnectionManager.this.logger.debug("Disconnect idle BlueBox client: " + client + ", no ping received in 26 seconds");
                  }
               }
            } catch (Exception e) {
               BBConnectionManager.this.logger.warn("Error while removing BlueBox client: " + client + ", " + e);
            }
         }

      }
   }
}
