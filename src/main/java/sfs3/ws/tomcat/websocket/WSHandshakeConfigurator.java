/*
 * Runs during each websocket upgrade. It gathers the forwarded client address and port, the Origin
 * header and the configured custom headers into an UpgradeParams record stored in the endpoint
 * config's user properties, where SFSWebsocketChannel.checkUpgradeRequest reads it when the
 * connection opens. Header lookups go through getHeaderValues, which tries the exact name first
 * and then a case-insensitive match, and getHeader keeps only the first value.
 */
package sfs3.ws.tomcat.websocket;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.config.ServerSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import sfs3.ws.tomcat.shared.Headers;

/**
 * Captures upgrade parameters at handshake time and stores them as
 * user properties so that {@link SFSWebsocketChannel#onOpenEvent} can
 * access them directly from {@link javax.websocket.EndpointConfig}.
 */
public class WSHandshakeConfigurator extends ServerEndpointConfig.Configurator
{
    static final String UPGRADE_PARAMS_KEY = "sfs3.ws.UpgradeParams";

    record UpgradeParams(String forwardedIp, int forwardedPort, String origin, Map<String, String> customHeaders) {}

    @Override
    public void modifyHandshake( ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response )
    {
        super.modifyHandshake( sec, request, response );

        ServerSettings.WebServerSettings wsSettings = SmartFoxServer.getInstance().getConfigurator().getServerSettings().webServer;
        Map<String, List<String>> headerMap = request.getHeaders();
        String origin = getHeader(headerMap, "Origin");
        // Address detection is handed to Headers with a lookup function, controlled by the
        // isXForwardedForActive and isCFHeaderActive settings; a null result means no forwarded
        // address.
        String detectedIp = Headers.detectForwardedAddress((h) -> getHeaderValues(headerMap, h),
                                                           wsSettings.isXForwardedForActive,
                                                           wsSettings.isCFHeaderActive);

        int forwardedPort = -1;
        // The port header is read only when X-Forwarded-For support is on; -1 means no usable
        // forwarded port.
        if (wsSettings.isXForwardedForActive)
            forwardedPort = parsePort(getHeader(headerMap, "X-Forwarded-Port"));

        Map<String, String> customHeaders = null;
        List<String> customHeaderNames = wsSettings.customHttpHeaders;
        // customHeaders stays null when no names are configured. Otherwise it holds only the
        // configured headers that the request actually carries, one value each, so it can be
        // empty.
        if (customHeaderNames != null && !customHeaderNames.isEmpty())
        {
            customHeaders = new HashMap<>();

            for (String name : customHeaderNames)
            {
                String value = getHeader(headerMap, name);
                if (value != null)
                    customHeaders.put(name, value);
            }
        }

        sec.getUserProperties().put(UPGRADE_PARAMS_KEY, new UpgradeParams(detectedIp, forwardedPort, origin, customHeaders));
    }

    private static String getHeader( Map<String,List<String>> headers, String key )
    {
        List<String> values = getHeaderValues(headers, key);
        return values != null && !values.isEmpty() ? values.get(0) : null;
    }

    // Exact lookup first, then a case-insensitive scan of the header names
    private static List<String> getHeaderValues( Map<String,List<String>> headers, String key )
    {
        List<String> values = headers.get(key);

        if (values == null)
        {
            for (var entry : headers.entrySet())
            {
                if (entry.getKey().equalsIgnoreCase(key))
                {
                    values = entry.getValue();
                    break;
                }
            }
        }

        return values;
    }

    private static int parsePort( String value )
    {
        if (value == null || value.isEmpty())
            return -1;

        try
        {
            int port = Integer.parseInt(value.trim());
            // Examples: "8443" gives 8443 and " 80 " gives 80 after trimming, while "0", "70000"
            // and "abc" all give -1.
            return (port > 0 && port <= 65535) ? port : -1;
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }
}
