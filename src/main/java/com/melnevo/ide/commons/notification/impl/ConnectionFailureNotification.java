/*
 * Immutable notification that a Melnevo server could not be used, holding the server URL, its
 * state and an optional detail. getMessage builds the user text according to the state, and accept
 * routes the notification to reportConnectionFailure with visibility before severity.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Indicates that a Melnevo server could not be used; the server state tells why.
 */
public final class ConnectionFailureNotification implements INotification<ConnectionFailureNotification> {

	private final URI serverUrl;

	private final EMelnevoServerState serverState;

	/** What the server answered, if it answered with an error. */
	private final @Nullable String detail;

	public ConnectionFailureNotification(URI serverUrl, EMelnevoServerState serverState) {
		// Used when there is no error detail to report.
		this(serverUrl, serverState, null);
	}

	public ConnectionFailureNotification(URI serverUrl, EMelnevoServerState serverState, @Nullable String detail) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.serverState = Objects.requireNonNull(serverState);
		this.detail = detail;
	}

	/** The message shown to the user, naming the server and its state. */
	public String getMessage() {
		// Example: REACHABLE with detail "HTTP 500" gives "... answered with an error: HTTP 500.",
		// and with no detail the sentence ends right after "error".
		switch (serverState) {
		case REACHABLE:
			return MessageFormat.format("The Melnevo server {0} answered with an error{1}.", serverUrl,
					detail == null ? "" : ": " + detail);
		case NOT_AUTHORIZED:
			// The detail is not shown for this state.
			return MessageFormat.format("The Melnevo server {0} rejected the user name or access key.", serverUrl);
		default:
			// Every other state is shown by its enum constant name.
			return MessageFormat.format("Could not connect to Melnevo server {0} (state: {1}).", serverUrl,
					serverState.name());
		}
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		visitor.reportConnectionFailure(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ConnectionFailureNotification)) {
			return false;
		}
		ConnectionFailureNotification other = (ConnectionFailureNotification) obj;
		// The detail takes part in equality, so the same server and state with different details
		// are separate notifications.
		if (Objects.equals(serverUrl, other.serverUrl) && Objects.equals(serverState, other.serverState)
				&& Objects.equals(detail, other.detail)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverUrl, serverState, detail);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
