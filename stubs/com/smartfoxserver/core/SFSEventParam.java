/*
 * Stand-in for the game-server host (not available here): the server event parameters the web
 * layer sets.
 */
package com.smartfoxserver.core;

public enum SFSEventParam implements ISFSEventParam
{
	ZONE, USER, UPLOAD_FILE_LIST, UPLOAD_HTTP_PARAMS
}
