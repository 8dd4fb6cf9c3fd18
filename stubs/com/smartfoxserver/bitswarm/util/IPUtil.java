/*
 * Stand-in for the game-server host (not available here): the host text and port of a socket
 * address.
 */
package com.smartfoxserver.bitswarm.util;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class IPUtil
{
	public static String getIP(SocketAddress address)
	{
		return ((InetSocketAddress) address).getHostString();
	}

	public static int getPort(SocketAddress address)
	{
		return ((InetSocketAddress) address).getPort();
	}
}
