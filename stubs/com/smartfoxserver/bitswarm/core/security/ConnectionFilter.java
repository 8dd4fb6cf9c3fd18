/*
 * Stand-in for the game-server host (not available here): refuses the addresses listed in
 * -Dsfs3.filter.refusedAddresses (comma separated) and any address that already holds
 * -Dsfs3.filter.maxConnectionsPerAddress connections (default 50). An address is released when its
 * session ends.
 */
package com.smartfoxserver.bitswarm.core.security;

import com.smartfoxserver.bitswarm.exceptions.RefusedAddressException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionFilter implements IConnectionFilter
{
	private final List<String> refusedAddresses = List.of(System.getProperty("sfs3.filter.refusedAddresses", "").split("\\s*,\\s*"));
	private final int maxConnectionsPerAddress = Integer.getInteger("sfs3.filter.maxConnectionsPerAddress", 50);
	private final Map<String, Integer> connectionsByAddress = new HashMap<>();

	@Override
	public synchronized void validateAndAddAddress(String address) throws RefusedAddressException
	{
		if (refusedAddresses.contains(address))
			throw new RefusedAddressException("Address is refused: " + address);

		int count = connectionsByAddress.getOrDefault(address, 0);
		if (count >= maxConnectionsPerAddress)
			throw new RefusedAddressException("Too many connections from: " + address + " (" + count + ")");

		connectionsByAddress.put(address, count + 1);
	}

	@Override
	public synchronized void removeAddress(String address)
	{
		connectionsByAddress.computeIfPresent(address, (addr, count) -> count > 1 ? count - 1 : null);
	}
}
