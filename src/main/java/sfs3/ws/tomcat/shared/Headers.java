/*
 * Works out a request's client IP address. It uses a proxy-supplied header when one is enabled and
 * falls back to the socket's remote address otherwise. detectForwardedAddress reads header values
 * through a function, and detectHTTPClientAddress adapts the servlet request's headers to that
 * function.
 */
package sfs3.ws.tomcat.shared;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class Headers 
{
	public static String XFF = "X-Forwarded-For";
	public static String CFIP = "CF-Connecting-IP";

	/**
	 * @param req request to get Ip Address from
	 * @param useXFF whether the X-Forwarded-For header is honored
	 * @param useCFIP whether the CF-Connecting-IP header is honored (takes precedence over X-Forwarded-For)
	 * @return String ip address of client
	 */
	public static String detectHTTPClientAddress(ServletRequest req, boolean useXFF, boolean useCFIP)
	{
		HttpServletRequest httpReq = (HttpServletRequest) req;
		// Each lookup lists every value of the named header, so repeated headers arrive as
		// separate list entries.
		String forwardedIP = detectForwardedAddress(name -> Collections.list(httpReq.getHeaders(name)),
				useXFF, useCFIP);
		return forwardedIP != null ? forwardedIP : req.getRemoteAddr();
	}

	public static String detectForwardedAddress(Function<String, List<String>> headerReader,
			boolean useXFF, boolean useCFIP) {
		// When CF is honored, X-Forwarded-For is never consulted, even if CF-Connecting-IP is
		// absent or blank. Only the first CF value is used, after trimming.
		if(useCFIP)
		{
			List<String> values = headerReader.apply(CFIP);
			if(values != null && !values.isEmpty() && values.get(0) != null)
			{
				String cfIp = values.get(0).trim();
				if(!cfIp.isEmpty())
				{
					return cfIp;
				}
			}
		}
		else if(useXFF)
		{
			return getRightmostForwardedFor(headerReader.apply(XFF));
		}
		return null;
	}

	static String getRightmostForwardedFor(List<String> lines) {
		if(lines != null && !lines.isEmpty())
		{
			String lastLine = lines.get(lines.size() - 1);
			if(lastLine == null)
			{
				return null;
			}
			String[] items = lastLine.split(",", -1);
			String rightmost = items[items.length - 1].trim();
			return rightmost.isEmpty() ? null : rightmost;
		}
		return null;
	}
}
