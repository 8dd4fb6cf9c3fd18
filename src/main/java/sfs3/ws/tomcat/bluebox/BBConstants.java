/*
 * Shared names for the BlueBox HTTP protocol: the request parameter, message fields, commands,
 * error codes, request attribute keys and timing limits used by the filter and the servlet.
 */
package sfs3.ws.tomcat.bluebox;

import java.util.List;

public class BBConstants {
   public static final String SFS_HTTP = "sfsHttp";
   public static final String FIELD_SEP = "|";
   public static final String FIELD_CMD = "cmd";
   public static final String FIELD_SESSION_ID = "ssid";
   public static final String FIELD_DATA = "data";
   public static final String CMD_POLL = "poll";
   public static final String CMD_CONNECT = "connect";
   public static final String CMD_DISCONNECT = "disconnect";
   public static final String ERR_INVALID_SESSION = "err01";
   public static final String ERR_TIME_OUT = "err02";
   public static final String NULL = "null";
   public static final String REQUEST_MESSAGE = "RequestMessage";
   public static final int SESSION_ID_LEN = 32;
   public static volatile boolean DEBUG_MODE = false;
   /**
    * Milliseconds a poll stays suspended; the servlet uses it as its async timeout.
    */
   public static final int SUSPENDED_REQ_TIMEOUT = 20000;
   public static final String BB_UTIL = "BBUtil";
   /**
    * The four command names; "data" is both a command and a field name.
    */
   public static final List<String> VALID_BB_COMMANDS = List.of("connect", "poll", "data", "disconnect");
}
