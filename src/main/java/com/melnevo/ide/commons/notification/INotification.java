package com.melnevo.ide.commons.notification;

import com.melnevo.ide.commons.notification.impl.ENotificationVisibility;
import com.melnevo.ide.commons.notification.impl.INotificationVisitor;

/**
 * A problem to be shown to the user. Each notification dispatches itself to the matching method of an
 * {@link INotificationVisitor}.
 *
 * @param <T>
 *            the notification's own type
 */
public interface INotification<T> {

	/** Calls the visitor method for this notification. */
	void accept(INotificationVisitor visitor, ENotificationSeverity severity, ENotificationVisibility visibility);

	/** Whether reporting this notification makes a later report of {@code other} redundant. */
	default boolean implies(T other) {
		return equals(other);
	}
}
