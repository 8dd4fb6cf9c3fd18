/*
 * Sits in front of the BlueBox endpoint and decides for each POST whether it is a handshake or
 * traffic for an existing session. The form parameter sfsHttp is decoded by the codec. Messages
 * that carry a session id are stored as a request attribute and passed on to the servlet. A
 * "connect" without an id creates an engine session and a client record, registers the client with
 * the connection manager and writes the new id back. init publishes the codec and a BBUtil into
 * the servlet context, where the servlet later reads them, and starts the connection manager.
 */
package sfs3.ws.tomcat.bluebox;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.core.EngineStatsCounters;
import com.smartfoxserver.bitswarm.core.security.IConnectionFilter;
import com.smartfoxserver.bitswarm.exceptions.RefusedAddressException;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.bitswarm.util.ConcurrentExceptionLogThrottle;
import com.smartfoxserver.config.ServerSettings;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.util.ServerInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sfs3.ws.tomcat.bluebox.data.BBClient;
import sfs3.ws.tomcat.bluebox.data.BBMessage;
import sfs3.ws.tomcat.bluebox.data.IBBMessage;
import sfs3.ws.tomcat.bluebox.protocol.BBMessageCodec;
import sfs3.ws.tomcat.bluebox.protocol.BBProtocolException;
import sfs3.ws.tomcat.bluebox.protocol.IMessageCodec;
import sfs3.ws.tomcat.shared.Headers;
import sfs3.ws.tomcat.shared.HttpHeaderExtractor;

/**
 * Mapped to the same path as the servlet with async enabled, which the servlet needs in order to
 * suspend polls through this filter.
 */
@WebFilter(
   urlPatterns = {"/BlueBox.do"},
   asyncSupported = true
)
public class BBSessionFilter implements Filter {
   public static final String DEFAULT_ENCODING = "UTF-8";
   private static final String RELEASE = "4.1.0";
   private FilterConfig config;
   private IMessageCodec codec;
   private BitSwarmEngine bitSwarm;
   private EngineStatsCounters engineStatsCounters;
   private IConnectionFilter connFilter;
   private final IBBConnectionManager connectionManager = BBConnectionManager.getInstance();
   private static final Logger logger = LoggerFactory.getLogger(BBSessionFilter.class);
   // These three are copied from the server settings in init; they select which headers reveal the
   // client address and which extra headers are kept on new sessions.
   private boolean isXForwardedForActive = false;
   private boolean isCFHeaderActive = false;
   private List<String> customHttpHeaders;
   // Shared by all filter instances and built in the static block once the logger exists.
   private static final ConcurrentExceptionLogThrottle<RefusedAddressException> refusedLogThrottle;

   // Places the codec and BBUtil in the servlet context before any request is served, and
   // initialises the connection manager so its sweep and listener run. The manager is also exposed
   // as an attribute of the HTTP server.
   public void init(FilterConfig cfg) throws ServletException {
      this.config = cfg;
      this.codec = new BBMessageCodec();
      this.bitSwarm = BitSwarmEngine.getInstance();
      this.engineStatsCounters = this.bitSwarm.getStatsCounters();
      this.connFilter = this.bitSwarm.getSocketAcceptor().getConnectionFilter();
      ServerSettings serverSettings = SmartFoxServer.getInstance().getConfigurator().getServerSettings();
      this.isXForwardedForActive = serverSettings.webServer.isXForwardedForActive;
      this.isCFHeaderActive = serverSettings.webServer.isCFHeaderActive;
      this.customHttpHeaders = serverSettings.webServer.customHttpHeaders;
      ServletContext context = cfg.getServletContext();
      context.setAttribute("codec", this.codec);
      BBConnectionManager.getInstance().init();
      SmartFoxServer.getInstance().getHttpServer().setAttribute("connectionManagerInstance", BBConnectionManager.getInstance());
      context.setAttribute(BBConstants.BB_UTIL, new BBUtil(this.engineStatsCounters, this.codec));
      logger.info(String.format("SFS Web Services (%s) Ready -- %s", RELEASE, ServerInfo.getServerInfo()));
   }

   public void destroy() {
   }

