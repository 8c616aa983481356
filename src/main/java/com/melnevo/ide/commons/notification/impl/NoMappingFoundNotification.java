/*
 * Reports that a local resource has no mapping to a server resource, carrying that resource and
 * dispatching to reportNoMappingFound. The resource alone is the identity, so notifications for
 * equal references are equal and hash alike.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/**
 * Indicates that a local resource could not be mapped to a resource on a Melnevo server.
 */
public final class NoMappingFoundNotification implements INotification<NoMappingFoundNotification> {

	private final ResourceReference resource;

	public NoMappingFoundNotification(ResourceReference resource) {
		// A null resource is rejected here with NullPointerException, so equals and hashCode never
		// see null.
		this.resource = Objects.requireNonNull(resource);
	}

	public ResourceReference getResource() {
		return resource;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		visitor.reportNoMappingFound(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof yields false for null, and because the class is final no subclass can make
		// equality asymmetric.
		if (!(obj instanceof NoMappingFoundNotification)) {
			return false;
		}
		NoMappingFoundNotification other = (NoMappingFoundNotification) obj;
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
