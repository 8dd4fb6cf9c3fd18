/*
 * Handles BlueBox traffic after the filter has decoded it, serving as a long-polling HTTP
 * transport for engine sessions. doPost reads the decoded message from the request attribute and
 * finds the client in the connection manager. While holding the client's monitor it then suspends
 * or answers a poll, disconnects the client, or hands a data payload to the engine's IO handler as
 * if it had been read from TCP. A client holds at most one suspended poll: before a new one is
 * stored, and on disconnect, the previous one is answered with an empty list. Unknown sessions and
 * data requests with no payload are answered with the err01 code.
 */
package sfs3.ws.tomcat.bluebox;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.core.EngineStatsCounters;
import com.smartfoxserver.bitswarm.io.IOHandler;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.managers.IUserManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.List;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sfs3.ws.tomcat.bluebox.data.BBMessage;
import sfs3.ws.tomcat.bluebox.data.IBBMessage;
import sfs3.ws.tomcat.bluebox.data.SuspendedPoll;
import sfs3.ws.tomcat.bluebox.protocol.BBMessageCodec;
import sfs3.ws.tomcat.bluebox.protocol.IMessageCodec;

@WebServlet(
   urlPatterns = {"/BlueBox.do"},
   asyncSupported = true
)
public class BlueBox extends HttpServlet {
   private static final long serialVersionUID = 1L;
   // A separate codec instance, used here only to encode the err01 reply.
   private static final IMessageCodec codec = new BBMessageCodec();
   private final Logger logger = LoggerFactory.getLogger(BlueBox.class);
   private BBUtil bbUtil;
   // Taken from the engine's socket reader at construction, so the engine has to exist before the
   // servlet is created.
   private final IOHandler ioHandler;
   private EngineStatsCounters engineStatsCounters;

   public BlueBox() {
      this.ioHandler = BitSwarmEngine.getInstance().getSocketReader().getIOHandler();
   }

   public void init(ServletConfig cfg) throws ServletException {
      super.init(cfg);
      if (this.logger.isDebugEnabled()) {
         this.logger.debug("BlueBox servlet inited");
      }

      this.engineStatsCounters = BitSwarmEngine.getInstance().getStatsCounters();
      // The filter's init places BBUtil in the servlet context; the poll answers and queue flushes
      // here depend on it.
      this.bbUtil = (BBUtil)cfg.getServletContext().getAttribute(BBConstants.BB_UTIL);
   }

   protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
   }

   protected void doPost(HttpServletRequest req, HttpServletResponse res) {
      try {
         res.setContentType("text/plain");
         PrintWriter out = res.getWriter();
         // POSTs reach this method only through the filter's session-id branch, so this attribute
         // and its session id are set.
         IBBMessage msg = (IBBMessage)req.getAttribute(BBConstants.REQUEST_MESSAGE);
         String sessId = msg.getSessionId();
         IBBClient client = BBConnectionManager.getInstance().getClient(sessId);
         // An unknown id means the client was swept, lost or disconnected, so the reply is the
         // invalid-session code.
         if (client == null) {
            this.logger.warn("Invalid request, session expired. Message: " + msg);
            this.triggerClientDisconnection(out);
         } else {
            // Locking the client serialises concurrent requests for one session, and the poll
            // timeout handler takes the same lock, so suspended-poll swaps and queue reads do not
            // interleave.
            synchronized(client) {
               // A client flagged for disconnection has its pending poll answered, is removed, and
               // gets err01. Because of the flag, removeClient does not terminate its session.
               if (client.isPendingDisconnection()) {
                  this.disconnectClient(client);
                  this.triggerClientDisconnection(out);
                  return;
               }

               ISession session = client.getSession();
               if (session != null && msg.getMessage() != null) {
                  // Counts the decoded payload bytes on the session, while the filter counted the
                  // encoded length.
                  session.addReadTcpBytes(msg.getMessage().length);
               }

               String cmd = msg.getCommand();
               if (cmd.equals(BBConstants.CMD_POLL)) {
                  if (this.logger.isDebugEnabled()) {
                     this.logger.debug("POLL Req - Session: " + sessId + ", " + req);
                  }

                  this.handlePollingRequest(client, req, res);
               } else if (cmd.equals(BBConstants.CMD_DISCONNECT)) {
                  this.disconnectClient(client);
               } else {
                  // Any other command is treated as data. Both timestamps advance, which keeps the
                  // 26-second sweep from dropping an active sender.
                  long now = System.currentTimeMillis();
                  client.setLastRequestTime(now);
                  client.setLastActivityTime(now);
                  byte[] body = msg.getMessage();
                  if (body != null) {
                     // Wrapping the payload lets the engine handle it like bytes read from a
                     // socket.
                     this.ioHandler.onTCPRead(client.getSession(), ByteBuffer.wrap(body));
                  } else {
                     this.logger.warn("Invalid request: no data");
                     this.triggerClientDisconnection(out);
                  }
               }
               return;
            }
         }
      } catch (Throwable ex) {
         // Any failure is only logged, and the response is left as it stands.
         this.logger.warn(ex.toString(), ex);
      }
   }

   // Answers and clears the pending poll first. The finally removes the client from the manager
   // even if answering throws.
   private void disconnectClient(IBBClient client) throws IOException {
      String sessId = client.getSessionId();

      try {
         this.answerReplaced(client);
         client.setSuspendedRequest(null);
      } finally {
         BBConnectionManager.getInstance().removeClient(sessId);
      }

      if (this.logger.isDebugEnabled()) {
         this.logger.debug("Disconnected Session: " + sessId);
      }

   }

   // Suspends the poll when no messages are queued, otherwise flushes the queue at once
   private void handlePollingRequest(final IBBClient client, HttpServletRequest req, HttpServletResponse res) throws IOException {
      // Refreshes only the activity time, which is the value the stale-client sweep checks.
      client.setLastActivityTime(System.currentTimeMillis());
      // With nothing queued, the request is held open; a poll suspended at t=0 that is never
      // replaced times out at t=20000 and gets an empty answer.
      if (client.getMessageQueueSize() == 0) {
         AsyncContext asyncCtx = req.startAsync(req, res);
         final SuspendedPoll suspendedPoll = new SuspendedPoll(asyncCtx);
         asyncCtx.addListener(new AsyncListener() {
            public void onTimeout(AsyncEvent evt) throws IOException {
               if (BlueBox.this.logger.isDebugEnabled()) {
                  BlueBox.this.logger.debug("Suspended Req timeout: " + evt.getAsyncContext() + " - " + client);
               }

               synchronized(client) {
                  // The identity check clears the reference only if no newer poll has replaced
                  // this one in the meantime. The empty answer is still sent, outside the lock.
                  if (suspendedPoll == client.getSuspendedRequest()) {
                     client.setSuspendedRequest(null);
                  }
               }

               suspendedPoll.answer(BlueBox.this.bbUtil, client.getSession(), List::of);
            }

            public void onStartAsync(AsyncEvent evt) throws IOException {
               if (BlueBox.this.logger.isDebugEnabled()) {
                  BlueBox.this.logger.debug("Poll Req Suspended: " + evt.getAsyncContext() + " - " + client);
               }

            }

            public void onError(AsyncEvent evt) throws IOException {
               BlueBox.this.logger.warn("Polling request handler error", evt.getThrowable());
            }

            public void onComplete(AsyncEvent evt) throws IOException {
            }
         });
         asyncCtx.setTimeout(BBConstants.SUSPENDED_REQ_TIMEOUT);
         if (this.logger.isDebugEnabled()) {
            this.logger.debug("Setting and suspending request: " + asyncCtx);
         }

         // Any older suspended poll is answered empty before this one takes its place.
         this.answerReplaced(client);
         client.setSuspendedRequest(suspendedPoll);
      } else {
         // With messages queued, they are taken and flushed in this response, and any earlier
         // suspended poll is answered empty and cleared.
         List<byte[]> messageQ = client.getMessagesInQueue(true);
         this.answerReplaced(client);
         client.setSuspendedRequest(null);
         this.bbUtil.flushMessageQueue(client.getSession(), messageQ, res);
      }

   }

   // Builds an HTML table of all sessions: the user or {not-logged-in}, the session id, the
   // seconds since last activity and the queue size.
   private String getClientDebugData() {
      String html = "<html><head><title></title></head><body style='font: 12px Verdana, Arial'><h2>BlueBox Sessions:</h2><hr/>";
      IBBConnectionManager bbConnectionManager = BBConnectionManager.getInstance();
      IUserManager userManager = SmartFoxServer.getInstance().getUserManager();
      html = html + "<h3>Total sessions: " + bbConnectionManager.getClientCount() + "</h3>";
      if (bbConnectionManager.getClientCount() > 0) {
         html = html + "<table cellpadding='6' cellspacing='0' border='1'>";

         for (IBBClient client : bbConnectionManager.getAllClients()) {
            ISession session = client.getSession();
            User user = null;
            if (session != null) {
               user = userManager.getUserBySession(session);
            }
            // Idle time uses integer division, so 2500 ms shows as "2 sec. ago".
            html = html + String.format("<tr><td><b>%s</b></td><td>%s</td><td>%s</td><td>%s</td></tr>", user != null ? user : "{not-logged-in}", client.getSessionId(), (System.currentTimeMillis() - client.getLastActivityTime()) / 1000L + " sec. ago", client.getMessageQueueSize());
         }

         html = html + "</table>";
      } else {
         html = html + "No active sessions at the moment.";
      }

      return html + "</body></html>";
   }

   // Answers a previously suspended poll with an empty message list
   private void answerReplaced(IBBClient client) throws IOException {
      // The field is read once inside the test, and instanceof also rejects null, so a client with
      // no suspended poll is left as it is.
      if (client.getSuspendedRequest() instanceof SuspendedPoll old) {
         old.answer(this.bbUtil, client.getSession(), List::of);
      }

   }

   private void triggerClientDisconnection(PrintWriter out) {
      // The reply has no session id and err01 as its command; its length and one packet are
      // counted before it is sent.
      String rawDataOut = codec.encode(new BBMessage(null, BBConstants.ERR_INVALID_SESSION, null));
      this.engineStatsCounters.incWrittenBbBytes(rawDataOut.length());
      this.engineStatsCounters.incWrittenBbPackets();
      out.print(rawDataOut);
      out.flush();
   }
}
