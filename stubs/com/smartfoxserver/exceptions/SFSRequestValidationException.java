/*
 * Stand-in for the game-server host (not available here): a request that failed validation.
 */
package com.smartfoxserver.exceptions;

public class SFSRequestValidationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SFSRequestValidationException(String message)
	{
		super(message);
	}
}
