/*
 * Tracks whether a websocket session's transport is secure (wss). The flag starts false, and init
 * sets it from the container session's isSecure, reached through the channel stored in the
 * session's wsChannel system property.
 */
package sfs3.ws.tomcat.websocket;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.ISessionEncryptionState;
import com.smartfoxserver.bitswarm.sessions.SessionType;
import com.smartfoxserver.bitswarm.websocket.IWebSocketChannel;

import javax.websocket.Session;

public class WSEncryptionState implements ISessionEncryptionState
{
    private boolean active;

    public WSEncryptionState()
    {
        // init is delayed to when the session instance is available
        active = false;
    }

    @Override
    public boolean isActive()
    {
        return active;
    }

    @Override
    public void init( ISession sfsSession )
    {
        // Rejects any session that is not a websocket session before the casts below.
        if ( sfsSession.getType() != SessionType.WEBSOCKET )
            throw new IllegalArgumentException( "Cannot assign a non websocket session: " + sfsSession.getType() );

        // Check if wss
        IWebSocketChannel channel = (IWebSocketChannel)sfsSession.getSystemProperty( "wsChannel" );
        Session wsSession = (Session)channel.getWSSession();
        active = wsSession.isSecure();
    }
}
