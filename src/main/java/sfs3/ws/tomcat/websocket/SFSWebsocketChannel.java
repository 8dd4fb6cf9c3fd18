/*
 * Bridges one servlet-container WebSocket connection to a SmartFoxServer session. onOpenEvent
 * checks the service flag, the origin and the address before it creates and registers the session.
 * onDataEvent joins fragmented binary frames into one request, which processRequest decodes and
 * passes to the protocol codec. onCloseEvent and onErrorEvent hand the session to the reconnection
 * manager or disconnect it. Outgoing packets go through an Outbox whose lock, queue and isWriting
 * flag make each write either start an async send or wait in the queue, and every completion in
 * onWriteResult starts the next send. On reconnect, takeOver moves the old channel's Outbox and
 * session onto the new channel, and finalizeReconnection unfreezes the session and restarts
 * sending.
 */
package sfs3.ws.tomcat.websocket;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.api.ISFSApi;
import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.core.EngineStatsCounters;
import com.smartfoxserver.bitswarm.core.security.IConnectionFilter;
import com.smartfoxserver.bitswarm.data.IPacket;
import com.smartfoxserver.bitswarm.data.Packet;
import com.smartfoxserver.bitswarm.data.TransportType;
import com.smartfoxserver.bitswarm.events.Event;
import com.smartfoxserver.bitswarm.exceptions.RefusedAddressException;
import com.smartfoxserver.bitswarm.io.IProtocolCodec;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.ISessionManager;
import com.smartfoxserver.bitswarm.util.ByteUtils;
import com.smartfoxserver.bitswarm.util.ConcurrentExceptionLogThrottle;
import com.smartfoxserver.bitswarm.util.IPUtil;
import com.smartfoxserver.bitswarm.websocket.IWebSocketChannel;
import com.smartfoxserver.bitswarm.websocket.WebSocketService;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.exceptions.ExceptionMessageComposer;
import com.smartfoxserver.protocol.binary.DefaultPacketCompressor;
import com.smartfoxserver.protocol.binary.PacketHeader;
import com.smartfoxserver.protocol.binary.ProtocolUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.SendResult;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket endpoint for SmartFoxServer client connections.
 * <p>
 * Each instance is tied to one WebSocket connection and its associated
 * SFS session ({@link ISession}). The container creates an instance per
 * client via the no-arg constructor and invokes the event callbacks
 * ({@link OnOpen}, {@link OnMessage}, etc.) on its own threads.
 * <p>
 * <b>Threading:</b> the outgoing queue and the write state are protected by
 * {@link Outbox#lock}; {@link #bufferedRequest} relies on {@code @OnMessage}
 * being serialized per connection.
 * <p>
 * <b>Reconnection (takeover):</b> when a client reconnects via a new
 * WebSocket, the new instance adopts the outbox and the SFS session of the
 * previous channel, which then forwards its writes to the new one.
 * <p>
 * <b>Security:</b> the Origin header is checked when the connection opens
 * (DomainOriginChecker). Requests exceeding {@code maxIncomingReqSize} throw
 * {@link WSRequestRefusedException}.
 */
@ServerEndpoint(value = "/websocket", configurator = WSHandshakeConfigurator.class)
public class SFSWebsocketChannel implements IWebSocketChannel
{
    /**
     * Sets two sizes: the pre-handshake request limit, which is REQ_BUFFER_SIZE/8 = 512 bytes, and
     * the spare capacity added to each reassembly buffer while more fragments are expected.
     */
    private static final int REQ_BUFFER_SIZE = 4096;
    /**
     * Static and shared by every connection; processRequest uses it only for packets whose header
     * marks them compressed.
     */
    private static final DefaultPacketCompressor comp = new DefaultPacketCompressor();
    private static final Logger log = LoggerFactory.getLogger(SFSWebsocketChannel.class);

    private BitSwarmEngine engine;
    private SmartFoxServer sfs;
    private ISFSApi sfsApi;
    private IConnectionFilter connFilter;
    private ISessionManager sessionManager;
    private WebSocketService webSocketService;
    private IProtocolCodec codec;
    /**
     * Reassembly buffer for the message being received. It is null between messages, and
     * onDataEvent resets it in a finally block, so each message starts empty.
     */
    private ByteBuffer bufferedRequest;
    private final EngineStatsCounters statsCounters;
    /**
     * Upper bound in bytes for both a declared packet size and the total of joined fragments;
     * checkPacketSize throws above it.
     */
    private final int maxIncomingReqSize;
    /**
     * Limit used by enqueuePacket; packets arriving once the queue has grown past it are dropped
     * and counted.
     */
    private final int maxOutgoingQueueSize;
    /**
     * Read once in the constructor. When false, onOpenEvent closes each new connection and
     * onDataEvent ignores incoming data.
     */
    private boolean isWSActive = false;
    private DomainOriginChecker originChecker;

    /**
     * Static, so refusals from all connections share one throttle; pending entries are flushed at
     * the start of each onOpenEvent while the service is active.
     */
    private static ConcurrentExceptionLogThrottle<RefusedAddressException> refusedLogThrottle = new ConcurrentExceptionLogThrottle<>(log, "Refused websocket connection", 100L);

    // Outbound packet queue. All send operations on this instance coordinate through its
    // lock, which takeOver also acquires to hand the queue over to the new channel.
    private static final class Outbox {
        /**
         * Reentrancy matters here. After takeOver both channels share this Outbox, and a write on
         * the old channel forwards to the successor while still holding the lock, which the
         * successor then locks again.
         */
        final Lock lock = new ReentrantLock();
        final LinkedList<byte[]> queue = new LinkedList<>();
        /**
         * True from the start of an async send in _write until onWriteResult finds nothing left to
         * send; writes arriving meanwhile are queued instead of sent.
         */
        boolean isWriting = false;
    }

    // Replaced by takeOver with the previous channel's outbox
    private volatile Outbox outbox;

    // Set on the previous channel by takeOver; its writes are then forwarded to the successor
    // and late write completions leave the shared outbox alone.
    private volatile SFSWebsocketChannel successor;

    // Ensures onBrokenEndpoint() runs at most once, regardless of how many
    // write completions report a failure.
    private final AtomicBoolean endpointBroken = new AtomicBoolean(false);

    // WebSocket and SFS sessions bound to this connection. {@code wsSession} is set in
    // {@link #onOpenEvent}; {@code sfsSession} is reassigned in takeOver.
    private Session wsSession;
    /**
     * Read by send completions and callbacks, and changed by takeOver, which runs on the new
     * channel and also nulls the field of the previous channel.
     */
    private volatile ISession sfsSession;

    // WebSocket-specific state configured at connection-open time
    private SocketAddress localAddr;
    private SocketAddress remoteAddr;
    private String originHeaderParam;
    private Map<String, String> customHeaders;

    // ---- Construction + per-channel state helpers --------------------

    public SFSWebsocketChannel()
    {
        // Collaborators are looked up from server singletons, since the constructor receives no
        // arguments.
        this.engine = BitSwarmEngine.getInstance();
        this.sfs = SmartFoxServer.getInstance();
        this.sfsApi = sfs.getAPIManager().getSFSApi();

        this.statsCounters = engine.getStatsCounters();
        this.connFilter = engine.getSocketAcceptor().getConnectionFilter();
        this.sessionManager = engine.getSessionManager();
        this.outbox = new Outbox();
        this.maxIncomingReqSize = engine.getConfiguration().getMaxIncomingRequestSize();
        this.maxOutgoingQueueSize = engine.getConfiguration().getSessionTcpPacketQueueMaxSize();

        // The service's codec receives every decoded packet, and its reconnection manager is told
        // about lost sessions in onCloseEvent.
        this.webSocketService = (WebSocketService) engine.getServiceByName( "webSocketEngine" );
        this.codec = webSocketService.getProtocolCodec();
        this.isWSActive = sfs.getConfigurator().getServerSettings().webServer.isWSActive;

        this.originChecker = new DomainOriginChecker( sfs.getConfigurator().getServerSettings().webServer.allowedWebsocketOrigins );
    }

    @Override
    public boolean isConnected()
    {
        return wsSession.isOpen();
    }

    @OnOpen
    public void onOpenEvent( Session wsSession, EndpointConfig cfg )
    {
        // check is websocket service is active
        if ( !isWSActive )
        {
            // A connection closed here leaves wsSession and sfsSession null, so later callbacks
            // such as onDataEvent and onCloseEvent return early.
            closeWSSession( wsSession );
            return;
        }

        // flush any pending refused connection logs
        if ( refusedLogThrottle.hasPending() )
            refusedLogThrottle.flush();

        // get connection properties
        this.remoteAddr = IPExtractor.getRemoteAddress( wsSession );
        this.localAddr = IPExtractor.getLocalAddress( wsSession );

        // check upgrade request options
        checkUpgradeRequest( cfg );

        String remoteAddress = IPUtil.getIP( remoteAddr );

        // Extract the host from the Origin header, if any
        String host = null;

        try
        {
            // Only the host part of the Origin URI is checked. A malformed origin logs a warning
            // and leaves host null, and that null is what the checker then receives.
            host = originHeaderParam != null ? new URI( originHeaderParam ).toURL().getHost() : null;
        }
        catch ( Exception ex )
        {
            log.warn("URI read error", ex);
        }

        if ( !originChecker.checkOrigin( host ) )
        {
            closeWSSession( wsSession );

            log.warn( "Websocket connection refused from unauthorized origin: " + host + ", " + remoteAddress );
            return;
        }

        // remember the ws session
        this.wsSession = wsSession;

        try
        {
            // The address is registered with the connection filter before any session exists; a
            // RefusedAddressException stops session creation and goes to the throttled log below.
            connFilter.validateAndAddAddress( remoteAddress );

            //Create Session and add to Session Manager
            sfsSession = sessionManager.createWebSocketSession( remoteAddress, this, new WSEncryptionState() );
            sessionManager.addSession( sfsSession );

            // Holds only the headers named in the customHttpHeaders setting and found in the
            // upgrade request; it is null when no such headers are configured.
            if ( customHeaders != null )
                sfsSession.setSystemProperty( "HttpHeaders", customHeaders );
        }
        catch ( Exception ex )
        {
            if ( ex instanceof RefusedAddressException refused )
            {
                refusedLogThrottle.log( refused );
            }
            else
            {
                log.warn( "Unexpected websocket connection error: {}", ex.getMessage() );
            }

            closeWSSession( wsSession );
        }
    }

    @OnClose
    public void onCloseEvent( Session wsSession )
    {
        // Local copy, because takeOver can null the field. A channel replaced by takeOver
        // therefore returns here, and closing its old socket does not disconnect the session now
        // owned by the successor.
        ISession session = this.sfsSession;

        // No SFS session bound to this connection
        if ( session == null )
            return;

        if ( !session.isConnected() )
            return;

        // Delegate to the reconnection manager or the SessionManager
        try
        {
            // A session with reconnection seconds is kept: the reconnection manager records the
            // loss and a sessionReconnectionTry event is sent, so a new channel can later adopt it
            // through takeOver. Any other session is marked disconnected and handed to the session
            // manager.
            if ( session.getReconnectionSeconds() > 0 )
            {
                webSocketService.getReconnectionManager().onSessionLost( session );

                Event e = new Event( "sessionReconnectionTry" );
                e.setParameter( "session", session );

                engine.dispatchEvent( e );
            }
            else if ( session.isConnected() )
            {
                session.setConnected( false );
                sessionManager.onSocketDisconnected( session );
            }
        }
        catch ( IOException ex )
        {
            ExceptionMessageComposer emc = new ExceptionMessageComposer(ex);
            emc.setDescription( "Error during websocket session close" );
            log.warn( emc.toString() );
        }
    }

    /**
     * Handles incoming binary data, one part of a message at a time.
     * <p>Parts are buffered until isComplete signals the last part of the message, then the whole request is processed.
     * <p>Calls are sequential for one connection.
     * */
    @OnMessage
    public void onDataEvent( byte[] data, boolean isComplete, Session session )
    {
        // check is websocket service is active
        if ( !isWSActive )
            return;

        if ( sfsSession == null )
            return;

        // check handshake
        if (!sfsSession.handshakeComplete())
        {
            // Example: with no handshake yet, 300 bytes already buffered plus a 250-byte part make
            // 550, which is above 512, so the part is counted as dropped and refused.
            int totalSize = (bufferedRequest == null ? 0 : bufferedRequest.position()) + data.length;
            if (totalSize > REQ_BUFFER_SIZE/8)
            {
                statsCounters.incDroppedInWsPackets();
                throw new WSRequestRefusedException(
                        String.format("Refused WebSocket request from a Session without handshake. Size: %s, From: %s", totalSize, sfsSession));
            }
        }

        // Try to handle fragmented messages (websocket level)
        if ( !isComplete )
        {
            // Create buffer the first time
            if ( bufferedRequest == null )
                bufferedRequest = ByteBuffer.allocate( data.length + REQ_BUFFER_SIZE );

            // Store request block in the temp buffer
            bufferIncomingData( data, isComplete );
        }
        else
        {
            // A single complete frame is wrapped without copying, with position 0, so
            // processRequest reads it as is. The last part of a fragmented message is appended and
            // flipped so reading starts at the first buffered byte.
            try
            {
                // Add whatever remaining data if necessary
                if ( bufferedRequest == null )
                {
                    // Request is self-contained in WS Frame
                    bufferedRequest = ByteBuffer.wrap( data );
                }
                else
                {
                    bufferedRequest = bufferIncomingData( data, isComplete );
                    bufferedRequest.flip();
                }

                processRequest( bufferedRequest, session );
            }
            finally
            {
                // Runs even when processRequest throws, so bytes from a refused or malformed
                // message never carry into the next one.
                bufferedRequest = null; // clear for reuse
            }
        }
    }

    /**
     * If the buffer is not big enough to hold the new incomingData, a new buffer is allocated, copied and used
     * @param incoming array to insert
     * @param isLast true if this is the last part of the message (no reserve size is added)
     * @return ByteBuffer
     */
    private ByteBuffer bufferIncomingData(byte[] incoming, boolean isLast)
    {
        // Example: a first 1000-byte part got a buffer of 1000 + 4096 = 5096, leaving 4096 bytes
        // free. A following non-final 5000-byte part does not fit, so usedSize is 1000,
        // expectedNewSize is 6000 and is checked against the limit, and a 10096-byte buffer is
        // allocated. A final part gets no reserve, since nothing follows it.
        if ( incoming.length > bufferedRequest.remaining() )
        {
            // Create new buffer with added reserve size
            int usedSize = bufferedRequest.capacity() - bufferedRequest.remaining();
            int expectedNewSize = usedSize + incoming.length;
            int newBufferSize = isLast ? expectedNewSize : expectedNewSize + REQ_BUFFER_SIZE;

            // Checked before allocating, so oversized fragmented input is refused before the
            // buffer grows.
            this.checkPacketSize( expectedNewSize );

            // Create buffer and copy old data into the new one
            ByteBuffer oldBuffer = bufferedRequest;
            bufferedRequest = ByteBuffer.allocate(newBufferSize);
            // Copies through the backing array, which exists because the buffer was created by
            // ByteBuffer.allocate.
            bufferedRequest.put(oldBuffer.array(), 0, usedSize);
            bufferedRequest.put(incoming);
        }
        else
        {
            bufferedRequest.put(incoming);
        }

        return bufferedRequest;
    }

    @OnError
    public void onErrorEvent( Throwable error )
    {
        // I/O errors are only logged at debug level and do not disconnect the SFS session; the
        // socket is closed below if it is still open.
        if ( error instanceof IOException )
        {
            if ( log.isDebugEnabled() )
                log.debug( "Websocket I/O error: {}, Session: {}", error.toString(), sfsSession );
        }
        else
        {
            if ( error instanceof WSRequestRefusedException )
            {
                log.warn( error.getMessage() );
            }
            else
            {
                log.warn( "Unexpected websocket error: {}, Session: {}", error.toString(), sfsSession );
            }

            // Disconnect the player
            if ( sfsSession != null )
            {
                try
                {
                    // Every other error, including WSRequestRefusedException for oversized or
                    // pre-handshake data, disconnects the SFS session through the API.
                    sfsApi.disconnect( sfsSession );
                }
                catch ( Exception ex )
                {
                    log.warn( "Error disconnecting websocket Session: {}, Session: {}", ex.toString(), sfsSession );
                }
            }
        }

        // wsSession is still null when onOpenEvent refused the connection before storing it, hence
        // the null check.
        if ( wsSession != null && wsSession.isOpen() )
            closeWSSession( wsSession );
    }

    /**
     * Decodes the SFS packet contained in the incoming ByteBuffer and forwards it to the protocol codec.
     * */
    private void processRequest( ByteBuffer buffer, Session session )
    {
        // Wire layout: one header byte, then a 2-byte size (or a 4-byte size when the header marks
        // the packet as big), then that many payload bytes.
        byte headerByte = buffer.get();
        PacketHeader header = ProtocolUtils.decodeFirstHeaderByte( headerByte );

        int size = getPacketSize( buffer, header.isBigSized() );

        // protection for malicious requests as well
        int originalSize = size;
        // Checked on the declared size before binData is allocated, so a large declared size
        // cannot force a large allocation. This runs outside the try below, so the refusal leaves
        // onDataEvent instead of being logged here.
        this.checkPacketSize( size );

        byte[] binData = new byte[size];
        // ByteBuffer.get throws BufferUnderflowException when fewer bytes remain than requested;
        // this call is also outside the try.
        buffer.get( binData );

        try
        {
            // Uncompress if needed
            if ( header.isCompressed() )
            {
                binData = comp.uncompress( binData );
                // From here on, stats and the packet use the uncompressed length, and originalSize
                // keeps the wire length for the debug line.
                size = binData.length;
            }

            statsCounters.incReadWsBytes( size );
            statsCounters.incReadWsPackets();
            sfsSession.addReadTcpBytes( size );

            // Create the packet and send it to the protocol processor
            IPacket packet = new Packet();
            packet.setData( binData );
            packet.setSender( sfsSession );
            packet.setOriginalSize( size );
            packet.setTransportType( TransportType.TCP );
            // The packet is marked encrypted when the websocket itself is secure (wss).
            packet.setEncrypted( session.isSecure() );
            packet.setRaw( header.isRaw() );

            if ( log.isDebugEnabled() )
            {
                if ( header.isCompressed() )
                    log.debug( String.format(" (cmp: %sb / %sb)", originalSize, size ) );

                // Hex dump for small packets
                if (binData.length < 2048)
                    log.debug(ByteUtils.hexDump(binData));
            }

            // Exceptions from decompression or from the codec are caught below, counted as a
            // dropped incoming packet and logged, so they do not reach onErrorEvent.
            codec.onPacketRead( packet );
        }
        catch ( Exception ex )
        {
            this.statsCounters.incDroppedInWsPackets();
            ExceptionMessageComposer emc = new ExceptionMessageComposer( ex );
            emc.setDescription( "Error during websocket data read" );
            log.warn( emc.toString() );
        }
    }

    private int getPacketSize( ByteBuffer bb, boolean isBigSize )
    {
        if ( isBigSize )
        {
            // Reads four bytes; ByteBuffer is big-endian by default.
            return bb.getInt();
        }
        else
        {
            // Example: bytes 0x01 0x2C give 1*256 + 44 = 300. The 0xFF mask keeps bytes above 127
            // from turning negative.
            int msb = bb.get() & 0xFF;
            int lsb = bb.get() & 0xFF;

            return ( msb * 256 ) + lsb;
        }
    }

    public SocketAddress getLocalAddress()
    {
        return localAddr;
    }

    public SocketAddress getRemoteAddress()
    {
        return remoteAddr;
    }

    /** Returns the SFS session bound to this channel, or null if none (e.g. on a channel replaced by takeOver) */
    public ISession getSFSSession()
    {
        return sfsSession;
    }

    @Override
    public Object getWSSession()
    {
        return wsSession;
    }

    @Override
    public void writeFirst( byte[] message )
    {
        // The outbox is read once before locking. After takeOver this is the same object the
        // successor uses, so one lock guards the state of both channels.
        Outbox box = outbox;

        box.lock.lock();

        try
        {
            // old channel has been swapped out by takeOver → forward to the new channel
            if ( successor != null )
            {
                successor.writeFirst( message );
                return;
            }

            // Unlike write(), this only puts the message at the head of the queue
            box.queue.addFirst( message );
        }
        finally
        {
            box.lock.unlock();
        }
    }

    @Override
    public void write( byte[] message )
    {
        Outbox box = outbox;

        box.lock.lock();

        try
        {
            // channel was swapped during takeOver — forward to the new one
            if ( successor != null )
            {
                successor.write( message );
                return;
            }

            // The session is frozen while reconnecting: we just queue
            if ( sfsSession.isFrozen() )
            {
                enqueuePacket( box, message );
                return;
            }

            // When the socket is closed and the session is not frozen, the packet is dropped and
            // counted, not queued.
            if ( wsSession.isOpen() )
            {
                if ( box.isWriting )
                {
                    enqueuePacket( box, message );
                }
                else
                {
                    // Set before _write, so writes arriving before the completion are queued. The
                    // completion needs this same lock, so it waits until this method releases it.
                    box.isWriting = true;
                    _write( message );
                }
            }
            else
            {
                this.statsCounters.incDroppedOutWsPackets();
            }
        }
        finally
        {
            box.lock.unlock();
        }
    }

    @Override
    public void write( String message )
    {
        // Only binary frames are sent through this channel.
        throw new UnsupportedOperationException();
    }

    /**
     * Takes over the identity of the previous channel of a reconnecting client.
     * <p> The new channel:
     * <ul>
     *   <li>adopts the previous channel's {@link #outbox} (outgoing queue + isWriting flag) by reference,
     *   so any queued packets move with it;</li>
     *   <li>binds the given {@link ISession}, swapping the {@code wsRemoteIP} system property with its own
     *   temporary session and copying its {@code HttpHeaders} property;</li>
     *   <li>sets itself as {@link #successor} of the previous channel, so that {@link #write(byte[])} and
     *   {@link #writeFirst(byte[])} on the previous channel forward to the new one.</li>
     * </ul>
     * Afterwards the previous channel's {@code sfsSession} is null and its websocket session is closed.
     * <p>
     * Guarded by {@link Outbox#lock} so a concurrent {@link #write(byte[])} on either
     * channel observes a consistent {@code (isWriting, successor)} state.
     */
    @Override
    public void takeOver( IWebSocketChannel prevChannel, ISession session )
    {
        // The cast requires the previous channel to be this same class.
        SFSWebsocketChannel prev = (SFSWebsocketChannel) prevChannel;
        Outbox box = prev.outbox;

        // Swap the wsRemoteIP property between the reconnected session and this channel's temporary session
        ISession tempSession = sfsSession;
        // The property swap happens before the lock is taken and touches only the two sessions,
        // not the outbox.
        String prevIP = (String) session.getSystemProperty( "wsRemoteIP" );
        session.setSystemProperty( "wsRemoteIP", tempSession.getSystemProperty( "wsRemoteIP" ) );
        tempSession.setSystemProperty( "wsRemoteIP", prevIP );

        //Copy headers
        Object headers = tempSession.getSystemProperty("HttpHeaders");
        if ( headers != null )
            session.setSystemProperty( "HttpHeaders", headers );
        else
            session.removeSystemProperty( "HttpHeaders" );

        // Adopt the previous channel's outbox and session
        box.lock.lock();

        try
        {
            // Reset so that finalizeReconnection can restart the write pump
            box.isWriting = false;

            // Swap the new channel/session references in. Once released, the new channel
            // writes can enter – and they will serialize with the queue drain via the same lock
            this.outbox = box;
            this.sfsSession = session;

            // Swap out the old channel
            prev.successor = this;
            // With this null, the previous channel's onCloseEvent returns early, so closing its
            // socket below does not disconnect the adopted session.
            prev.sfsSession = null;           // prev is now a terminal handoff anchor
        }
        finally
        {
            box.lock.unlock();
        }

        // The old socket is closed after the lock is released.
        if ( prev.wsSession != null && prev.wsSession.isOpen() )
            closeWSSession( prev.wsSession );
    }

    @Override
    public void finalizeReconnection()
    {
        Outbox box = outbox;
        ISession session = sfsSession;

        box.lock.lock();

        try
        {
            // The session is unfrozen only while the new socket is open; if it is already closed,
            // the session stays frozen and the queued packets remain in the box.
            synchronized (session)
            {
                // Abort if the new connection was already closed
                if ( !wsSession.isOpen() )
                    return;

                session.unfreeze();
            }

            // Only the head of the queue is sent here; onWriteResult then sends the rest one by
            // one.
            if ( !box.isWriting && !box.queue.isEmpty() )
            {
                // flush anything queued before the reconnect finished
                box.isWriting = true;
                _write( box.queue.removeFirst() );
            }
        }
        finally
        {
            box.lock.unlock();
        }
    }

    @Override
    public void close()
    {
        closeWSSession( wsSession );
    }

    // Closes the websocket session directly, propagating I/O errors
    @Override
    public void kill() throws IOException 
    {
        // Unlike close(), which only logs an I/O error, this passes it to the caller.
        wsSession.close();
    }

    // ----- Async write internals -------------------------------------------

    // Starts an async send; the completion callback keeps pumping the queue
    private void _write( byte[] message )
    {
        try
        {
            int size = message.length;
            // Captured now, so the completion credits bytes to the session that was bound when the
            // send started, even if takeOver reassigns sfsSession before it completes.
            ISession session = sfsSession;

            // The callback runs when the container finishes the send and takes the outbox lock
            // again before touching the queue.
            wsSession.getAsyncRemote().sendBinary(
                    ByteBuffer.wrap( message ),
                    result -> onWriteResult( result, session, size ));
        }
        catch ( Exception ex )
        {
            // If the endpoint is still open the failure is treated as a broken endpoint,
            // otherwise just clear isWriting so that later writes are not queued forever.
            if ( wsSession.isOpen() )
                onBrokenEndpoint( wsSession, ex );
            else
                outbox.isWriting = false;
        }
    }

    /**
     * Completion handler for each async send: it records stats, then either closes a failed
     * endpoint or starts the next queued send.
     */
    private void onWriteResult( SendResult result, ISession session, int size )
    {
        // Stats are session-scoped and unaffected by channel swap, so record them up front
        // regardless of whether we're still the active channel.
        if ( result.isOK() )
        {
            statsCounters.incWrittenWsBytes( size );
            statsCounters.incWrittenWsPackets();
            session.addWrittenTcpBytes( size );
        }
        else
        {
            statsCounters.incDroppedOutWsPackets();
        }

        // Read after the stats. For a replaced channel this is the shared box, but the successor
        // check below returns before using it.
        Outbox box = outbox;

        box.lock.lock();

        try
        {
            // This channel was replaced by takeOver: leave the shared outbox to the successor
            if ( successor != null )
                return;

            // A failed send closes the socket once through onBrokenEndpoint; queued packets stay
            // in the box.
            if ( !result.isOK() )
            {
                // Container-level write failure
                onBrokenEndpoint( wsSession, result.getException() );
                return;
            }

            // Channel still active; keep pumping if there's more and the endpoint is alive
            if ( !box.queue.isEmpty() && wsSession.isOpen() )
                _write( box.queue.removeFirst() );
            else
                box.isWriting = false;
        }
        finally
        {
            box.lock.unlock();
        }
    }

    private void enqueuePacket( Outbox box, byte[] packet )
    {
        // Drop the packet when the queue is full
        if ( box.queue.size() <= this.maxOutgoingQueueSize )
            box.queue.addLast( packet );
        else
            this.statsCounters.incDroppedOutWsPackets();
    }

    private void closeWSSession( Session session )
    {
        try
        {
            session.close();
        }
        catch ( IOException ex )
        {
            log.warn( "Error closing websocket session", ex );
        }
    }

    private void checkPacketSize( int size )
    {
        if ( size > this.maxIncomingReqSize )
        {
            // The message names the user bound to the session when there is one, otherwise the
            // session. Sizes over 1024 show as whole kilobytes, for example 3000 bytes gives
            // "2KB".
            User user = sfs.getUserManager().getUserBySession( sfsSession );
            String message = String.format( "Refused WebSocket request. Too large: %s, From: %s ",
                    size > 1024 ? (size / 1024) + "KB" : size,
                    user != null ? user : sfsSession );
            // Counted before the throw, since the caller does not count refusals again.
            this.statsCounters.incDroppedInWsPackets();
            throw new WSRequestRefusedException( message );
        }
    }

    /**
     * Thrown (and caught by the websocket container, logged, and turns in an error/close event)
     * when bad data is received from a websocket connection
     * */
    private static final class WSRequestRefusedException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        /**
         * Passing false, false turns off suppression and the stack trace for this exception.
         */
        WSRequestRefusedException( String message )
        {
            // disable suppression and stack trace collection, for performance
            super( message, null, false, false );
        }
    }

    private void checkUpgradeRequest( EndpointConfig cfg )
    {
        // Reads the record that WSHandshakeConfigurator stored under UPGRADE_PARAMS_KEY. When it
        // is absent, the origin and custom headers stay null, so the origin check receives a null
        // host.
        WSHandshakeConfigurator.UpgradeParams params = (WSHandshakeConfigurator.UpgradeParams)
                cfg.getUserProperties().get(WSHandshakeConfigurator.UPGRADE_PARAMS_KEY);
        if ( params != null )
        {
            originHeaderParam = params.origin();
            customHeaders = params.customHeaders();

            // If CF/X-Forwarded-For detected, replace remote address
            if ( params.forwardedIp() != null )
            {
                // A forwarded port is used only when the proxy sent a valid one (anything else
                // arrives as -1); otherwise the TCP peer's port is kept with the forwarded IP.
                remoteAddr = new InetSocketAddress( params.forwardedIp(),
                        params.forwardedPort() != -1 ? params.forwardedPort() : IPUtil.getPort( remoteAddr ) );
            }
        }
        else
        {
            log.warn( "Upgrade request data not found for: " + remoteAddr );
        }
    }

    /**
     * Closes the websocket after a failed write. Runs at most once per channel.
     * */
    private void onBrokenEndpoint( Session ws, Throwable cause )
    {
        // One-shot, even though this can be called from several completion
        // handlers. A second close is harmless but wasteful.
        if ( !endpointBroken.compareAndSet( false, true ) )
            return;

        // "Connection reset by peer" and broken-pipe are routine client-side disconnects
        // — they fire whenever a browser / SDK closes the socket abruptly (tab close, network drop,
        // reload), so any non-trivially-loaded server will see them in volume.
        // Route those to DEBUG to keep WARN meaningful as a real-problem signal.
        if ( cause instanceof IOException )
        {
            if ( log.isDebugEnabled() )
                log.debug( "Websocket write failed, closing: {}, Session: {}", cause, sfsSession );
        }
        else
        {
            // Failures that are not I/O errors are logged at info level, above the debug level
            // used for routine disconnects.
            log.info( "Websocket write failed, closing: {}, Session: {}", cause, sfsSession );
        }

        closeWSSession( ws );
    }
}
