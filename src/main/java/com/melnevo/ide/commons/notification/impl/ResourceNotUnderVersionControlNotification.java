/*
 * Immutable notification naming a local resource that lies outside version control. Besides
 * visitor dispatch and equality on the resource alone, it overrides implies so that one
 * notification can cover another about a related resource.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/**
 * Indicates that a resource's referenced local path is not part of the version control system used within Melnevo.
 */
public final class ResourceNotUnderVersionControlNotification
		implements INotification<ResourceNotUnderVersionControlNotification> {

	private final ResourceReference resource;

	public ResourceNotUnderVersionControlNotification(ResourceReference resource) {
		this.resource = Objects.requireNonNull(resource);
	}

	public ResourceReference getResource() {
		return resource;
	}

	@Override
	public boolean implies(ResourceNotUnderVersionControlNotification other) {
		// True when this notification's resource is at or below the other's, as
		// ResourceReference.isAtOrBelow decides; the relation is directional, so a.implies(b) need
		// not give the same answer as b.implies(a).
		return resource.isAtOrBelow(other.resource);
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		// Arguments reach the visitor as visibility, then severity.
		visitor.reportResourceNotUnderVersionControl(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ResourceNotUnderVersionControlNotification)) {
			return false;
		}
		ResourceNotUnderVersionControlNotification other = (ResourceNotUnderVersionControlNotification) obj;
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
