/*
 * Holds the server URL together with the server's and the plug-in's versions, and routes itself to
 * reportHigherServerVersion. All three values are required at construction, so equals and hashCode
 * compare and hash them without null cases.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

/**
 * Indicates that the Melnevo server is newer than this plug-in, so the plug-in should be updated.
 */
public final class HigherServerVersionNotification implements INotification<HigherServerVersionNotification> {

	private final URI serverUrl;

	private final MelnevoVersion serverVersion;

	private final MelnevoVersion pluginVersion;

	/**
	 * Each argument goes through requireNonNull, so a missing value fails here with
	 * NullPointerException rather than later in the visitor.
	 */
	public HigherServerVersionNotification(URI serverUrl, MelnevoVersion serverVersion, MelnevoVersion pluginVersion) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.serverVersion = Objects.requireNonNull(serverVersion);
		this.pluginVersion = Objects.requireNonNull(pluginVersion);
	}

	public URI getServerUrl() {
		return serverUrl;
	}

	public MelnevoVersion getServerVersion() {
		return serverVersion;
	}

	public MelnevoVersion getPluginVersion() {
		return pluginVersion;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		// The visitor takes visibility before severity, which is the reverse of the parameter
		// order of accept.
		visitor.reportHigherServerVersion(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HigherServerVersionNotification)) {
			return false;
		}
		HigherServerVersionNotification other = (HigherServerVersionNotification) obj;
		// Two notifications are equal only when the URL and both versions all match, so a
		// differing plug-in version alone makes them distinct.
		if (Objects.equals(serverUrl, other.serverUrl) && Objects.equals(serverVersion, other.serverVersion) &&
				Objects.equals(pluginVersion, other.pluginVersion)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal notifications get equal hash
		// codes.
		return Objects.hash(serverUrl, serverVersion, pluginVersion);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
