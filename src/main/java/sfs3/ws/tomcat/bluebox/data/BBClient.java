/*
 * Keeps per-client state for an HTTP long-polling transport: an outgoing queue of byte-array
 * messages, activity and request timestamps, and at most one parked poll request. enqueueMessage
 * appends under the queue's own lock, then takes the parked poll under the object's monitor and
 * answers it outside both locks, draining the queue at that moment. Once the queue holds
 * MAX_QUEUE_SIZE entries, further messages are dropped, lastActivityTime becomes -1 and both
 * timestamp setters stop accepting updates. Switching pending disconnection on answers any parked
 * poll with an empty list.
 */
package sfs3.ws.tomcat.bluebox.data;

import com.smartfoxserver.bitswarm.sessions.IPacketQueue;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.bitswarm.util.ByteUtils;
import com.smartfoxserver.util.CryptoUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sfs3.ws.tomcat.bluebox.BBConnectionManager;
import sfs3.ws.tomcat.bluebox.BBUtil;

/**
 * This class is used to keep client info while establishing several BlueBox specific parameters.
 * <p>
 * Since the HTTP request is stateless, the new request from the client should
 * contain the session id, so the match may be done on the server with this
 * constant id.
 * <p>
 * The BBclient.lastActivityTime is set to -1 once the maximum queue limit is reached and the messages are not being queued anymore.
 * <br>SmartFoxServer will terminate this connection since the lastActivity timeout won't be reset anymore.
 */
public class BBClient implements IBBClient
{
	/**
	 * The size check runs before adding, so the queue holds at most 250 entries; with 250 already
	 * queued, the next enqueue sets queueSizeExceeded and drops that message.
	 */
	private static final int MAX_QUEUE_SIZE = 250;
	
	private final ISession session;
	private final String sessionId;
	
	/**
	 * A value of -1 is a sentinel written on queue overflow; once negative, setLastActivityTime
	 * and setLastRequestTime ignore every update.
	 */
	private volatile long lastActivityTime;
	private volatile long lastRequestTime;
	/**
	 * Written only in the constructor.
	 */
	private long creationTime;
	
	// Outgoing message queue, also used as the lock guarding its access
	private final LinkedList<byte[]> messageOutQueue;
	private final String ipAddress;
	private final Logger log;
    /**
     * Read and swapped under this object's monitor, so only one caller can take a given poll.
     */
    private volatile SuspendedPoll suspendedReq;
    private final IBBConnectionManager connectionManager;
    private volatile boolean pendingDisconnection;
    /**
     * Set to the current time whenever setSuspendedRequest receives a non-null poll.
     */
    private volatile long lastSuspendedRequestTime = 0;
    /**
     * One-way flag written under the messageOutQueue lock; nothing in this class resets it.
     */
    private volatile boolean queueSizeExceeded = false;
    
    private final BBUtil bbUtil;
	
	
	public BBClient(ISession session, String remoteAddress, ServletContext ctx)
	{
		log = LoggerFactory.getLogger(getClass());
		
		this.session = session;
		this.connectionManager = BBConnectionManager.getInstance();
		
		this.ipAddress = remoteAddress;
		// All three timestamps start from the same clock reading.
		lastRequestTime = lastActivityTime = creationTime = System.currentTimeMillis();
		sessionId = CryptoUtils.getUniqueRandomToken();
		
		messageOutQueue = new LinkedList<>();
		
		// ServletContext.getAttribute returns null if nothing was registered under the simple
		// class name, which would leave bbUtil null.
		this.bbUtil = (BBUtil) ctx.getAttribute(BBUtil.class.getSimpleName());
	}
	
	/**
	 * Removes all elements from the messageQueue
	 */
	public void clearMessageQueue()
	{
		synchronized (messageOutQueue)
		{
			messageOutQueue.clear();
		}
	}
	
	/**
	 * Add a new message to the queue to be sent to the client.
	 * @param data the message bytes
	 */
	public void enqueueMessage(byte[] data)
	{
		privateEnqueueMessage(data);
	}
	
    /**
     * Two locks are taken in turn and never nested: the queue lock for adding, then this object's
     * monitor for taking the parked poll.
     */
    private void privateEnqueueMessage(byte[] data)
	{
		synchronized(messageOutQueue)
		{
			// Already reached the queue size limit, don't add the message
			if (queueSizeExceeded)
				return;
			
			// Queue size limit reached
			if (messageOutQueue.size() >= MAX_QUEUE_SIZE)
			{
				// Example: with 250 messages queued, the 251st call lands here, keeps the queue at
				// 250, freezes the timestamps at -1 and returns; every later call exits at the
				// flag check above.
				queueSizeExceeded = true;
				lastActivityTime = -1;
				
				log.warn("Client BBox message queue limit was reached. Disconnecting: " + this.toString());
				return;
			}
			
            messageOutQueue.addLast(data);
		}
        
        SuspendedPoll resumableReq = null;
        
        // Reading and clearing the field in one synchronized step hands the poll to exactly one
        // thread, even if isPendingDisconnection or setSuspendedRequest run at the same time.
        synchronized(this)
        {
            resumableReq = suspendedReq;
            suspendedReq = null;
        }
        
        if (resumableReq != null)
        {
            try
            {
                // The supplier drains the queue only when answer runs, so messages added by other
                // threads after the lock above was released are sent in the same response.
                resumableReq.answer(bbUtil, session, () -> this.getMessagesInQueue(true));
            }
            catch (IOException ex)
            {
                log.warn("Failed flushing message queue for " + this.toString(), ex);
            }
        }
	}
	
