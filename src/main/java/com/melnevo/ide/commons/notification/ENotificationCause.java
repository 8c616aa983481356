package com.melnevo.ide.commons.notification;

/**
 * Why a notification is reported: as the direct result of a user action, or as a side effect of other work.
 */
public enum ENotificationCause {

	/** The user asked for the operation that failed. */
	DIRECT,

	/** The problem came up during background or follow-up work. */
	INDIRECT
}
