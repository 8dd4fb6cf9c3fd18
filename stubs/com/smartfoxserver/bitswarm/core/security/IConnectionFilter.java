/*
 * Stand-in for the game-server host (not available here): admits or refuses the address of a new
 * connection.
 */
package com.smartfoxserver.bitswarm.core.security;

import com.smartfoxserver.bitswarm.exceptions.RefusedAddressException;

public interface IConnectionFilter
{
	void validateAndAddAddress(String address) throws RefusedAddressException;

	void removeAddress(String address);
}
