/*
 * Decides whether the Origin host of a websocket upgrade may connect. With no allowed origins
 * configured every origin is accepted; otherwise the host must equal one of them, or end with the
 * domain of an entry written as "*.domain".
 */
package sfs3.ws.tomcat.websocket;

import java.util.List;

public class DomainOriginChecker
{
    private final List<String> allowedOrigins;

    public DomainOriginChecker( List<String> allowedOrigins )
    {
        this.allowedOrigins = allowedOrigins;
    }

    public boolean checkOrigin( String host )
    {
        if ( allowedOrigins == null || allowedOrigins.isEmpty() )
            return true;

        if ( host == null )
            return false;

        for ( String allowed : allowedOrigins )
        {
            if ( allowed.equalsIgnoreCase( host ) )
                return true;

            if ( allowed.startsWith( "*." ) && host.toLowerCase().endsWith( allowed.substring( 1 ).toLowerCase() ) )
                return true;
        }

        return false;
    }
}
