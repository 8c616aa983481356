package com.melnevo.ide.commons.notification.services.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ENotificationVisibility;
import com.melnevo.ide.commons.notification.impl.INotificationVisitor;
import com.melnevo.ide.commons.notification.impl.UnexpectedResourceTypeNotification;

/**
 * For IDEs that never verify the IDE configuration: the notifications only that verification reports are
 * unsupported.
 */
public interface VerifyIdeConfigurationNotificationsUnsupported extends INotificationVisitor {

	@Override
	default void reportUnexpectedResourceType(ENotificationVisibility visibility, ENotificationSeverity severity,
			UnexpectedResourceTypeNotification notification) {
		throw new UnsupportedOperationException("Verifying the IDE configuration is not supported: " + notification);
	}
}
