package com.melnevo.ide.commons.client.exceptions;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import org.checkerframework.checker.nullness.qual.Nullable;

/** The server could not be reached (refused, timed out or interrupted). */
public class ServerUnreachableException extends NetworkExceptionBase {

	public ServerUnreachableException(String message, @Nullable Throwable cause) {
		super(message, EMelnevoServerState.UNREACHABLE, cause);
	}
}
