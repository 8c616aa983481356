/*
 * Immutable notification naming a resource whose type is unsupported. The constructor rejects
 * null, accept sends the object to the visitor's reportResourceHasUnsupportedType, and equals and
 * hashCode depend on the resource alone, so repeated reports for the same resource compare equal.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/**
 * Indicates that the referenced resource has an unsupported type.
 */
public final class UnsupportedTypeNotification implements INotification<UnsupportedTypeNotification> {

	private final ResourceReference resource;

	public UnsupportedTypeNotification(ResourceReference resource) {
		this.resource = Objects.requireNonNull(resource);
	}

	public ResourceReference getResource() {
		return resource;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		// The visitor method's name differs from the class name, and visibility precedes severity
		// in its arguments.
		visitor.reportResourceHasUnsupportedType(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnsupportedTypeNotification)) {
			return false;
		}
		UnsupportedTypeNotification other = (UnsupportedTypeNotification) obj;
		return Objects.equals(resource, other.resource);
	}

	@Override
	public int hashCode() {
		// Uses the single field that equals compares, keeping hashing consistent with equality.
		return Objects.hashCode(resource);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
