/*
 * Turns a network failure into the notification that matches the exception's subclass and hands it
 * to the notification service, so every caller reports connection problems the same way.
 */
package com.melnevo.ide.commons.client.services;

import com.melnevo.ide.commons.client.exceptions.ApiNotSupportedException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProxyConnectionException;
import com.melnevo.ide.commons.client.exceptions.SslConnectionException;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.impl.ApiNotSupportedNotification;
import com.melnevo.ide.commons.notification.impl.ConnectionFailureNotification;
import com.melnevo.ide.commons.notification.impl.ProxyConnectionFailureNotification;
import com.melnevo.ide.commons.notification.impl.SslCertificateProblemNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;

import java.net.URI;

/** Helpers for callers of {@link IMelnevoConnectorService}. */
public final class IMelnevoConnectorServiceUtils {

	/**
	 * Private constructor, because the class holds static helpers only.
	 */
	private IMelnevoConnectorServiceUtils() {
	}

	/** Reports a network failure for the server as the notification that fits its kind. */
	public static void reportNetworkException(NetworkExceptionBase e, URI server,
			INotificationService notificationService, ENotificationCause cause, ENotificationSeverity severity) {
		INotification<?> notification;
		// The first matching branch wins, so this order decides which notification an exception
		// gets if it matches more than one of the types.
		if (e instanceof SslConnectionException) {
			notification = new SslCertificateProblemNotification(server, e.getMessage());
		} else if (e instanceof ProxyConnectionException) {
			notification = new ProxyConnectionFailureNotification(server, e.getMessage());
		} else if (e instanceof ApiNotSupportedException apiNotSupported) {
			// The pattern variable exposes the lowest supported API version, and the notification
			// carries that version along with the message.
			notification = new ApiNotSupportedNotification(server, apiNotSupported.getLowestSupportedVersion(),
					e.getMessage());
		} else {
			// Any other failure, including the base type itself, becomes a generic connection
			// failure that carries the server state recorded in the exception.
			notification = new ConnectionFailureNotification(server, e.getServerState(), e.getMessage());
		}
		// Cause and severity pass through from the caller unchanged; only the notification's
		// content depends on the exception.
		notificationService.reportNotification(cause, severity, notification);
	}
}
