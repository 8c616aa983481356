package com.melnevo.ide.commons.client;

import com.melnevo.ide.commons.client.exceptions.ApiNotSupportedException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.impl.v67.IdeServiceClient67;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.List;
import java.util.Objects;

/** Creates the client that fits a server's version. */
public final class IdeServiceClientFactory {

	/** The lowest server version a client exists for. */
	private static final MelnevoVersion LOWEST_SUPPORTED_VERSION = new MelnevoVersion(6, 7, 0);

	private IdeServiceClientFactory() {
	}

	/**
	 * Asks the server's version and returns the fitting client.
	 *
	 * @throws ApiNotSupportedException
	 *             if the server is older than {@link #LOWEST_SUPPORTED_VERSION}.
	 */
	public static IdeServiceClientFactoryResult createCompatibleClient(MelnevoConnectionDetails connectionDetails,
			List<String> userAgents) throws NetworkExceptionBase {
		IdeServiceClient67 client = new IdeServiceClient67(connectionDetails, userAgents);
		MelnevoVersion serverVersion = client.getServerVersion();
		if (serverVersion.compareTo(LOWEST_SUPPORTED_VERSION) < 0) {
			throw new ApiNotSupportedException("The server's version " + serverVersion + " is older than "
					+ LOWEST_SUPPORTED_VERSION + ".", LOWEST_SUPPORTED_VERSION);
		}
		return new IdeServiceClientFactoryResult(serverVersion, client);
	}

	/** A client and the version of the server it talks to. */
	public static final class IdeServiceClientFactoryResult {

		private final MelnevoVersion serverVersion;
		private final IIdeServiceClient client;

		private IdeServiceClientFactoryResult(MelnevoVersion serverVersion, IIdeServiceClient client) {
			this.serverVersion = Objects.requireNonNull(serverVersion);
			this.client = Objects.requireNonNull(client);
		}

		public MelnevoVersion getServerVersion() {
			return serverVersion;
		}

		public IIdeServiceClient getClient() {
			return client;
		}

		@Override
		public String toString() {
			return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
		}
	}
}
