/*
 * Stand-in for the game-server host (not available here): collects the messages of repeated
 * exceptions and logs them as one warning on flush, or by itself once the given number is pending.
 */
package com.smartfoxserver.bitswarm.util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ConcurrentExceptionLogThrottle<T extends Exception>
{
	private final Logger log;
	private final String title;
	private final long maxPending;
	private final List<String> pending = new ArrayList<>();

	public ConcurrentExceptionLogThrottle(Logger log, String title, long maxPending)
	{
		this.log = log;
		this.title = title;
		this.maxPending = maxPending;
	}

	public void log(T ex)
	{
		boolean full;

		synchronized (pending)
		{
			pending.add(ex.getMessage());
			full = pending.size() >= maxPending;
		}

		if (full)
			flush();
	}

	public boolean hasPending()
	{
		synchronized (pending)
		{
			return !pending.isEmpty();
		}
	}

	public void flush()
	{
		List<String> messages;

		synchronized (pending)
		{
			if (pending.isEmpty())
				return;

			messages = new ArrayList<>(pending);
			pending.clear();
		}

		log.warn(String.format("%s (%s): %s", title, messages.size(), messages));
	}
}
