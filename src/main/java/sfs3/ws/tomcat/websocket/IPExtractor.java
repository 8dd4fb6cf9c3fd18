/*
 * Finds the TCP peer and local address of a Tomcat 9 websocket session. Tomcat 9 keeps them only
 * on the socket wrapper behind the session's remote endpoint, which neither class exposes, so the
 * two private fields on the way are read by reflection.
 */
package sfs3.ws.tomcat.websocket;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import javax.websocket.Session;

import org.apache.tomcat.util.net.SocketWrapperBase;
import org.apache.tomcat.websocket.WsSession;
import org.apache.tomcat.websocket.server.WsRemoteEndpointImplServer;

public class IPExtractor
{
    public static SocketAddress getRemoteAddress( Session session )
    {
        SocketWrapperBase<?> socket = getSocketWrapper( session );
        return new InetSocketAddress( socket.getRemoteAddr(), socket.getRemotePort() );
    }

    public static SocketAddress getLocalAddress( Session session )
    {
        SocketWrapperBase<?> socket = getSocketWrapper( session );
        return new InetSocketAddress( socket.getLocalAddr(), socket.getLocalPort() );
    }

    private static SocketWrapperBase<?> getSocketWrapper( Session session )
    {
        try
        {
            Object endpoint = readField( WsSession.class, "wsRemoteEndpoint", session );
            return (SocketWrapperBase<?>) readField( WsRemoteEndpointImplServer.class, "socketWrapper", endpoint );
        }
        catch ( ReflectiveOperationException ex )
        {
            throw new IllegalStateException( "Cannot read the socket of websocket session: " + session.getId(), ex );
        }
    }

    private static Object readField( Class<?> type, String name, Object target ) throws ReflectiveOperationException
    {
        Field field = type.getDeclaredField( name );
        field.setAccessible( true );
        return field.get( target );
    }
}
