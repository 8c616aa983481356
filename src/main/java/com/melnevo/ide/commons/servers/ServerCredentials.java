/*
 * Holds a server URL, a username and an access key, all required non-null. Equality and hashing
 * use all three, so changing only the access key gives a distinct value. toString builds its
 * output field by field rather than through the reflective helper.
 */
package com.melnevo.ide.commons.servers;

import com.google.common.base.MoreObjects;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

/** The URL of a Melnevo server and the user's credentials for it. */
public final class ServerCredentials {

	private final URI serverUrl;
	private final String username;
	private final String accessKey;

	public ServerCredentials(URI serverUrl, String username, String accessKey) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.username = Objects.requireNonNull(username);
		this.accessKey = Objects.requireNonNull(accessKey);
	}

	public URI getServerUrl() {
		return serverUrl;
	}

	public String getUsername() {
		return username;
	}

	public String getAccessKey() {
		return accessKey;
	}

	@Override
	public boolean equals(Object other) {
		// The fields are never null after construction, so equals can call them directly; the
		// pattern instanceof returns false for a null argument.
		return other instanceof ServerCredentials that && serverUrl.equals(that.serverUrl)
				&& username.equals(that.username) && accessKey.equals(that.accessKey);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares.
		return Objects.hash(serverUrl, username, accessKey);
	}

	@Override
	public String toString() {
		// The access key is a secret, so it is redacted.
		return MoreObjects.toStringHelper(this).add("serverUrl", serverUrl).add("username", username)
				.add("accessKey", IdeToStringHelpers.redacted(accessKey)).toString();
	}
}
