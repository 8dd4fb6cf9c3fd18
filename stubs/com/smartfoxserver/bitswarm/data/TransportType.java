/*
 * Stand-in for the game-server host (not available here): the transport a packet travelled on.
 */
package com.smartfoxserver.bitswarm.data;

public enum TransportType
{
	TCP
}
