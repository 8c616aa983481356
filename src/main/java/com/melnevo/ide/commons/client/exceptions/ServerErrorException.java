package com.melnevo.ide.commons.client.exceptions;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

/** The server is reachable but answered a call with an error or an unreadable body. */
public class ServerErrorException extends NetworkExceptionBase {

	public ServerErrorException(String message) {
		super(message, EMelnevoServerState.REACHABLE);
	}
}
