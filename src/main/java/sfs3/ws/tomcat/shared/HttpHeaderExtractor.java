/*
 * Picks the configured custom headers out of an HTTP request, so they can be kept on the session.
 */
package sfs3.ws.tomcat.shared;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class HttpHeaderExtractor
{
	/**
	 * @return the first value of each named header that the request carries; headers it lacks are
	 * left out
	 */
	public static Map<String, String> getHeaders(HttpServletRequest req, List<String> headerNames)
	{
		Map<String, String> headers = new HashMap<>();

		for (String name : headerNames)
		{
			String value = req.getHeader(name);
			if (value != null)
				headers.put(name, value);
		}

		return headers;
	}
}
