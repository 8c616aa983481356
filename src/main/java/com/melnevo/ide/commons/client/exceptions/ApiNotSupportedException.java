/*
 * Signals that the server's version is below the lowest one a client exists for. Its server state
 * is set to API_NOT_SUPPORTED, and it carries that lowest version, 6.7.0 when thrown by the
 * factory, so callers can name it to the user.
 */
package com.melnevo.ide.commons.client.exceptions;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.util.Objects;

/** The server's version is older than any client supports. */
public class ApiNotSupportedException extends NetworkExceptionBase {

	private final MelnevoVersion lowestSupportedVersion;

	public ApiNotSupportedException(String message, MelnevoVersion lowestSupportedVersion) {
		super(message, EMelnevoServerState.API_NOT_SUPPORTED);
		this.lowestSupportedVersion = Objects.requireNonNull(lowestSupportedVersion);
	}

	public MelnevoVersion getLowestSupportedVersion() {
		return lowestSupportedVersion;
	}
}
