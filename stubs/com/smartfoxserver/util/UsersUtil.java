/*
 * Stand-in for the game-server host (not available here): the server's own admin user, named as
 * the author of kicks.
 */
package com.smartfoxserver.util;

import com.smartfoxserver.entities.User;

public class UsersUtil
{
	private static final User serverAdmin = new User("Server", null, null, true);

	public static User getServerAdmin()
	{
		return serverAdmin;
	}
}
