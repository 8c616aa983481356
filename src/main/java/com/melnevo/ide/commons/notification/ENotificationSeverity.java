package com.melnevo.ide.commons.notification;

/**
 * How severe the problem behind a notification is.
 */
public enum ENotificationSeverity {

	WARNING,

	ERROR
}