   public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException {
      // Encodings are set before the parameter and the writer are first read, because both fix
      // their charset on first access.
      req.setCharacterEncoding(DEFAULT_ENCODING);
      res.setCharacterEncoding(DEFAULT_ENCODING);
      String rawData = req.getParameter(BBConstants.SFS_HTTP);
      PrintWriter out = res.getWriter();
      res.setContentType("text/plain");
      HttpServletRequest request = (HttpServletRequest)req;
      // GET requests skip decoding and go straight down the chain.
      if (request.getMethod().equalsIgnoreCase("get")) {
         filterChain.doFilter(req, res);
      } else if (rawData == null) {
         logger.warn(String.format("Invalid request: no data, from: %s", req.getRemoteHost()));
         this.sendStatus((HttpServletResponse)res, 400, "Bad request format");
      } else {
         if (logger.isDebugEnabled()) {
            logger.debug("BBox IN -> " + rawData);
         }

         try {
            // Decoding can throw BBProtocolException, which is logged and ends the request without
            // passing it on.
            IBBMessage message = this.codec.decode(rawData);
            byte[] binMess = message.getMessage();
            if (binMess != null) {
               // Counts the length of the raw encoded parameter, not the decoded payload, and only
               // when a payload is present.
               this.engineStatsCounters.incReadBbBytes(rawData.length());
            }

            // Requests with a session id go on to the servlet, a new client must connect first
            if (message.getSessionId() != null) {
               // The servlet reads this attribute instead of decoding the request again.
               req.setAttribute(BBConstants.REQUEST_MESSAGE, message);
               filterChain.doFilter(req, res);
            } else if (BBConstants.CMD_CONNECT.equals(message.getCommand())) {
               this.handleConnectionHandshake(req, out);
            } else {
               logger.warn(String.format("Invalid request: %s, from: %s", message, req.getRemoteHost()));
            }
         } catch (BBProtocolException e) {
            logger.warn("Unexpected protocol exception: " + e.getMessage());
         }

      }
   }

   // Runs only for "connect" with no session id. The address is checked first; a refused address
   // returns without writing a reply, and the refusal goes through the log throttle.
   private void handleConnectionHandshake(ServletRequest req, PrintWriter out) {
      refusedLogThrottle.flush();
      // The address may come from forwarding headers when the settings enable them.
      String remoteAddr = Headers.detectHTTPClientAddress(req, this.isXForwardedForActive, this.isCFHeaderActive);

      try {
         this.connFilter.validateAndAddAddress(remoteAddr);
      } catch (RefusedAddressException ex) {
         refusedLogThrottle.log(ex);
         return;
      }

      // The client is stored on the session under "bbClient" before the session is added, so the
      // connection manager's sessionLost listener can find it.
      ISession session = this.bitSwarm.getSessionManager().createBlueBoxSession();
      IBBClient client = new BBClient(session, remoteAddr, req.getServletContext());
      session.setSystemProperty("bbClient", client);
      this.bitSwarm.getSessionManager().addSession(session);
      // Copies only the configured header names onto the session, and only when that list is
      // non-empty.
      if (this.customHttpHeaders != null && !this.customHttpHeaders.isEmpty()) {
         Map<String, String> reqHeaders = HttpHeaderExtractor.getHeaders((HttpServletRequest)req, this.customHttpHeaders);
         if (reqHeaders != null) {
            session.setSystemProperty("HttpHeaders", reqHeaders);
         }
      }

      // A duplicate id here makes addClient throw IllegalStateException, and then no reply is
      // written.
      BBConnectionManager.getInstance().addClient(client.getSessionId(), client);
      // The reply carries the new session id with the connect command and no payload.
      IBBMessage response = new BBMessage(client.getSessionId(), BBConstants.CMD_CONNECT, null);
      out.print(this.codec.encode(response));
      out.flush();
   }

   // Writes only while the response is not yet committed. A null reason becomes "Request failed",
   // and write errors are ignored.
   private void sendStatus(HttpServletResponse resp, int status, String reason) {
      if (!resp.isCommitted()) {
         resp.setStatus(status);
         resp.setContentType("text/plain");
         if (reason == null) {
            reason = "Request failed";
         }

         try {
            resp.getWriter().write(reason);
         } catch (IOException e) {
         }
      }

   }

   static {
      // Refused handshakes are logged through this throttle rather than each as its own warning.
      refusedLogThrottle = new ConcurrentExceptionLogThrottle<>(logger, "BlueBox connection refused", 100L);
   }
}
