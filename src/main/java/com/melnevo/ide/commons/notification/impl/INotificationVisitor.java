/*
 * Declares one report method per notification class. Each notification's accept calls its matching
 * method with itself, so a new notification type needs a method here and an implementation, or a
 * default, for every concrete visitor. NotificationServiceBase implements this interface and
 * passes itself to accept after choosing a visibility: a DIRECT cause gives OBTRUSIVE, INDIRECT
 * with ERROR gives UNOBTRUSIVE, and other INDIRECT severities give SUBTLE. Every method takes
 * visibility first, then severity, then the typed notification.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;

/**
 * Receives each kind of notification through its own method; implemented by the IDE's notification service.
 */
public interface INotificationVisitor {

	void reportNoMelnevoServerConfigured(ENotificationVisibility visibility, ENotificationSeverity severity,
			NoMelnevoServerConfiguredNotification notification);

	void reportNoMelnevoProjectConfigured(ENotificationVisibility visibility, ENotificationSeverity severity,
			NoMelnevoProjectConfiguredNotification notification);

	void reportPreCommitProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
			PreCommitProblemNotification notification);

	void reportServerUrlNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			ServerUrlNotFoundNotification notification);

	void reportServerDisabled(ENotificationVisibility visibility, ENotificationSeverity severity,
			ServerDisabledNotification notification);

	void reportConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
			ConnectionFailureNotification notification);

	void reportApiNotSupported(ENotificationVisibility visibility, ENotificationSeverity severity,
			ApiNotSupportedNotification notification);

	/**
	 * Called by HigherServerVersionNotification.accept, whose notification exposes the server URL
	 * and both versions through getters.
	 */
	void reportHigherServerVersion(ENotificationVisibility visibility, ENotificationSeverity severity,
			HigherServerVersionNotification notification);

	void reportProjectNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			ProjectNotFoundNotification notification);

	void reportMelnevoBranchNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			MelnevoBranchNotFoundNotification notification);

	void reportResourceNotMelnevoEnabled(ENotificationVisibility visibility, ENotificationSeverity severity,
			ResourceNotMelnevoEnabledNotification notification);

	void reportNoMappingFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			NoMappingFoundNotification notification);

	void reportTomlConfigInvalid(ENotificationVisibility visibility, ENotificationSeverity severity,
			TomlConfigInvalidNotification notification);

	/**
	 * Called by FailedOpenUrisNotification.accept. getFailedUrisFormatted supplies the
	 * comma-joined URIs for display.
	 */
	void reportFailedOpenUris(ENotificationVisibility visibility, ENotificationSeverity severity,
			FailedOpenUrisNotification notification);

	void reportCheckDescriptionNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			CheckDescriptionNotFoundNotification notification);

	void reportSapMelnevoSyncTimeout(ENotificationVisibility visibility, ENotificationSeverity severity,
			SapMelnevoSyncTimeoutNotification notification);

	/**
	 * Called by SslCertificateProblemNotification.accept. That notification exposes only its
	 * message through a getter, and its server URL affects only equality and hashing.
	 */
	void reportSslCertificateProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
			SslCertificateProblemNotification notification);

	void reportResourceNotUnderVersionControl(ENotificationVisibility visibility, ENotificationSeverity severity,
			ResourceNotUnderVersionControlNotification notification);

	void reportResourceHasUnsupportedType(ENotificationVisibility visibility, ENotificationSeverity severity,
			UnsupportedTypeNotification notification);

	/**
	 * Called by ProxyConnectionFailureNotification.accept, which likewise exposes only the
	 * message.
	 */
	void reportProxyConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
			ProxyConnectionFailureNotification notification);

	/**
	 * VerifyIdeConfigurationNotificationsUnsupported gives this method a default that throws
	 * UnsupportedOperationException, for IDEs that never run the verification that reports it.
	 */
	void reportUnexpectedResourceType(ENotificationVisibility visibility, ENotificationSeverity severity,
			UnexpectedResourceTypeNotification notification);

}
