/*
 * Reports a resource for which Melnevo is not enabled, dispatching to
 * reportResourceNotMelnevoEnabled. The single required resource reference decides both equality
 * and hash code.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/**
 * Indicates that Melnevo is not enabled for a resource.
 */
public final class ResourceNotMelnevoEnabledNotification
		implements INotification<ResourceNotMelnevoEnabledNotification> {

	private final ResourceReference resource;

	public ResourceNotMelnevoEnabledNotification(ResourceReference resource) {
		// A null resource throws NullPointerException, so later code can rely on the field being
		// set.
		this.resource = Objects.requireNonNull(resource);
	}

	public ResourceReference getResource() {
		return resource;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		// The visitor receives visibility first and severity second, the reverse of the order in
		// accept.
		visitor.reportResourceNotMelnevoEnabled(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ResourceNotMelnevoEnabledNotification)) {
			return false;
		}
		ResourceNotMelnevoEnabledNotification other = (ResourceNotMelnevoEnabledNotification) obj;
		// Two notifications about equal references are equal regardless of the severity they are
		// reported with.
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
