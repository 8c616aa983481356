/*
 * Immutable notification that a Melnevo server is older than the lowest version a call needs,
 * holding the server URL, that version and the message to show. accept routes it to the visitor's
 * reportApiNotSupported, and equality over all three fields lets the default implies treat an
 * identical later report as redundant.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

/**
 * Indicates that a Melnevo server's version is too old for a service call.
 */
public final class ApiNotSupportedNotification implements INotification<ApiNotSupportedNotification> {

	private final URI serverUrl;

	private final MelnevoVersion lowestSupportedServerVersion;

	private final String message;

	public ApiNotSupportedNotification(URI serverUrl, MelnevoVersion lowestSupportedServerVersion, String message) {
		// All three values are required, so none of the stored fields is ever null.
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.lowestSupportedServerVersion = Objects.requireNonNull(lowestSupportedServerVersion);
		this.message = Objects.requireNonNull(message);
	}

	public MelnevoVersion getLowestSupportedServerVersion() {
		return lowestSupportedServerVersion;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		// The visitor takes visibility before severity, the reverse of this method's own parameter
		// order.
		visitor.reportApiNotSupported(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ApiNotSupportedNotification)) {
			return false;
		}
		ApiNotSupportedNotification other = (ApiNotSupportedNotification) obj;
		// Two reports that differ only in their message count as different notifications.
		if (Objects.equals(serverUrl, other.serverUrl) &&
				Objects.equals(lowestSupportedServerVersion, other.lowestSupportedServerVersion) &&
				Objects.equals(message, other.message)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverUrl, lowestSupportedServerVersion, message);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
