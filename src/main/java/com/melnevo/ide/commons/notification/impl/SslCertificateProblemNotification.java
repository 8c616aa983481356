/*
 * Reports that the SSL certificate of a server is untrusted or invalid, holding the server URL and
 * a message and dispatching to reportSslCertificateProblem. Only the message has a getter; the URL
 * counts only for equality and hashing.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

/**
 * Indicates that the SSL certificate of a Melnevo server is not trusted or invalid.
 */
public final class SslCertificateProblemNotification implements INotification<SslCertificateProblemNotification> {

	private final URI serverUrl;

	private final String message;

	public SslCertificateProblemNotification(URI serverUrl, String message) {
		// The URL and the message are required, so a null for either throws NullPointerException.
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.message = Objects.requireNonNull(message);
	}

	public String getMessage() {
		return message;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		// visibility is passed before severity, matching the visitor signature rather than the
		// order in accept.
		visitor.reportSslCertificateProblem(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SslCertificateProblemNotification)) {
			return false;
		}
		SslCertificateProblemNotification other = (SslCertificateProblemNotification) obj;
		// Equal only when both URL and message match, so one message from two servers gives two
		// notifications.
		if (Objects.equals(serverUrl, other.serverUrl) && Objects.equals(message, other.message)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverUrl, message);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
