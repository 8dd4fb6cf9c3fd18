/*
 * Stand-in for the game-server host (not available here): raised by the connection filter for an
 * address that may not connect.
 */
package com.smartfoxserver.bitswarm.exceptions;

public class RefusedAddressException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RefusedAddressException(String message)
	{
		super(message);
	}
}