	public long getCreationTime()
	{
		return creationTime;
	}
	
	/**
	 * Returns the ipAddress associated to this object.
	 * @return the remote IP address of the client
	 */
	public String getIpAddress()
	{
		return ipAddress;
	}
	
	/**
	 * Returns the last timestamp in which traffic occurred on this socket.  
	 * @return time in milliseconds
	 */
	@Override
	public long getLastActivityTime()
	{
		return lastActivityTime;
	}
	
	public long getLastRequestTime()
	{
		return lastRequestTime;
	}

	/**
	 * Get the size of the outgoing message queue managed by the BB connection manager.
	 */
	@Override
	public int getMessageQueueSize()
	{
		return messageOutQueue.size();
	}
	
	/**
	 * Returns a snapshot of the messages currently in the message queue.<br>
	 * Using this method means the queue will NOT be cleaned automatically.
	 * 
	 * @return a copy of the queued messages
	 */
	public List<byte[]> getMessagesInQueue()
	{
		return getMessagesInQueue(false);
	}
	
	@Override
	public List<byte[]> getMessagesInQueue(boolean getAndRemove)
	{
		// The copy and the optional clear happen under one lock, so no enqueue can slip in between
		// them and be lost or returned twice.
		List<byte[]> copyOfQueue = null;
		
		synchronized (messageOutQueue)
		{
            copyOfQueue = new ArrayList<>(messageOutQueue);
			
			if (getAndRemove)
				messageOutQueue.clear();
		}
		
		return copyOfQueue;
	}
	
	/**
	 * Returns the ISession object associated to this Bluebox client
	 */
	@Override
	public ISession getSession()
	{
		return session;
	}

	/**
	 * Returns the session ID associated to this BlueBox client.<br><br>
	 * The BlueBox client session is identified by a random string.
	 * 
	 * @return the sessionId associated to this Bluebox client
	 */
	@Override
	public String getSessionId()
	{
		return sessionId;
	}
	
	/**
	 * The returned object is the suspended poll (SuspendedPoll)
	 */
	@Override
	public synchronized Object getSuspendedRequest()
    {
        return suspendedReq;
    }

	@Override
	public void setLastActivityTime(long lastActivityTime)
    {
        // Once the overflow sentinel is set, activity time stays at -1; the queue lock keeps the
        // overflow from writing it between this check and the update.
        synchronized (messageOutQueue)
        {
            if (this.lastActivityTime < 0)
                return;
            
            this.lastActivityTime = lastActivityTime;
        }
    }

	@Override
	public void setLastRequestTime(long lastRequestTime)
	{
	    // Checks lastActivityTime rather than lastRequestTime, so request time also freezes after
	    // queue overflow; under the queue lock, as in setLastActivityTime.
	    synchronized (messageOutQueue)
	    {
	        if (this.lastActivityTime < 0)
	            return;
	        
	        this.lastRequestTime = lastRequestTime;
	    }
	}

	public IPacketQueue getPacketQueue()
    {
        // Builds a new snapshot of the current size and the fixed cap on each call.
        return new BBPacketQueue(getMessageQueueSize(), MAX_QUEUE_SIZE);
    }

	public void setSession(ISession session)
	{
		// The session is fixed at construction and cannot be replaced.
		throw new UnsupportedOperationException();
	}

    /**
     * The set object will be of type SuspendedPoll
     * 
     * @param req the suspended poll, or null
     */
	@Override
    public synchronized void setSuspendedRequest(Object req)
    {
        // The cast throws ClassCastException for any non-null object that is not a SuspendedPoll;
        // passing null only clears the field.
        this.suspendedReq = (SuspendedPoll) req;
        
        if (req != null)
            lastSuspendedRequestTime = System.currentTimeMillis();
    }


    @Override
    public boolean isPendingDisconnection()
    {
        return pendingDisconnection;
    }

    /**
     * Overloaded setter: false only stores the flag, true also answers any parked poll.
     */
    public void isPendingDisconnection(boolean value)
    {
        pendingDisconnection = value;
        
        if (!pendingDisconnection)
            return;
        
        SuspendedPoll poll = null;
        
        synchronized (this)
        {
            poll = suspendedReq;
            suspendedReq = null;
        }
        
        if (poll != null)
        {
            try
            {
                // The empty list lets the parked HTTP request complete without delivering queued
                // messages; any failure is ignored.
                poll.answer(bbUtil, session, () -> List.of());
            }
            catch (Exception e)
            {
                // NOP
            }
        }
    }

    @Override
    public String toString()
    {
        return String.format("{BBClient - %s, %s}", session, sessionId);
    }
    
    
    private void fullDumpUserQueue(LinkedList<byte[]> queue)
    {
        log.info("Queue: " + queue.size());
        
        for (byte[] data : queue)
        {
            log.info(ByteUtils.hexDump(data));
        }
    }
}
