/*
 * Gives the IDE access to a quality-analysis server and keeps a shared record of whether each
 * server is reachable and licensed. Every public query checks its arguments, then goes through a
 * tryCall overload to callAndBroadcastServerState. That method takes a client from a
 * per-connection cache, runs the call, and writes the resulting server state into the state
 * broadcast service, on success and on network failure alike. Clients are created lazily, once per
 * server URL and connection details. Creating a client can also raise a warning notification when
 * the server is newer than the plugin. Static helpers at the end build the user-agent strings
 * handed to the constructor.
 */
package com.melnevo.ide.commons.client.services.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.IServiceCallFunction;
import com.melnevo.ide.commons.client.IdeServiceClientFactory;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.ApiExceptionBase;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdePreCommitServerLimits;
import com.melnevo.ide.commons.mappings.EResourceType;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.ProjectMapping;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.HigherServerVersionNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Implementation of {@link IMelnevoConnectorService} using the IDE service client.
 *
 * <p>Each service call is delegated to IDE service client and connectivity state or out of date
 * notifications are broadcasted to the respective services.
 */
public class MelnevoConnectorService implements IMelnevoConnectorService {

	/**
	 * Shared by every instance; tryCall and the cache unwrapping use it to log exceptions on their
	 * way out, and each public call logs trace entry and exit.
	 */
	private static final Logger LOGGER = LogManager.getLogger(MelnevoConnectorService.class);
	/**
	 * Used by every argument check that rejects a null or empty public project id.
	 */
	private static final String PROJECT_ID_NULL_ERROR_MESSAGE = "Project ID cannot be empty";
	/**
	 * Version of the running plugin; when it is null, createServiceClient skips the server-version
	 * comparison entirely.
	 */
	private final MelnevoVersion pluginVersion;
	/**
	 * Receives the server state after each service call and is also read for the previous state
	 * that deduceNextServerState needs.
	 */
	private final IServerStateBroadcastService stateBroadcast;
	private final INotificationService notificationService;
	/**
	 * Fixed at construction and passed to the client factory each time a new client is created, so
	 * every cached client sends the same agents.
	 */
	private final ImmutableList<String> userAgents;

	public MelnevoConnectorService(MelnevoVersion pluginVersion, IServerStateBroadcastService stateBroadcast,
			INotificationService notificationService, String... userAgents) {
		// Only the broadcast and notification services are null-checked; pluginVersion may
		// legitimately be null.
		this.pluginVersion = pluginVersion;
		this.stateBroadcast = Objects.requireNonNull(stateBroadcast);
		this.notificationService = Objects.requireNonNull(notificationService);
		// Copies the varargs array into an immutable list, so later changes to the caller's array
		// have no effect.
		this.userAgents = ImmutableList.copyOf(userAgents);
	}

	/**
	 * Use lazy caching for the service client ensuring that only one instance exists by server
	 * credential.
	 */
	private final LoadingCache<@NonNull CacheKey, IIdeServiceClient> serviceClientCache = CacheBuilder.newBuilder()
			.build(new CacheLoader<>() {
				@Override
				public @NonNull IIdeServiceClient load(@NonNull CacheKey key) throws NetworkExceptionBase {
					// No size or expiry limit is configured, so a client stays cached for the life
					// of this service. Guava does not store a failed load, so a
					// NetworkExceptionBase here leads to a fresh creation attempt on the next
					// call.
					return createServiceClient(key.connectionDetails);
				}
			});

	/**
	 * Key of the {@link MelnevoConnectorService#serviceClientCache}, combining the server URL with
	 * the {@link MelnevoConnectionDetails}.
	 */
	@VisibleForTesting
	static final class CacheKey {

		/**
		 * Always taken from connectionDetails' server credentials by loadServiceClientFromCache,
		 * so it is redundant with connectionDetails but still part of equality.
		 */
		private final URI server;
		private final MelnevoConnectionDetails connectionDetails;

