package com.melnevo.ide.commons.client.exceptions;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/** The server could not be talked to as needed; carries the server state this shows. */
public abstract class NetworkExceptionBase extends ApiExceptionBase {

	private final EMelnevoServerState serverState;

	protected NetworkExceptionBase(String message, EMelnevoServerState serverState) {
		this(message, serverState, null);
	}

	protected NetworkExceptionBase(String message, EMelnevoServerState serverState, @Nullable Throwable cause) {
		super(message, cause);
		this.serverState = Objects.requireNonNull(serverState);
	}

	public EMelnevoServerState getServerState() {
		return serverState;
	}
}
