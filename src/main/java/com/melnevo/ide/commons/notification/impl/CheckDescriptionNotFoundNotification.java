/*
 * Immutable notification that the server has no description for one check, identified by its id;
 * accept routes it to reportCheckDescriptionNotFound, passing visibility before severity.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/**
 * Indicates that the Melnevo server has no description for a check.
 */
public final class CheckDescriptionNotFoundNotification implements INotification<CheckDescriptionNotFoundNotification> {

	private final String checkId;

	public CheckDescriptionNotFoundNotification(String checkId) {
		// The id is required, so equality and hashCode always work on a real string.
		this.checkId = Objects.requireNonNull(checkId);
	}

	public String getCheckId() {
		return checkId;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		visitor.reportCheckDescriptionNotFound(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CheckDescriptionNotFoundNotification)) {
			return false;
		}
		CheckDescriptionNotFoundNotification other = (CheckDescriptionNotFoundNotification) obj;
		// Equality rests on the id alone, so two reports for the same check are equal and the
		// default implies treats the second as redundant.
		return Objects.equals(checkId, other.checkId);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(checkId);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
