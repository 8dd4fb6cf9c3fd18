/*
 * Stand-in for the game-server host (not available here): the server events the web layer
 * dispatches.
 */
package com.smartfoxserver.core;

public enum SFSEventType
{
	FILE_UPLOAD
}
