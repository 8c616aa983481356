/*
 * Immutable notification for a Melnevo server URL that could not be found. The constructor rejects
 * a null URI, accept hands the object to the visitor's URL-not-found method, and equality compares
 * the URI alone.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

/**
 * Indicates that the given Melnevo server URL could not be found.
 */
public final class ServerUrlNotFoundNotification implements INotification<ServerUrlNotFoundNotification> {

	private final URI serverUrl;

	public ServerUrlNotFoundNotification(URI serverUrl) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
	}

	public URI getServerUrl() {
		return serverUrl;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		visitor.reportServerUrlNotFound(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ServerUrlNotFoundNotification)) {
			return false;
		}
		ServerUrlNotFoundNotification other = (ServerUrlNotFoundNotification) obj;
		// URI.equals decides this, so URIs it treats as different, such as one with and one
		// without a trailing slash, count as different servers.
		return Objects.equals(serverUrl, other.serverUrl);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(serverUrl);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
