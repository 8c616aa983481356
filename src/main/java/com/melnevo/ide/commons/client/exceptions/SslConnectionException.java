package com.melnevo.ide.commons.client.exceptions;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import org.checkerframework.checker.nullness.qual.Nullable;

/** The TLS connection to the server failed, e.g. its certificate is not trusted. */
public class SslConnectionException extends NetworkExceptionBase {

	public SslConnectionException(String message, @Nullable Throwable cause) {
		super(message, EMelnevoServerState.SSL_FAILURE, cause);
	}
}