		private CacheKey(URI server, MelnevoConnectionDetails connectionDetails) {
			// Both parts must be non-null, which keeps equals and hashCode free of null handling
			// beyond Objects.equals.
			this.server = Objects.requireNonNull(server);
			this.connectionDetails = Objects.requireNonNull(connectionDetails);
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof CacheKey that)) {
				return false;
			}
			// Two keys match only when both the URL and the full connection details are equal, so
			// changed credentials for the same URL produce a separate client.
			return Objects.equals(this.server, that.server) && Objects
					.equals(this.connectionDetails, that.connectionDetails);
		}

		@Override
		public int hashCode() {
			// Must stay consistent with equals because the Guava cache buckets keys by this hash.
			return Objects.hash(server, connectionDetails);
		}

		@Override
		public String toString() {
			return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
		}
	}

	@VisibleForTesting
	IIdeServiceClient createServiceClient(MelnevoConnectionDetails connectionDetails) throws NetworkExceptionBase {
		// The factory returns the client together with the version the server reported, so the
		// compatibility check needs no extra request.
		IdeServiceClientFactory.IdeServiceClientFactoryResult factoryResult = IdeServiceClientFactory
				.createCompatibleClient(connectionDetails, userAgents);

		MelnevoVersion serverVersion = factoryResult.getServerVersion();
		// Runs only when a new client is built, i.e. on a cache miss, so the warning appears once
		// per cached connection rather than on every call.
		if (pluginVersion != null && shouldRecommendPluginUpdate(serverVersion, pluginVersion)) {
			var serverUrl = connectionDetails.getServerCredentials().getServerUrl();
			// Reported as an indirect warning because the user did not ask for a version check; it
			// is a side effect of connecting.
			notificationService.reportNotification(ENotificationCause.INDIRECT, ENotificationSeverity.WARNING,
					new HigherServerVersionNotification(serverUrl, serverVersion, pluginVersion));
		}

		return factoryResult.getClient();
	}

	/**
	 * Returns true if the server's major/minor version is higher than the plugin's. A plugin version
	 * of 0.0 never gets an update recommendation.
	 */
	@VisibleForTesting
	static boolean shouldRecommendPluginUpdate(MelnevoVersion serverVersion, MelnevoVersion pluginVersion) {
		// Patch or build parts of the version are ignored; only major and minor take part in the
		// comparison.
		var pluginMajor = pluginVersion.getMajor();
		var pluginMinor = pluginVersion.getMinor();

		// A 0.0 plugin version short-circuits to false before the server version is read.
		if (pluginMajor == 0 && pluginMinor == 0) {
			return false;
		}

		var serverMajor = serverVersion.getMajor();
		var serverMinor = serverVersion.getMinor();

		// Example: server 3.0 vs plugin 2.9 gives true by major; server 2.3 vs plugin 2.1 gives
		// true by minor; server 2.1 vs plugin 2.1 or server 2.0 vs plugin 2.1 gives false.
		return serverMajor > pluginMajor || serverMajor == pluginMajor && serverMinor > pluginMinor;
	}

	private IIdeServiceClient loadServiceClientFromCache(MelnevoConnectionDetails connectionDetails)
			throws NetworkExceptionBase {
		try {
			// Builds a new key per call; lookups rely on CacheKey equality, not identity, to hit
			// the existing client.
			return serviceClientCache
					.get(new CacheKey(connectionDetails.getServerCredentials().getServerUrl(), connectionDetails));
		} catch (ExecutionException e) {
			// Guava wraps the loader's checked exception in ExecutionException; the original
			// network exception is unwrapped and rethrown so callers see the same type a direct
			// creation would throw.
			Throwable cause = e.getCause();
			if (cause instanceof NetworkExceptionBase) {
				LOGGER.catching(e);
				throw (NetworkExceptionBase) cause;
			}
			// Any other checked cause cannot come from the loader's declared signature, so it is
			// turned into an unchecked failure.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public EMelnevoServerState getAndBroadcastServerState(MelnevoConnectionDetails connectionDetails) {
		LOGGER.traceEntry(null, connectionDetails);
		try {
			// Fetching projects serves only as a reachability probe; its result is discarded, but
			// tryCall still updates the broadcast state.
			tryCall(false, connectionDetails, IIdeServiceClient::getProjects);
			// Passes false so that this probe itself does not clear an earlier LICENSE_INVALID
			// state; the returned value decides what this method reports.
			Boolean licenseValid = tryCall(false, connectionDetails, IIdeServiceClient::hasValidLicense);
			if (!licenseValid) {
				return LOGGER.traceExit(EMelnevoServerState.LICENSE_INVALID);
			}
			return LOGGER.traceExit(EMelnevoServerState.REACHABLE);
		} catch (NetworkExceptionBase e) {
			LOGGER.catching(e);
			// The state carried by the exception has already been broadcast inside
			// callAndBroadcastServerState before it is returned here.
			return LOGGER.traceExit(e.getServerState());
		}
	}

	@Override
	public IdeFindingsWithCount getFindings(MelnevoConnectionDetails connectionDetails, String publicProjectId,
			CodePath codePath, boolean caseInsensitivePath, IdeCommit commit, boolean includeSubpaths)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, connectionDetails, publicProjectId, codePath, caseInsensitivePath, commit,
				includeSubpaths);
		IdeFindingsWithCount result;
		// Selects the recursive client query when findings below the given path are wanted, and
		// the single-path query otherwise; both pass false as the last client argument.
		if (includeSubpaths) {
			result = tryCall(false, connectionDetails,
					client -> client.getFindingsRecursive(publicProjectId, codePath, caseInsensitivePath, commit, false),
					ProjectNotFoundException.class, BranchNotFoundException.class);
		} else {
			result = tryCall(false, connectionDetails,
					client -> client.getFindings(publicProjectId, codePath, caseInsensitivePath, commit, false),
					ProjectNotFoundException.class, BranchNotFoundException.class);
		}
		return LOGGER.traceExit(result);
	}

	@Override
	public IdeCheckDescription getCheckDescription(MelnevoConnectionDetails connectionDetails,
			String publicProjectId, @NonNull IdeFinding finding)
			throws NetworkExceptionBase, ProjectNotFoundException, CheckDescriptionNotFoundException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, connectionDetails, publicProjectId, finding);
		// Project and check-description lookups may fail with their specific exceptions, which
		// tryCall passes through; any other API error becomes an AssertionError.
		IdeCheckDescription result = tryCall(false, connectionDetails,
				client -> client.getCheckDescription(publicProjectId, finding), ProjectNotFoundException.class,
				CheckDescriptionNotFoundException.class);
		return LOGGER.traceExit(result);
	}

	@Override
	public List<ProjectMapping> getProjectMappings(MelnevoConnectionDetails connectionDetails,
			String publicProjectId, String branchName, List<String> relativePaths) throws NetworkExceptionBase {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, connectionDetails, publicProjectId, branchName, relativePaths);
		List<ProjectMapping> result = tryCall(false, connectionDetails,
				client -> client.calculateProjectMappings(publicProjectId, relativePaths, branchName));
		return LOGGER.traceExit(result);
	}

	@Override
	public boolean flagFindingAsFalsePositive(MelnevoConnectionDetails connectionDetails, String publicProjectId,
			@NonNull String findingId, long timestamp, String branchName, String rationale)
			throws NetworkExceptionBase {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, connectionDetails, publicProjectId, findingId, timestamp, branchName, rationale);
		// The acting user sent to the server is the username from the connection's credentials,
		// not a separate parameter.
		boolean wasSuccessful = tryCall(false, connectionDetails, client -> client
				.flagFindingAsFalsePositive(publicProjectId, connectionDetails.getServerCredentials().getUsername(),
						findingId, timestamp, branchName, rationale));
		return LOGGER.traceExit(wasSuccessful);
	}

	@Override
	public boolean flagFindingAsTolerated(MelnevoConnectionDetails connectionDetails, String publicProjectId,
			@NonNull String findingId, long timestamp, String branchName, String rationale)
			throws NetworkExceptionBase {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, connectionDetails, publicProjectId, findingId, timestamp, branchName, rationale);
		// Mirrors the false-positive flagging, differing only in the client method, so both pass
		// the same arguments in the same order.
		boolean wasSuccessful = tryCall(false, connectionDetails, client -> client
				.flagFindingAsTolerated(publicProjectId, connectionDetails.getServerCredentials().getUsername(),
						findingId, timestamp, branchName, rationale));
		return LOGGER.traceExit(wasSuccessful);
	}

	@Override
	public Set<String> getProjects(MelnevoConnectionDetails connectionDetails) throws NetworkExceptionBase {
		LOGGER.traceEntry(null, connectionDetails);
		Set<String> result = tryCall(false, connectionDetails, IIdeServiceClient::getProjects);
		return LOGGER.traceExit(result);
	}

	@Override
	public Set<String> getBranches(MelnevoConnectionDetails connectionDetails, String publicProjectId)
			throws NetworkExceptionBase {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, connectionDetails, publicProjectId);
		Set<String> result = tryCall(false, connectionDetails, client -> client.getActiveBranches(publicProjectId));
		return LOGGER.traceExit(result);
	}

	@Override
	public String getDefaultBranch(MelnevoConnectionDetails connectionDetails, String publicProjectId)
			throws NetworkExceptionBase {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, connectionDetails, publicProjectId);
		String result = tryCall(false, connectionDetails, client -> client.getDefaultBranch(publicProjectId));
		return LOGGER.traceExit(result);
	}

	@Override
	public IdePreCommitResult requestPreCommit3Result(MelnevoConnectionDetails connectionDetails,
			String publicProjectId, String branch, Map<CodePath, @Nullable String> uploadData)
			throws NetworkExceptionBase, ProjectNotFoundException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, connectionDetails, publicProjectId, branch);
		// One of the calls that passes true: a successful pre-commit request counts as proof of a
		// valid license and moves the broadcast state to REACHABLE even from LICENSE_INVALID.
		IdePreCommitResult result = tryCall(true, connectionDetails,
				client -> client.requestPreCommit3Result(publicProjectId, branch, uploadData),
				ProjectNotFoundException.class);
		return LOGGER.traceExit(result);
	}

	@Override
	public IdePreCommitResult pollPreCommit3Result(MelnevoConnectionDetails connectionDetails, String publicProjectId,
			String token, Collection<CodePath> allPaths) throws NetworkExceptionBase {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, connectionDetails, publicProjectId, token);
		// Polling uses the token returned by requestPreCommit3Result; allPaths is forwarded so the
		// client can relate the result to the uploaded paths.
		IdePreCommitResult result = tryCall(true, connectionDetails,
				client -> client.pollPreCommit3Result(publicProjectId, token, allPaths));
		return LOGGER.traceExit(result);
	}

	@Override
	public boolean clearPreCommitBranch(MelnevoConnectionDetails connectionDetails, String publicProjectId,
			String commit, String branch) throws NetworkExceptionBase, ProjectNotFoundException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, connectionDetails, commit, branch);
		// Also marked as requiring a license, so success here clears a LICENSE_INVALID state like
		// the other pre-commit calls.
		boolean successful = tryCall(true, connectionDetails,
				client -> client.clearPreCommitBranch(publicProjectId, commit, branch),
				ProjectNotFoundException.class);
		return LOGGER.traceExit(successful);
	}

	@Override
	public IdePreCommitServerLimits getPreCommitServerLimits(MelnevoConnectionDetails connectionDetails)
			throws NetworkExceptionBase {
		LOGGER.traceEntry(null, connectionDetails);
		IdePreCommitServerLimits preCommitServerLimits = tryCall(false, connectionDetails,
				IIdeServiceClient::getPreCommitServerLimits);
		return LOGGER.traceExit(preCommitServerLimits);
	}

	@Override
	public String resolveMelnevoIdToSapSystemID(MelnevoConnectionDetails connectionDetails, String publicProjectId)
			throws NetworkExceptionBase {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, connectionDetails, publicProjectId);
		String result = tryCall(false, connectionDetails,
				client -> client.resolveMelnevoIdToSapSystemID(publicProjectId));
		return LOGGER.traceExit(result);
	}

	@Override
	public String synchronizeAbapProjects(MelnevoConnectionDetails connectionDetails, String sapSystemId)
			throws NetworkExceptionBase {
		LOGGER.traceEntry(null, connectionDetails, sapSystemId);
		String result = tryCall(false, connectionDetails, client -> client.synchronizeAbapProjects(sapSystemId));
		return LOGGER.traceExit(result);
	}

	@Override
	public boolean isSynchronizingAbapProjects(MelnevoConnectionDetails connectionDetails, String sapSystemId,
			String syncId) throws NetworkExceptionBase {
		LOGGER.traceEntry(null, connectionDetails, sapSystemId, syncId);
		boolean result = tryCall(false, connectionDetails,
				client -> client.isSynchronizingAbapProjects(sapSystemId, syncId));
		return LOGGER.traceExit(result);
	}

	@Override
	public EResourceType getResourceType(@NonNull MelnevoConnectionDetails connectionDetails, String publicProjectId,
			@Nullable String branch, @NonNull CodePath codePath)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		// Unlike most calls here, publicProjectId is not checked for emptiness before the request.
		LOGGER.traceEntry(null, connectionDetails, publicProjectId, branch, codePath);
		EResourceType resourceType = tryCall(false, connectionDetails,
				client -> client.getResourceType(publicProjectId, branch, codePath), ProjectNotFoundException.class,
				BranchNotFoundException.class);
		return LOGGER.traceExit(resourceType);
	}

	/**
	 * Overload for calls whose API errors are all unexpected: network errors are rethrown after
	 * logging, any other ApiExceptionBase becomes an AssertionError.
	 */
	private <T> T tryCall(boolean callRequiresLicense, MelnevoConnectionDetails connectionDetails,
			IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall) throws NetworkExceptionBase {
		try {
			return callAndBroadcastServerState(callRequiresLicense, connectionDetails, serviceCall);
		} catch (NetworkExceptionBase e) {
			throw LOGGER.throwing(e);
		} catch (ApiExceptionBase e) {
			throw LOGGER.throwing(
					new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	/**
	 * Lets a caller declare one checked API exception type, E1, that is rethrown with its own
	 * type; other API errors are treated as programming errors.
	 */
	private <T, E1 extends ApiExceptionBase> T tryCall(boolean callRequiresLicense,
			MelnevoConnectionDetails connectionDetails,
			IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall, Class<E1> possibleException1)
			throws NetworkExceptionBase, E1 {
		try {
			return callAndBroadcastServerState(callRequiresLicense, connectionDetails, serviceCall);
		} catch (NetworkExceptionBase e) {
			throw LOGGER.throwing(e);
		} catch (ApiExceptionBase e) {
			// isInstance also matches subclasses of E1, so they are rethrown through the same
			// path.
			if (possibleException1.isInstance(e)) {
				throw LOGGER.throwing(possibleException1.cast(e));
			}
			throw LOGGER.throwing(
					new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	/**
	 * Same as the single-type overload but with two declared types, checked in the order given; an
	 * error matching both is rethrown as the first type.
	 */
	private <T, E1 extends ApiExceptionBase, E2 extends ApiExceptionBase> T tryCall(boolean callRequiresLicense,
			MelnevoConnectionDetails connectionDetails,
			IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall, Class<E1> possibleException1,
			Class<E2> possibleException2) throws NetworkExceptionBase, E1, E2 {
		try {
			return callAndBroadcastServerState(callRequiresLicense, connectionDetails, serviceCall);
		} catch (NetworkExceptionBase e) {
			throw LOGGER.throwing(e);
		} catch (ApiExceptionBase e) {
			if (possibleException1.isInstance(e)) {
				throw LOGGER.throwing(possibleException1.cast(e));
			}
			if (possibleException2.isInstance(e)) {
				throw LOGGER.throwing(possibleException2.cast(e));
			}
			throw LOGGER.throwing(
					new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	private <T, E extends ApiExceptionBase> T callAndBroadcastServerState(boolean callRequiresLicense,
			MelnevoConnectionDetails connectionDetails, IServiceCallFunction<IIdeServiceClient, T, E> serviceCall)
			throws NetworkExceptionBase, E {
		// Read before the try block so the failure path can update the state for the same server.
		URI server = connectionDetails.getServerCredentials().getServerUrl();
		try {
			// A network failure while creating the client is caught below just like one from the
			// call itself, so both update the broadcast state.
			IIdeServiceClient client = loadServiceClientFromCache(connectionDetails);
			T result = serviceCall.apply(client);
			// A server with no recorded state is treated as UNREACHABLE, which
			// deduceNextServerState turns into REACHABLE after this success.
			EMelnevoServerState currentState = this.stateBroadcast.getServerState(server)
					.orElse(EMelnevoServerState.UNREACHABLE);
			EMelnevoServerState newState = deduceNextServerState(currentState, callRequiresLicense);
			// Updated only after the call returns, so a non-network API exception from serviceCall
			// leaves the stored state unchanged.
			this.stateBroadcast.updateServerState(server, newState);
			return result;
		} catch (NetworkExceptionBase e) {
			// Each network exception carries the state it implies, and that state is stored before
			// the exception continues to the tryCall overload.
			stateBroadcast.updateServerState(server, e.getServerState());
			throw e;
		}
	}

	private static EMelnevoServerState deduceNextServerState(EMelnevoServerState previousState,
			boolean callRequiresLicense) {
		// Example: previous LICENSE_INVALID with a plain query stays LICENSE_INVALID; the same
		// previous state with a license-requiring call becomes REACHABLE; any other previous state
		// becomes REACHABLE.
		if (callRequiresLicense || previousState != EMelnevoServerState.LICENSE_INVALID) {
			return EMelnevoServerState.REACHABLE;
		}
		return EMelnevoServerState.LICENSE_INVALID;
	}

	/**
	 * Builds a user-agent string of the form {@code product/version (comment)}.
	 */
	public static String buildUserAgent(@Nullable String product, @Nullable String version,
			@Nullable String comment) {
		// Null and empty are handled alike by isNullOrEmpty, so missing system properties yield
		// the literal "unknown".
		if (Strings.isNullOrEmpty(product)) {
			product = "unknown";
		}
		if (Strings.isNullOrEmpty(version)) {
			version = "unknown";
		}
		// Example: product "Java", version null, comment "" gives "Java/unknown" with no
		// parentheses.
		if (Strings.isNullOrEmpty(comment)) {
			return String.format("%s/%s", product, version);
		}
		return String.format("%s/%s (%s)", product, version, comment);
	}

	/**
	 * Builds a user-agent string for Java.
	 */
	public static String buildJavaUserAgent() {
		return buildJavaUserAgent(System.getProperties());
	}

	@VisibleForTesting
	static String buildJavaUserAgent(Properties properties) {
		// The JVM name becomes the comment, so a missing java.vm.name drops the parenthesized part
		// entirely.
		return buildUserAgent("Java", properties.getProperty("java.version"), properties.getProperty("java.vm.name"));
	}

	/**
	 * Builds a user-agent string for the current OS.
	 */
	public static String buildOsUserAgent() {
		return buildOsUserAgent(System.getProperties());
	}

	@VisibleForTesting
	static String buildOsUserAgent(Properties properties) {
		String osName = properties.getProperty("os.name");
		String osVersion = properties.getProperty("os.version");
		String osArch = properties.getProperty("os.arch");
		// Example: os.name "Foo Bar", os.version "5.1", os.arch "amd64" gives product "Foo" and
		// the string "Foo/5.1 (Foo Bar on amd64)".
		String product = osName;
		// only the first word of the OS name is used as product
		int indexOfSpace = osName.indexOf(' ');
		if (indexOfSpace >= 0) {
			product = osName.substring(0, indexOfSpace);
		}
		// The comment keeps the full OS name even when the product was cut to its first word, so
		// no information is lost.
		String comment = osName + " on " + osArch;
		return buildUserAgent(product, osVersion, comment);
	}
}
