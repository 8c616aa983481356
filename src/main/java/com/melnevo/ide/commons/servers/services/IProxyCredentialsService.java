package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.servers.ProxyCredentials;

import java.net.URI;
import java.util.Optional;

/** A service that supplies the proxy to use for a server. */
public interface IProxyCredentialsService {

	/** Returns the proxy for the server; empty if it is reached directly. */
	Optional<ProxyCredentials> getProxyCredentials(URI server);
}
