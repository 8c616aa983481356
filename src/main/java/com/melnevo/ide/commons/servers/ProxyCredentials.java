package com.melnevo.ide.commons.servers;

import com.google.common.base.MoreObjects;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Credentials for a proxy server. */
public final class ProxyCredentials {

	/** The URL of the proxy server. */
	private final URI proxyServerUrl;

	/** The HTTP Authorization header data to send to the proxy server. */
	private final @Nullable String proxyAuthHeader;

	/**
	 * The URL must not be null; the header may be null, and getProxyAuthHeader then returns an
	 * empty Optional.
	 */
	public ProxyCredentials(URI proxyServerUrl, @Nullable String proxyAuthHeader) {
		this.proxyServerUrl = Objects.requireNonNull(proxyServerUrl);
		this.proxyAuthHeader = proxyAuthHeader;
	}

	/** Returns the URL of the proxy server. */
	public URI getProxyServerUrl() {
		return proxyServerUrl;
	}

	/** Returns the HTTP Authorization header data to send to the proxy server. */
	public Optional<String> getProxyAuthHeader() {
		return Optional.ofNullable(proxyAuthHeader);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (!(other instanceof ProxyCredentials)) {
			return false;
		}
		ProxyCredentials that = (ProxyCredentials) other;
		// Two credentials for the same proxy URL are unequal if their headers differ.
		return Objects.equals(this.proxyServerUrl, that.proxyServerUrl)
				&& Objects.equals(this.proxyAuthHeader, that.proxyAuthHeader);
	}

	@Override
	public int hashCode() {
		return Objects.hash(proxyServerUrl, proxyAuthHeader);
	}

	@Override
	public String toString() {
		// The header carries authorization data, so it goes through IdeToStringHelpers.redacted
		// instead of being printed as is.
		return MoreObjects.toStringHelper(this).add("proxyServerUrl", proxyServerUrl)
				.add("proxyAuthHeader", IdeToStringHelpers.redacted(proxyAuthHeader)).toString();
	}
}
