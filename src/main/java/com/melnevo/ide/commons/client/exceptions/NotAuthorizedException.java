package com.melnevo.ide.commons.client.exceptions;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

/** The server refused the user name and access key. */
public class NotAuthorizedException extends NetworkExceptionBase {

	public NotAuthorizedException(String message) {
		super(message, EMelnevoServerState.NOT_AUTHORIZED);
	}
}
