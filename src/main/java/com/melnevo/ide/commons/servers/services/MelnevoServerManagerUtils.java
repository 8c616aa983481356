package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ServerUrlNotFoundNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.ServerCredentials;

import java.net.URI;
import java.util.Optional;

/** Static helpers around {@link IMelnevoServerManager}. */
public final class MelnevoServerManagerUtils {

	private MelnevoServerManagerUtils() {
		// static only
	}

	/**
	 * Returns the connection details of the server. For an unknown server, reports a
	 * {@link ServerUrlNotFoundNotification} with the given cause and severity and returns empty.
	 */
	public static Optional<MelnevoConnectionDetails> getConnectionDetailsOrReport(URI server,
			IMelnevoServerManager serverManager, IProxyCredentialsService proxyCredentialsService,
			ITrustedCertificatesService trustedCertificatesService, INotificationService notificationService,
			ENotificationCause cause, ENotificationSeverity severity) {
		Optional<ServerCredentials> credentials = serverManager.getServerCredentials(server);
		if (credentials.isEmpty()) {
			notificationService.reportNotification(cause, severity, new ServerUrlNotFoundNotification(server));
			return Optional.empty();
		}
		return Optional.of(new MelnevoConnectionDetails(credentials.get(),
				proxyCredentialsService.getProxyCredentials(server).orElse(null),
				trustedCertificatesService.getTrustedCertificates()));
	}
}
