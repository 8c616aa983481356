package com.melnevo.ide.eclipse.servers.services;

import com.melnevo.ide.commons.servers.ServerCredentials;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;

/** The one Melnevo server configured on the plug-in's preference page, read from its preference store. */
public class EclipseMelnevoServerManager implements IMelnevoServerManager {

	/** Preference key of the server URL. */
	public static final String SERVER_URL_KEY = "com.melnevo.ide.eclipse.preferences.serverUrl";

	/** Preference key of the user name. */
	public static final String USERNAME_KEY = "com.melnevo.ide.eclipse.preferences.username";

	/** Preference key of the access key. */
	public static final String ACCESS_KEY_KEY = "com.melnevo.ide.eclipse.preferences.accessKey";

	/** Preference key of the switch that enables the server. */
	public static final String SERVER_ENABLED_KEY = "com.melnevo.ide.eclipse.preferences.serverEnabled";

	private static final Logger LOGGER = LogManager.getLogger(EclipseMelnevoServerManager.class);

	private final IPreferenceStore preferenceStore;

	public EclipseMelnevoServerManager(IPreferenceStore preferenceStore) {
		this.preferenceStore = Objects.requireNonNull(preferenceStore);
	}

	@Override
	public boolean isServerEnabled(URI server) {
		LOGGER.traceEntry(null, server);
		return LOGGER.traceExit(isConfigured(server) && preferenceStore.getBoolean(SERVER_ENABLED_KEY));
	}

	@Override
	public Collection<URI> getAllServerUrls() {
		LOGGER.traceEntry();
		return LOGGER.traceExit(getConfiguredServerUrl().map(List::of).orElse(List.of()));
	}

	@Override
	public Optional<ServerCredentials> getServerCredentials(URI server) {
		LOGGER.traceEntry(null, server);
		if (!isConfigured(server)) {
			return LOGGER.traceExit(Optional.empty());
		}
		return LOGGER.traceExit(Optional.of(new ServerCredentials(getConfiguredServerUrl().orElseThrow(),
				preferenceStore.getString(USERNAME_KEY), preferenceStore.getString(ACCESS_KEY_KEY))));
	}

	private boolean isConfigured(URI server) {
		return getConfiguredServerUrl().map(EclipseMelnevoServerManager::normalize)
				.filter(normalize(server)::equals).isPresent();
	}

	/** The stored URL; empty when none is stored or it is not a URI. */
	private Optional<URI> getConfiguredServerUrl() {
		String url = preferenceStore.getString(SERVER_URL_KEY).trim();
		if (url.isEmpty()) {
			return Optional.empty();
		}
		try {
			return Optional.of(new URI(url));
		} catch (URISyntaxException e) {
			LOGGER.catching(e);
			return Optional.empty();
		}
	}

	/** URLs compare as given after dropping one trailing "/". */
	private static String normalize(URI url) {
		String text = url.toString();
		if (text.endsWith("/")) {
			return text.substring(0, text.length() - 1);
		}
		return text;
	}
}
