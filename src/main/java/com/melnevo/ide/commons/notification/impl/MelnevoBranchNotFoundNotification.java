/*
 * Immutable value describing a branch missing on a Melnevo server, identified by server URL,
 * project id and an optional branch name. The constructor rejects a null URL or project, and
 * accept hands the object to the visitor's branch-not-found method. equals and hashCode cover all
 * three fields, so duplicate reports can be recognised in hashed collections.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Indicates that a given branch is not present on a Melnevo server.
 */
public final class MelnevoBranchNotFoundNotification implements INotification<MelnevoBranchNotFoundNotification> {

	private final URI serverUrl;

	private final String projectId;

	/**
	 * May be null; two notifications with a null branch and equal other fields compare equal,
	 * because Objects.equals treats two nulls as equal.
	 */
	private final @Nullable String branch;

	public MelnevoBranchNotFoundNotification(URI serverUrl, String projectId, @Nullable String branch) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.projectId = Objects.requireNonNull(projectId);
		this.branch = branch;
	}

	public URI getServerUrl() {
		return serverUrl;
	}

	public String getProjectId() {
		return projectId;
	}

	@Nullable
	public String getBranch() {
		return branch;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		// The visitor takes visibility before severity, the reverse of accept's own parameter
		// order.
		visitor.reportMelnevoBranchNotFound(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MelnevoBranchNotFoundNotification)) {
			return false;
		}
		MelnevoBranchNotFoundNotification other = (MelnevoBranchNotFoundNotification) obj;
		if (Objects.equals(serverUrl, other.serverUrl) && Objects.equals(projectId, other.projectId)
				&& Objects.equals(branch, other.branch)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverUrl, projectId, branch);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
