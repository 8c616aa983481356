/*
 * Immutable notification pairing a local resource with its Melnevo remote reference when the
 * remote type is unexpected. The constructor requires both references to agree on being a folder.
 * implies lets a notification about a remote folder cover others on the same server, project and
 * branch beneath it, while equals and hashCode compare both references in full.
 */
package com.melnevo.ide.commons.notification.impl;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/**
 * Indicates that a resource has an unexpected type on the Melnevo server when trying a Melnevo operation.
 */
public final class UnexpectedResourceTypeNotification implements INotification<UnexpectedResourceTypeNotification> {

	private final ResourceReference resource;

	private final RemoteResourceReference remoteReference;

	public UnexpectedResourceTypeNotification(ResourceReference resource, RemoteResourceReference remoteReference) {
		// Throws IllegalArgumentException when exactly one reference is a folder; it runs before
		// the null checks, so a null argument fails here with a NullPointerException from
		// isFolder.
		Preconditions.checkArgument(resource.isFolder() == remoteReference.isFolder());
		this.resource = Objects.requireNonNull(resource);
		this.remoteReference = Objects.requireNonNull(remoteReference);
	}

	public ResourceReference getResource() {
		return resource;
	}

	public RemoteResourceReference getRemoteReference() {
		return remoteReference;
	}

	@Override
	public boolean implies(UnexpectedResourceTypeNotification other) {
		// Server, project and branch must all match before any path comparison.
		if (!Objects.equals(remoteReference.getServerUrl(), other.remoteReference.getServerUrl())) {
			return false;
		}
		if (!Objects.equals(remoteReference.getMelnevoProject(), other.remoteReference.getMelnevoProject())) {
			return false;
		}
		if (!Objects.equals(remoteReference.getBranch(), other.remoteReference.getBranch())) {
			return false;
		}
		// An identical local resource and code path counts as implied.
		if (Objects.equals(resource, other.resource) && Objects.equals(remoteReference.getCodePath(), other.remoteReference.getCodePath())) {
			return true;
		}
		if (remoteReference.isFolder() && other.remoteReference.isFolder()) {
			// For two folders the local resources are not compared: the other is implied whenever
			// its code path has this one's as a prefix according to hasPrefix.
			return other.remoteReference.getCodePath().hasPrefix(remoteReference.getCodePath());
		}
		return false;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		visitor.reportUnexpectedResourceType(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnexpectedResourceTypeNotification)) {
			return false;
		}
		UnexpectedResourceTypeNotification other = (UnexpectedResourceTypeNotification) obj;
		if (Objects.equals(resource, other.resource) && Objects.equals(remoteReference, other.remoteReference)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(resource, remoteReference);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
