package com.melnevo.ide.commons.notification.impl;

/**
 * How prominently a notification is shown.
 */
public enum ENotificationVisibility {

	/** A dialog the user has to close (and can silence). */
	OBTRUSIVE,

	/** A popup that disappears by itself. */
	UNOBTRUSIVE,

	/** Only a log entry. */
	SUBTLE
}
