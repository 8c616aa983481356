package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.servers.ServerCredentials;

import java.net.URI;
import java.util.Collection;
import java.util.Optional;

/**
 * A service that knows the configured Melnevo servers. URLs compare as given after dropping one
 * trailing "/".
 */
public interface IMelnevoServerManager {

	/** Whether the server is configured and enabled. */
	boolean isServerEnabled(URI server);

	/** Returns the URLs of all configured servers. */
	Collection<URI> getAllServerUrls();

	/** Returns the credentials of the server; empty if it is unknown. */
	Optional<ServerCredentials> getServerCredentials(URI server);
}
