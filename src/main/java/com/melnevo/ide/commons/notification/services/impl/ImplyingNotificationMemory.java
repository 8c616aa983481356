package com.melnevo.ide.commons.notification.services.impl;

import com.melnevo.ide.commons.notification.INotification;

import java.util.ArrayList;
import java.util.List;

/**
 * Remembers the notifications reported so far, so that one implied by an earlier one (see
 * {@link INotification#implies(Object)}) need not be shown again. Not thread-safe.
 */
public final class ImplyingNotificationMemory {

	private final List<INotification<?>> reported = new ArrayList<>();

	/** Whether an earlier remembered notification of the same class implies the given one. */
	@SuppressWarnings("unchecked")
	public boolean isImplied(INotification<?> notification) {
		for (INotification<?> earlier : reported) {
			// Same class only, so the unchecked cast matches the type parameter of implies.
			if (earlier.getClass() == notification.getClass()
					&& ((INotification<Object>) earlier).implies(notification)) {
				return true;
			}
		}
		return false;
	}

	/** Remembers a reported notification. */
	public void remember(INotification<?> notification) {
		reported.add(notification);
	}

}
