/*
 * Looks up the proxy for a server through an OSGi-tracked IProxyService and turns the first HTTP
 * or HTTPS entry into ProxyCredentials, with an http proxy URL and an optional Basic authorization
 * header. The tracker is opened in the constructor and queried on each call, so a proxy service
 * that becomes available later is picked up. A missing service, no matching entry or a host that
 * does not form a URI each give empty, meaning the server is reached directly.
 */
package com.melnevo.ide.eclipse.servers.services;

import com.melnevo.ide.commons.servers.ProxyCredentials;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/** Proxy credentials from the Eclipse network settings ({@link IProxyService} of org.eclipse.core.net). */
public class EclipseProxyCredentialsService implements IProxyCredentialsService {

	private static final Logger LOGGER = LogManager.getLogger(EclipseProxyCredentialsService.class);

	private final ServiceTracker<IProxyService, IProxyService> proxyServiceTracker;

	public EclipseProxyCredentialsService() {
		proxyServiceTracker = new ServiceTracker<>(
				FrameworkUtil.getBundle(EclipseProxyCredentialsService.class).getBundleContext(), IProxyService.class,
				null);
		proxyServiceTracker.open();
	}

	@Override
	public Optional<ProxyCredentials> getProxyCredentials(URI server) {
		LOGGER.traceEntry(null, server);
		IProxyService proxyService = proxyServiceTracker.getService();
		if (proxyService == null) {
			return LOGGER.traceExit(Optional.empty());
		}
		// select honours the enabled state and the hosts that bypass the proxy.
		Optional<IProxyData> proxyData = Arrays.stream(proxyService.select(server))
				.filter(data -> IProxyData.HTTP_PROXY_TYPE.equals(data.getType())
						|| IProxyData.HTTPS_PROXY_TYPE.equals(data.getType()))
				.findFirst();
		// Entries of other types, such as SOCKS, are ignored, so a server with only those is
		// reached directly.
		if (proxyData.isEmpty()) {
			return LOGGER.traceExit(Optional.empty());
		}
		try {
			return LOGGER.traceExit(Optional.of(toProxyCredentials(proxyData.get())));
		} catch (URISyntaxException e) {
			LOGGER.catching(e);
			return LOGGER.traceExit(Optional.empty());
		}
	}

	private static ProxyCredentials toProxyCredentials(IProxyData data) throws URISyntaxException {
		URI proxyUrl = new URI("http", null, data.getHost(), data.getPort(), null, null, null);
		String authHeader = null;
		// Without a user id the header stays null and no proxy authentication is sent.
		if (data.getUserId() != null) {
			// A null password counts as empty: user "u" gives "u:", which encodes to the header
			// "Basic dTo=".
			String userAndPassword = data.getUserId() + ":" + (data.getPassword() == null ? "" : data.getPassword());
			authHeader = "Basic "
					+ Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
		}
		return new ProxyCredentials(proxyUrl, authHeader);
	}
}
