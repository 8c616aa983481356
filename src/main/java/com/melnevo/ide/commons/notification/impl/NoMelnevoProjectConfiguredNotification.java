/*
 * Reports a resource for which no Melnevo project is configured and dispatches to
 * reportNoMelnevoProjectConfigured. It wraps one non-null resource reference, which alone decides
 * equality and hash code.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/**
 * Indicates that no Melnevo project is configured for a resource.
 */
public final class NoMelnevoProjectConfiguredNotification
		implements INotification<NoMelnevoProjectConfiguredNotification> {

	private final ResourceReference resource;

	public NoMelnevoProjectConfiguredNotification(ResourceReference resource) {
		// requireNonNull makes construction fail with NullPointerException on a null resource.
		this.resource = Objects.requireNonNull(resource);
	}

	public ResourceReference getResource() {
		return resource;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		// The visitor receives visibility before severity, swapping the order in which accept was
		// given them.
		visitor.reportNoMelnevoProjectConfigured(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NoMelnevoProjectConfiguredNotification)) {
			return false;
		}
		NoMelnevoProjectConfiguredNotification other = (NoMelnevoProjectConfiguredNotification) obj;
		// Equal resource references make equal notifications, whatever visibility or severity they
		// are later reported with.
		return Objects.equals(resource, other.resource);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(resource);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
