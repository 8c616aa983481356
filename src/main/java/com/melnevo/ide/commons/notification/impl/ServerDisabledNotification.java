/*
 * Immutable notification holding the URI of a disabled Melnevo server. accept dispatches it to the
 * visitor's server-disabled method, and equals and hashCode depend on the URI only, so two
 * notifications for the same server count as duplicates.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

/**
 * Indicates that a Melnevo server was disabled.
 */
public final class ServerDisabledNotification implements INotification<ServerDisabledNotification> {

	private final URI server;

	public ServerDisabledNotification(URI server) {
		this.server = Objects.requireNonNull(server);
	}

	public URI getServer() {
		return server;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		visitor.reportServerDisabled(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		// Also covers null, since instanceof is false for null; the class is final, so no subclass
		// can break symmetry.
		if (!(obj instanceof ServerDisabledNotification)) {
			return false;
		}
		ServerDisabledNotification other = (ServerDisabledNotification) obj;
		return Objects.equals(server, other.server);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(server);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
