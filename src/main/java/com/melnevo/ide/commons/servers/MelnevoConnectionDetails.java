/*
 * Bundles the server credentials, optional proxy credentials and the trusted-certificates result
 * needed for a connection. Proxy credentials may be null and are exposed as an Optional. The other
 * two values are required, so equals can call them directly.
 */
package com.melnevo.ide.commons.servers;

import com.melnevo.ide.commons.servers.services.TrustedCertificatesResult;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Everything needed to connect to a Melnevo server: credentials, proxy and trusted certificates. */
public final class MelnevoConnectionDetails {

	private final ServerCredentials serverCredentials;
	private final @Nullable ProxyCredentials proxyCredentials;
	private final TrustedCertificatesResult trustedCertificates;

	public MelnevoConnectionDetails(ServerCredentials serverCredentials, @Nullable ProxyCredentials proxyCredentials,
			TrustedCertificatesResult trustedCertificates) {
		this.serverCredentials = Objects.requireNonNull(serverCredentials);
		// There is no null check here: null means no proxy, and getProxyCredentials turns it into
		// an empty Optional.
		this.proxyCredentials = proxyCredentials;
		this.trustedCertificates = Objects.requireNonNull(trustedCertificates);
	}

	public ServerCredentials getServerCredentials() {
		return serverCredentials;
	}

	public Optional<ProxyCredentials> getProxyCredentials() {
		return Optional.ofNullable(proxyCredentials);
	}

	public TrustedCertificatesResult getTrustedCertificates() {
		return trustedCertificates;
	}

	@Override
	public boolean equals(Object other) {
		// The pattern-matching instanceof is false for null. Proxy credentials go through
		// Objects.equals because either side may be null, so two details without a proxy compare
		// equal.
		return other instanceof MelnevoConnectionDetails that && serverCredentials.equals(that.serverCredentials)
				&& Objects.equals(proxyCredentials, that.proxyCredentials)
				&& trustedCertificates.equals(that.trustedCertificates);
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts the possibly null proxy credentials, hashing the same three fields
		// that equals compares.
		return Objects.hash(serverCredentials, proxyCredentials, trustedCertificates);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
