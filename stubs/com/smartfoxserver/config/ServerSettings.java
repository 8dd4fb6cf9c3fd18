/*
 * Stand-in for the game-server host (not available here): the web server settings that the web
 * layer reads. Each field takes its value from -Dsfs3.webServer.<fieldName> when given; lists are
 * comma separated.
 */
package com.smartfoxserver.config;

import java.util.Arrays;
import java.util.List;

public class ServerSettings
{
	public WebServerSettings webServer = new WebServerSettings();

	public static class WebServerSettings
	{
		public boolean isWSActive = bool("isWSActive", true);
		public boolean isXForwardedForActive = bool("isXForwardedForActive", false);
		public boolean isCFHeaderActive = bool("isCFHeaderActive", false);
		public List<String> customHttpHeaders = list("customHttpHeaders");
		public List<String> allowedWebsocketOrigins = list("allowedWebsocketOrigins");
		public int uploadCooldownSec = Integer.getInteger("sfs3.webServer.uploadCooldownSec", 5);
		public int maxUploadsPerUser = Integer.getInteger("sfs3.webServer.maxUploadsPerUser", 10);
		public int maxRefusedUploads = Integer.getInteger("sfs3.webServer.maxRefusedUploads", 5);

		private static boolean bool(String name, boolean defaultValue)
		{
			return Boolean.parseBoolean(System.getProperty("sfs3.webServer." + name, String.valueOf(defaultValue)));
		}

		private static List<String> list(String name)
		{
			String value = System.getProperty("sfs3.webServer." + name, "").trim();
			return value.isEmpty() ? List.of() : Arrays.asList(value.split("\\s*,\\s*"));
		}
	}
}
