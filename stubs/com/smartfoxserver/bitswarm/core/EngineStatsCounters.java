/*
 * Stand-in for the game-server host (not available here): the engine's traffic counters for the
 * BlueBox and websocket transports.
 */
package com.smartfoxserver.bitswarm.core;

import java.util.concurrent.atomic.AtomicLong;

public class EngineStatsCounters
{
	private final AtomicLong readBbBytes = new AtomicLong();
	private final AtomicLong writtenBbBytes = new AtomicLong();
	private final AtomicLong writtenBbPackets = new AtomicLong();
	private final AtomicLong readWsBytes = new AtomicLong();
	private final AtomicLong readWsPackets = new AtomicLong();
	private final AtomicLong writtenWsBytes = new AtomicLong();
	private final AtomicLong writtenWsPackets = new AtomicLong();
	private final AtomicLong droppedInWsPackets = new AtomicLong();
	private final AtomicLong droppedOutWsPackets = new AtomicLong();

	public void incReadBbBytes(long n)
	{
		readBbBytes.addAndGet(n);
	}

	public void incWrittenBbBytes(long n)
	{
		writtenBbBytes.addAndGet(n);
	}

	public void incWrittenBbPackets()
	{
		writtenBbPackets.incrementAndGet();
	}

	public void incReadWsBytes(long n)
	{
		readWsBytes.addAndGet(n);
	}

	public void incReadWsPackets()
	{
		readWsPackets.incrementAndGet();
	}

	public void incWrittenWsBytes(long n)
	{
		writtenWsBytes.addAndGet(n);
	}

	public void incWrittenWsPackets()
	{
		writtenWsPackets.incrementAndGet();
	}

	public void incDroppedInWsPackets()
	{
		droppedInWsPackets.incrementAndGet();
	}

	public void incDroppedOutWsPackets()
	{
		droppedOutWsPackets.incrementAndGet();
	}

	@Override
	public String toString()
	{
		return String.format("{BB in: %sb, out: %sb/%s pk; WS in: %sb/%s pk, out: %sb/%s pk, dropped in/out: %s/%s}",
				readBbBytes, writtenBbBytes, writtenBbPackets, readWsBytes, readWsPackets,
				writtenWsBytes, writtenWsPackets, droppedInWsPackets, droppedOutWsPackets);
	}
}
