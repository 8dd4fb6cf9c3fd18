/*
 * Stand-in for the game-server host (not available here): a log text for an exception, its
 * description and the top of its stack trace.
 */
package com.smartfoxserver.exceptions;

public class ExceptionMessageComposer
{
	private final Throwable error;
	private String description;

	public ExceptionMessageComposer(Throwable error)
	{
		this.error = error;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(description == null ? "" : description).append(": ").append(error);
		StackTraceElement[] trace = error.getStackTrace();

		for (int i = 0; i < Math.min(5, trace.length); i++)
			sb.append("\n\tat ").append(trace[i]);

		return sb.toString();
	}
}
