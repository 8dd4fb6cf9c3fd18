/*
 * Wraps the servlet AsyncContext of a parked long-poll request and answers it exactly once: the
 * synchronized answered flag turns repeat calls into no-ops, and the finally block completes the
 * context even when flushing throws.
 */
package sfs3.ws.tomcat.bluebox.data;

import com.smartfoxserver.bitswarm.sessions.ISession;

import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

import javax.servlet.AsyncContext;

import sfs3.ws.tomcat.bluebox.BBUtil;

public class SuspendedPoll
{
    private final AsyncContext asyncCtx;
    private boolean answered = false;

    public SuspendedPoll(AsyncContext asyncCtx)
    {
        this.asyncCtx = asyncCtx;
    }
    
	public synchronized void answer(BBUtil bbUtil, ISession session, Supplier<List<byte[]>> messages) throws IOException
	{
	    if (answered)
	        return;
	    
	    answered = true;
	    
        try
        {
            // Calling the supplier here builds the message list only when a response is actually
            // sent.
            bbUtil.flushMessageQueue(session, messages.get(), asyncCtx.getResponse());
        }
        finally
        { 
            asyncCtx.complete();
        }
	}
}
