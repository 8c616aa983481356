/*
 * Carries an error type and a message from pre-commit analysis and dispatches to
 * reportPreCommitProblem. Only the message has a getter; within this class the type is read by
 * equals and hashCode.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/**
 * Indicates a problem during pre-commit analysis, of the given error type.
 */
public final class PreCommitProblemNotification implements INotification<PreCommitProblemNotification> {

	private final String type;

	private final String message;

	public PreCommitProblemNotification(String type, String message) {
		// Both strings are required, so a null type or message throws NullPointerException.
		this.type = Objects.requireNonNull(type);
		this.message = Objects.requireNonNull(message);
	}

	public String getMessage() {
		return message;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		visitor.reportPreCommitProblem(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PreCommitProblemNotification)) {
			return false;
		}
		PreCommitProblemNotification other = (PreCommitProblemNotification) obj;
		// The same message with a different type gives unequal notifications.
		if (Objects.equals(type, other.type) && Objects.equals(message, other.message)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Objects.hash over type and message covers exactly the fields that equals compares.
		return Objects.hash(type, message);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
