package com.melnevo.ide.commons.notification.services;

import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;

/**
 * Service that shows notifications to the user.
 */
public interface INotificationService {

	/** Reports a notification; cause and severity decide how prominently it is shown. */
	void reportNotification(ENotificationCause cause, ENotificationSeverity severity, INotification<?> notification);
}
