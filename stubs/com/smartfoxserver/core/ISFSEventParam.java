/*
 * Stand-in for the game-server host (not available here): the key of a server event parameter.
 */
package com.smartfoxserver.core;

public interface ISFSEventParam
{
}
