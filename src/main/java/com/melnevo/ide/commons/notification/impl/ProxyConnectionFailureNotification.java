/*
 * Reports that the proxy for a server could not be used, holding the server URL and an error
 * message and dispatching to reportProxyConnectionFailure. Only the message has a getter; the URL
 * takes part only in equality and hashing.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

/**
 * Indicates that the proxy for a Melnevo server could not be used.
 */
public final class ProxyConnectionFailureNotification implements INotification<ProxyConnectionFailureNotification> {

	private final URI serverUrl;

	private final String message;

	public ProxyConnectionFailureNotification(URI serverUrl, String message) {
		// Both the URL and the message are required, so a null for either throws
		// NullPointerException.
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.message = Objects.requireNonNull(message);
	}

	public String getMessage() {
		return message;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		visitor.reportProxyConnectionFailure(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ProxyConnectionFailureNotification)) {
			return false;
		}
		ProxyConnectionFailureNotification other = (ProxyConnectionFailureNotification) obj;
		// Equal only when server URL and message both match, so the same message from two servers
		// yields two notifications.
		if (Objects.equals(serverUrl, other.serverUrl) && Objects.equals(message, other.message)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares.
		return Objects.hash(serverUrl, message);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
