/*
 * Reports a mapping root for which no known Melnevo server is configured, dispatching to
 * reportNoMelnevoServerConfigured. The mapping root is the only state and is required at
 * construction, so equals and hashCode reduce to that reference's own.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/**
 * Indicates that no (known) Melnevo server is configured for a mapping root.
 */
public final class NoMelnevoServerConfiguredNotification
		implements INotification<NoMelnevoServerConfiguredNotification> {

	private final ResourceReference mappingRoot;

	public NoMelnevoServerConfiguredNotification(ResourceReference mappingRoot) {
		// A null root throws NullPointerException here, keeping the field non-null for
		// getMappingRoot and for equality.
		this.mappingRoot = Objects.requireNonNull(mappingRoot);
	}

	public ResourceReference getMappingRoot() {
		return mappingRoot;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		visitor.reportNoMelnevoServerConfigured(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NoMelnevoServerConfiguredNotification)) {
			return false;
		}
		NoMelnevoServerConfiguredNotification other = (NoMelnevoServerConfiguredNotification) obj;
		// Mapping roots are compared with their own equals, so two notifications for the same root
		// are equal however they were created.
		return Objects.equals(mappingRoot, other.mappingRoot);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mappingRoot);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
