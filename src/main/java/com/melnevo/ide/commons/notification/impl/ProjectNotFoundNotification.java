/*
 * Reports a project ID that a Melnevo server does not know, dispatching to reportProjectNotFound.
 * The server URL and project ID are both required and together form the identity for equals and
 * hashCode.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

/**
 * Indicates that a project is not known to a Melnevo server.
 */
public final class ProjectNotFoundNotification implements INotification<ProjectNotFoundNotification> {

	private final URI serverUrl;

	private final String projectId;

	public ProjectNotFoundNotification(URI serverUrl, String projectId) {
		// Nulls are rejected here, so neither the getters nor equality ever deal with a missing
		// value.
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.projectId = Objects.requireNonNull(projectId);
	}

	public URI getServerUrl() {
		return serverUrl;
	}

	public String getProjectId() {
		return projectId;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		visitor.reportProjectNotFound(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ProjectNotFoundNotification)) {
			return false;
		}
		ProjectNotFoundNotification other = (ProjectNotFoundNotification) obj;
		// The same project ID on two different server URLs gives two distinct notifications.
		if (Objects.equals(serverUrl, other.serverUrl) && Objects.equals(projectId, other.projectId)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same pair that equals compares.
		return Objects.hash(serverUrl, projectId);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
