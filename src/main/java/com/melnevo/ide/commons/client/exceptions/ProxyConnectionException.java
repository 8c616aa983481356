package com.melnevo.ide.commons.client.exceptions;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import org.checkerframework.checker.nullness.qual.Nullable;

/** The proxy could not be reached or refused the credentials. */
public class ProxyConnectionException extends NetworkExceptionBase {

	public ProxyConnectionException(String message, @Nullable Throwable cause) {
		super(message, EMelnevoServerState.PROXY_FAILURE, cause);
	}
}
