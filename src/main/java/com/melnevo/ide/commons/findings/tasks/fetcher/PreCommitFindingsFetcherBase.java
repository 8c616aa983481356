/*
 * Fetches findings for local files by running pre-commit analyses on Melnevo servers and polling
 * for their results. doFetchFindings marks each requested file pending and turns the files into
 * upload items, answering some from the findings cache instead. The remaining items are sent in
 * groups by server, then project, then local branch. Each request that is not finished right away
 * is kept with its items in a PreCommitResultItems and polled until it is handled or three minutes
 * pass. Each file's outcome is written to the finding state services, and problems go to the
 * notification service. Subclasses build the upload payload and handle finished results.
 */
package com.melnevo.ide.commons.findings.tasks.fetcher;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.MoreCollectors;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorServiceUtils;
import com.melnevo.ide.commons.findings.EFindingFetchFailureCause;
import com.melnevo.ide.commons.findings.FileAnalysisWarning;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeFindingUtils;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdePreCommitServerLimits;
import com.melnevo.ide.commons.findings.IdeTrackedFinding;
import com.melnevo.ide.commons.findings.PreCommitUploadItem;
import com.melnevo.ide.commons.findings.PreCommitUtils;
import com.melnevo.ide.commons.findings.services.IFetchFindingsTaskCache;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.mappings.MappingsNotifications;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.exceptions.MappingExceptionBase;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.PreCommitProblemNotification;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ServerDisabledNotification;
import com.melnevo.ide.commons.notification.impl.UnsupportedTypeNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.plugin.services.UnsupportedTypeException;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.IServerPropertiesCache;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.MelnevoServerManagerUtils;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.vcs.services.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Provides functionality to fetch {@link IdeFinding}s for local resources by contacting Melnevo.
 */
abstract class PreCommitFindingsFetcherBase extends FindingsFetcherBase {

	private static final Logger LOGGER = LogManager.getLogger(PreCommitFindingsFetcherBase.class);
	/**
	 * Message used both for the timeout notification and for the failure recorded on every file
	 * whose result never arrived.
	 */
	private static final String PRE_COMMIT_POLLING_TIME_OUT = "The pre-commit timed out";
	/**
	 * Overall polling budget of three minutes (180000 ms), measured from the moment the first
	 * requests have been sent.
	 */
	private static final long POLLING_TIME_OUT_IN_MILLISECONDS = TimeUnit.MINUTES.toMillis(3);

	/**
	 * Pause between polling rounds. With a value of 5, about 36 rounds fit into the three-minute
	 * budget.
	 */
	private final int pollingIntervalInSec;

	protected final INotificationService notificationService;
	private final ICheckoutFactory checkoutFactory;

	protected final IMelnevoServerManager serverManager;
	private final IServerPropertiesCache serverPropertiesCache;
	protected final IMelnevoConnectorService connectorService;
	private final ITrustedCertificatesService trustedCertificatesStore;
	private final IProxyCredentialsService proxyCredentialsService;
	private final IResourceMappingService resourceMappingService;
	private final IResourceResolutionService resourceResolutionService;
	protected final IFindingFetchStateService fetchFindingStateService;
	protected final IFetchFindingsTaskCache findingsCache;
	/**
	 * Decides whether cached findings may be read before uploading; see readFindingsFromCache.
	 */
	protected final ECacheBehaviour cacheBehaviour;

	PreCommitFindingsFetcherBase(IServiceRegistry serviceRegistry, Collection<ResourceReference> fetchResources,
								 ENotificationCause causeForFetchingFindings, int pollingIntervalInSec,
								 TaskBase ownerTask, ECacheBehaviour cacheBehaviour) {
		super(serviceRegistry, fetchResources, causeForFetchingFindings, ownerTask);

		// Folders are rejected when the fetcher is constructed, so a folder reference fails with
		// IllegalArgumentException before anything is uploaded.
		Preconditions.checkArgument(
				fetchResources.stream().allMatch(ResourceReference::isFile),
				"The PreCommitFindingsFetcher does not support folders as ResourceReference."
		);

		this.pollingIntervalInSec = pollingIntervalInSec;
		this.cacheBehaviour = cacheBehaviour;

		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		this.serverPropertiesCache = serviceRegistry.getService(IServerPropertiesCache.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.trustedCertificatesStore = serviceRegistry.getService(ITrustedCertificatesService.class);
		this.proxyCredentialsService = serviceRegistry.getService(IProxyCredentialsService.class);
		this.resourceMappingService = serviceRegistry.getService(IResourceMappingService.class);
		this.resourceResolutionService = serviceRegistry.getService(IResourceResolutionService.class);
		this.fetchFindingStateService = serviceRegistry.getService(IFindingFetchStateService.class);
		this.findingsCache = serviceRegistry.getService(IFetchFindingsTaskCache.class);
	}

	@Override
	public final void doFetchFindings(Set<ResourceReference> fetchFileResources) throws InterruptedException {
		LOGGER.traceEntry(null, fetchFileResources);

		// Every file starts as pending. Later failure paths filter on isPending, so a file whose
		// outcome was already set in this run keeps that outcome.
		fetchFileResources.forEach(fetchFindingStateService::setFindingsFetchPending);

		// Files answered from the cache or failed during mapping are already settled here and do
		// not appear in uploadItems.
		List<PreCommitUploadItem> uploadItems = calculateUploadItems(fetchFileResources);
		// Sends the requests. Only results that were not immediately finished or globally failed
		// come back for polling, so an empty list skips the loop entirely.
		List<PreCommitResultItems> pendingResults = requestPreCommit(uploadItems);

		// The deadline is only checked before each sleep. A round that starts just before the
		// deadline still sleeps and polls once more, so the real wait can exceed three minutes by
		// about one interval plus the poll time.
		long end = System.currentTimeMillis() + POLLING_TIME_OUT_IN_MILLISECONDS;
		while (!pendingResults.isEmpty() && System.currentTimeMillis() < end) {
			// poll results
			Thread.sleep(TimeUnit.SECONDS.toMillis(pollingIntervalInSec));

			// Each round replaces the list with the results that are still unfinished. Handled
			// results drop out, and a server that is unknown or throws a network error has its
			// items failed and dropped.
			pendingResults = pollPreCommit(pendingResults);

			checkIfTaskCanceled();
		}

		// Items left after the deadline get one ERROR notification for the whole run and a NETWORK
		// failure each.
		if (!pendingResults.isEmpty()) {
			notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
					new PreCommitProblemNotification("POLLING_TIME_OUT", PRE_COMMIT_POLLING_TIME_OUT));
			pendingResults.stream()
					.flatMap(result -> result.getUploadItems().stream())
					.forEach(upload -> fetchFindingStateService.setFindingsFetchFailed(upload.getLocalResource().
									getResource(),
							FindingsFetchFailure.of(EFindingFetchFailureCause.NETWORK, PRE_COMMIT_POLLING_TIME_OUT)));
		}

		LOGGER.traceExit();
	}

	private List<PreCommitUploadItem> calculateUploadItems(Set<ResourceReference> fetchFileResources) {
		LOGGER.traceEntry(null, fetchFileResources);

		List<PreCommitUploadItem> uploadItems = new ArrayList<>();

		for (ResourceReference localResource : fetchFileResources) {
			// A file without a checked-out branch gets a null base branch rather than being
			// skipped.
			String baseBranch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, localResource).orElse(null);
			VcsResourceReference localVcsResource = new VcsResourceReference(localResource, baseBranch);

			ResourceMappingResult mappingResult;
			try {
				// Mapping yields the server, project and remote resource of the file. A mapping
				// exception gives a WARNING notification and a MAPPING failure, and the loop moves
				// on to the next file.
				mappingResult = resourceMappingService.map(localVcsResource);
			} catch (MappingExceptionBase e) {
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.WARNING,
						MappingsNotifications.fromException(e));
				findingStateService.setFindingsFetchFailed(localResource,
						FindingsFetchFailure.of(EFindingFetchFailureCause.MAPPING, "Mapping problem."));
				continue;
			}

			// The connection details are needed here only to derive the pre-commit branch name. An
			// empty result fails just this file with the unknown-server message.
			MelnevoConnectionDetails connectionDetails = MelnevoServerManagerUtils.getConnectionDetailsOrReport(mappingResult.getServerUrl(),
					serverManager, proxyCredentialsService, trustedCertificatesStore, notificationService,
					causeForFetchingFindings, ENotificationSeverity.ERROR).orElse(null);
			if (connectionDetails == null) {
				findingStateService.setFindingsFetchFailed(localResource,
						FindingsFetchFailure.of(EFindingFetchFailureCause.MAPPING,
								String.format("Melnevo server %s unknown.", mappingResult.getServerUrl())));
				continue;
			}

			// The remote resource is moved to a pre-commit branch derived from the server
			// credentials and the mapped remote branch. A remote without a branch passes null.
			String precommitBranch =
                            PreCommitUtils.getPreCommit3BranchName(connectionDetails.getServerCredentials(),
                                                                   mappingResult.getRemoteResource().getBranch().orElse(null));

			try {
                // Missing content means the file no longer exists locally, so a deletion item is
                // built instead of a content change.
                String content = resourceResolutionService.readContents(localVcsResource.getResource()).orElse(null);
                PreCommitUploadItem uploadItem;
                if (content != null) {
                    uploadItem = PreCommitUploadItem.contentChanges(localVcsResource,
                                    mappingResult.getRemoteResource().withNewBranch(precommitBranch), content);
                } else {
                    uploadItem = PreCommitUploadItem.deletion(localVcsResource,
                                   mappingResult.getRemoteResource().withNewBranch(precommitBranch));
                }
				// A cache hit sets the file's findings directly and leaves it out of the upload.
				// The cache is keyed by remote resource and content hash, so changed content
				// misses the cache. Findings cached for another local copy of the remote file point
				// to that copy and are not reused.
				if (readFindingsFromCache(uploadItem)) {
					// Cached files are already marked successful, so they are not uploaded.
					continue;
				}

				uploadItems.add(uploadItem);
			} catch (UnsupportedTypeException e) {
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.WARNING,
						new UnsupportedTypeNotification(localResource));
				LOGGER.catching(e);
				findingStateService.setFindingsFetchFailed(localResource,
						FindingsFetchFailure.of(EFindingFetchFailureCause.MAPPING, e.getMessage()));
			}
		}

		return LOGGER.traceExit(uploadItems);
	}

	private boolean readFindingsFromCache(PreCommitUploadItem uploadItem) {
		// With reading disabled, every item is uploaded even if findings are cached.
		if (cacheBehaviour.shouldRead()) {
			ResourceReference localResource = uploadItem.getLocalResource().getResource();
			List<IdeFinding> cachedFindings = findingsCache
					.getFindings(uploadItem.getRemoteResource(), uploadItem.getContentHash()).orElse(null);
			// An empty cached list passes allMatch trivially, so a cached "no findings" result
			// also counts as a hit and the file becomes successful with zero findings.
			if (cachedFindings != null
					&& cachedFindings.stream().allMatch(finding -> finding.getLocalResource().equals(localResource))) {
				LOGGER.debug("Using cached {} findings for {}.", cachedFindings.size(), localResource);
				findingStateService.setFindingsFetchSuccessful(localResource, FindingsFetchSuccess.of(cachedFindings));
				return true;
			}
		}
		return false;
	}

	private List<PreCommitResultItems> requestPreCommit(List<PreCommitUploadItem> uploads) {
		LOGGER.traceEntry(null, uploads);

		// Requests are grouped by server first. A problem with one server's connection, state or
		// network fails only that server's uploads.
		Map<URI, List<PreCommitUploadItem>> uploadsPerServer =
				uploads.stream().collect(Collectors.groupingBy(PreCommitUploadItem::getServer));

		List<PreCommitResultItems> pendingResults = new ArrayList<>();
		for (Map.Entry<URI, List<PreCommitUploadItem>> entry : uploadsPerServer.entrySet()) {
			URI server = entry.getKey();
			List<PreCommitUploadItem> uploadsForServer = entry.getValue();

			// Connection details are resolved again per server because calculateUploadItems did
			// not keep them.
			MelnevoConnectionDetails connectionDetails = MelnevoServerManagerUtils.getConnectionDetailsOrReport(server,
					serverManager, proxyCredentialsService, trustedCertificatesStore, notificationService,
					causeForFetchingFindings, ENotificationSeverity.ERROR).orElse(null);
			if (connectionDetails == null) {
				uploadsForServer.forEach(upload -> findingStateService.setFindingsFetchFailed(upload.getLocalResource().
								getResource(),
						FindingsFetchFailure.of(EFindingFetchFailureCause.MAPPING,
								String.format("Melnevo server %s unknown.", server))));
				continue;
			}

			// Uploads for a disabled server are failed without a request. The notification uses
			// the DIRECT cause regardless of why the findings were fetched.
			if (!serverManager.isServerEnabled(server)) {
				notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
						new ServerDisabledNotification(server));
				uploadsForServer.forEach(upload -> findingStateService.setFindingsFetchFailed(upload.getLocalResource().
								getResource(),
						FindingsFetchFailure.of(EFindingFetchFailureCause.MAPPING,
								String.format("Melnevo server %s disabled.", server))));
				continue;
			}

			try {
				pendingResults.addAll(requestPrecommitForServer(server, connectionDetails, uploadsForServer));
			} catch (NetworkExceptionBase e) {
				LOGGER.debug(() -> "Network exception for " + server, e);
				IMelnevoConnectorServiceUtils.reportNetworkException(e, server, notificationService,
						causeForFetchingFindings, ENotificationSeverity.ERROR);

				// Only items still pending are failed. Items already settled before the exception,
				// such as those given an artificial limit-violation result or a branch request
				// that was already handled, keep their outcome.
				uploadsForServer.stream()
						.filter(this::isPending)
						.forEach(upload -> findingStateService.setFindingsFetchFailed(upload.getLocalResource().
										getResource(),
								FindingsFetchFailure.of(EFindingFetchFailureCause.NETWORK, e.getMessage())));
			}
		}

		return LOGGER.traceExit(pendingResults);
	}

	private List<PreCommitResultItems> requestPrecommitForServer(
			URI server, MelnevoConnectionDetails connectionDetails, List<PreCommitUploadItem> filteredUploads)
			throws NetworkExceptionBase {
		LOGGER.traceEntry(null, server, connectionDetails, filteredUploads);

		// Limits are loaded before any project is processed, so getUploadLimitsChecker normally
		// sees real server limits. A network error here fails the whole server in
		// requestPreCommit.
		fillServerPropertiesCache(server, connectionDetails);

		// Grouping by project confines a ProjectNotFoundException to that project's uploads, while
		// the loop continues with the other projects.
		Map<String, List<PreCommitUploadItem>> uploadsPerProject =
				filteredUploads.stream().collect(Collectors.groupingBy(PreCommitUploadItem::getMelnevoProject));

		List<PreCommitResultItems> pendingResults = new ArrayList<>();
		for (Map.Entry<String, List<PreCommitUploadItem>> entry : uploadsPerProject.entrySet()) {
			String projectId = entry.getKey();
			List<PreCommitUploadItem> uploadsForProject = entry.getValue();

			try {
				pendingResults.addAll(requestPrecommitForProject(server, connectionDetails, projectId,
						uploadsForProject));
			} catch (ProjectNotFoundException e) {
				LOGGER.debug(() -> "Project " + projectId + " not found", e);
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR
						, new ProjectNotFoundNotification(server, projectId));

				uploadsForProject.stream()
						.filter(this::isPending)
						.forEach(upload -> findingStateService.setFindingsFetchFailed(upload.getLocalResource().
										getResource(),
								FindingsFetchFailure.of(EFindingFetchFailureCause.NETWORK,
										String.format("Project %s does not exist", projectId))));
			}
		}

		return LOGGER.traceExit(pendingResults);
	}

	private void fillServerPropertiesCache(URI server, MelnevoConnectionDetails connectionDetails) throws NetworkExceptionBase {
		// Both limits are fetched from the server when either one is missing, and both are
		// overwritten. Once both are cached, no request is made.
		if (serverPropertiesCache.getMaxPreCommitFileCount(server).isEmpty() ||
				serverPropertiesCache.getMaxPreCommitFileSize(server).isEmpty()) {
			IdePreCommitServerLimits serverLimits = connectorService.getPreCommitServerLimits(connectionDetails);
			serverPropertiesCache.setMaxPreCommitFileCount(server, serverLimits.getMaxPreCommitFileCount());
			serverPropertiesCache.setMaxPreCommitFileSize(server, serverLimits.getMaxPreCommitFileSize());
		}
	}

	private List<PreCommitResultItems> requestPrecommitForProject(URI server,
																  MelnevoConnectionDetails connectionDetails, String projectId, List<PreCommitUploadItem> filteredUploads) throws NetworkExceptionBase, ProjectNotFoundException {
		LOGGER.traceEntry(null, server, connectionDetails, projectId, filteredUploads);

		// The check uses only locally cached limits, so uploads the server would reject are
		// settled without a request.
		LocalUploadLimitsChecker uploadLimitsChecker = getUploadLimitsChecker(server);
		LocalUploadLimitsChecker.Result localUploadLimitCheckResult = uploadLimitsChecker.check(filteredUploads);

		List<PreCommitUploadItem> nonLimitViolatingUploads = filteredUploads;
		if (localUploadLimitCheckResult.foundAnyViolation()) {
			List<PreCommitUploadItem> uploadsViolatingUploadLimit = localUploadLimitCheckResult.getViolatingUploadItems();
			LOGGER.trace("Uploads violating upload limit based on local information: {}",
					uploadsViolatingUploadLimit);

			// The violating items are settled through the same path as server results, using an
			// artificial result. Its return value is ignored because that result is not polled.
			handlePreCommitResult(uploadsViolatingUploadLimit, localUploadLimitCheckResult.createArtificialResultForViolations());
			nonLimitViolatingUploads = localUploadLimitCheckResult.getNonViolatingUploadItems();
		}

		List<PreCommitResultItems> pendingResults = new ArrayList<>();

		// Uploads are grouped by local branch. Items without a branch share the Optional.empty key
		// and are sent with a null branch.
		Map<Optional<String>, List<PreCommitUploadItem>> uploadsPerBranch = nonLimitViolatingUploads
				.stream().collect(Collectors.groupingBy(item -> item.getLocalResource().getBranch()));
		for (Map.Entry<Optional<String>, List<PreCommitUploadItem>> entry : uploadsPerBranch.entrySet()) {
			String branch = entry.getKey().orElse(null);
			List<PreCommitUploadItem> uploadsForBranch = entry.getValue();

			pendingResults.addAll(requestPreCommitForBranch(server, connectionDetails, projectId, branch,
					uploadsForBranch));
		}

		return LOGGER.traceExit(pendingResults);
	}

	private List<PreCommitResultItems> requestPreCommitForBranch(URI server,
																 MelnevoConnectionDetails connectionDetails, String projectId, String branch,
																 List<PreCommitUploadItem> uploadsForBranch) throws NetworkExceptionBase, ProjectNotFoundException {
		LOGGER.traceEntry(null, server, connectionDetails, projectId, uploadsForBranch);

		// Upload data is built per branch request, immediately before the request, as
		// buildPreCommitUploadData asks.
		Map<CodePath, @Nullable String> uploadData = buildPreCommitUploadData(uploadsForBranch);

		// One request carries all items of this branch. The returned result holds the token that
		// later polls use.
		IdePreCommitResult preCommitResult = connectorService.requestPreCommit3Result(connectionDetails, projectId,
				branch, uploadData);

		LOGGER.debug("Request result: {}", preCommitResult);

		// A result that is already finished or globally failed is settled now and returns an empty
		// list. Otherwise the result and its items are returned to be polled as one group.
		boolean resultWasHandled = handlePreCommitResult(uploadsForBranch, preCommitResult);
		if (!resultWasHandled) {
			return LOGGER.traceExit(List.of(new PreCommitResultItems(preCommitResult, uploadsForBranch)));
		} else {
			return LOGGER.traceExit(Collections.emptyList());
		}
	}

	private LocalUploadLimitsChecker getUploadLimitsChecker(URI serverUri) {
		// A missing limit falls back to Integer.MAX_VALUE, which disables that check. For example,
		// a cached count limit of 50 with no cached size limit checks only the file count.
		int maxFileCount = serverPropertiesCache.getMaxPreCommitFileCount(serverUri).orElse(Integer.MAX_VALUE);
		int maxFileSize = serverPropertiesCache.getMaxPreCommitFileSize(serverUri).orElse(Integer.MAX_VALUE);
		return new LocalUploadLimitsChecker(maxFileCount, maxFileSize);
	}

	private List<PreCommitResultItems> pollPreCommit(List<PreCommitResultItems> pendingResults) {
		LOGGER.traceEntry(null, pendingResults);

		// Polling is regrouped by server on every round, and connection details are looked up each
		// time. A server that becomes unknown between rounds fails its remaining items with the
		// MAPPING cause.
		Map<URI, List<PreCommitResultItems>> pendingResultsPerServer =
				pendingResults.stream().collect(Collectors.groupingBy(PreCommitResultItems::getServer));

		List<PreCommitResultItems> stillPendingResults = new ArrayList<>();
		for (Map.Entry<URI, List<PreCommitResultItems>> entry : pendingResultsPerServer.entrySet()) {
			URI server = entry.getKey();
			List<PreCommitResultItems> results = entry.getValue();

			MelnevoConnectionDetails connectionDetails = MelnevoServerManagerUtils.getConnectionDetailsOrReport(server,
					serverManager, proxyCredentialsService, trustedCertificatesStore, notificationService,
					causeForFetchingFindings, ENotificationSeverity.ERROR).orElse(null);
			if (connectionDetails == null) {
				results.stream()
						.flatMap(result -> result.getUploadItems().stream())
						.forEach(upload -> findingStateService.setFindingsFetchFailed(upload.getLocalResource().
										getResource(),
								FindingsFetchFailure.of(EFindingFetchFailureCause.MAPPING,
										String.format("Melnevo server %s unknown.", server))));
				continue;
			}

			try {
				stillPendingResults.addAll(pollPreCommitForServer(server, connectionDetails, results));
			} catch (NetworkExceptionBase e) {
				LOGGER.debug(() -> "Network exception for " + server, e);

				IMelnevoConnectorServiceUtils.reportNetworkException(e, server, notificationService,
						causeForFetchingFindings, ENotificationSeverity.ERROR);
				// Again only pending items are failed, so groups already handled earlier in this
				// round on the same server keep their outcome.
				results.stream()
						.flatMap(result -> result.getUploadItems().stream())
						.filter(this::isPending)
						.forEach(upload -> findingStateService.setFindingsFetchFailed(upload.getLocalResource().
										getResource(),
								FindingsFetchFailure.of(EFindingFetchFailureCause.NETWORK, e.getMessage())));
			}
		}

		return LOGGER.traceExit(stillPendingResults);
	}

	private List<PreCommitResultItems> pollPreCommitForServer(URI server,
															  MelnevoConnectionDetails connectionDetails,
															  List<PreCommitResultItems> pendingResultsToPoll) throws NetworkExceptionBase {
		LOGGER.traceEntry(null, server, connectionDetails, pendingResultsToPoll);

		// Grouping by project mirrors the request side. PreCommitResultItems reads the project
		// from its first item, which is valid because each group was created from a single
		// project.
		Map<String, List<PreCommitResultItems>> resultsPerProject =
				pendingResultsToPoll.stream()
						.collect(Collectors.groupingBy(PreCommitResultItems::getMelnevoProject));
		List<PreCommitResultItems> stillPendingResults = new ArrayList<>();
		for (Map.Entry<String, List<PreCommitResultItems>> entry : resultsPerProject.entrySet()) {
			String projectId = entry.getKey();
			List<PreCommitResultItems> results = entry.getValue();

			stillPendingResults.addAll(
					pollPreCommitForProject(server, connectionDetails, projectId, results));
		}

		return LOGGER.traceExit(stillPendingResults);
	}

	private List<PreCommitResultItems> pollPreCommitForProject(URI server,
															   MelnevoConnectionDetails connectionDetails, String projectId,
															   List<PreCommitResultItems> pendingResultsToPoll) throws NetworkExceptionBase {
		LOGGER.traceEntry(null, server, connectionDetails, pendingResultsToPoll);

		List<PreCommitResultItems> stillPendingResults = new ArrayList<>();
		// Each pending group is polled on its own with its own token. A network exception on one
		// group stops polling for the rest of this server in this round.
		for (PreCommitResultItems pendingResultToPoll : pendingResultsToPoll) {
			List<PreCommitUploadItem> uploads = pendingResultToPoll.getUploadItems();
			// The token comes from the latest result of this group, so each round polls with the
			// token returned by the previous one.
			String token = pendingResultToPoll.getPreCommitResult().getToken();

			// The poll asks for exactly the remote paths of this group's uploads.
			List<CodePath> allUniformPaths =
					uploads.stream().map(item -> item.getRemoteResource().getCodePath())
							.collect(Collectors.toList());

			IdePreCommitResult preCommitResult = connectorService
					.pollPreCommit3Result(connectionDetails, projectId, token, allUniformPaths);
			LOGGER.debug("Polling result {} of {}", preCommitResult, pendingResultToPoll);

			boolean resultWasHandled = handlePreCommitResult(uploads, preCommitResult);
			if (!resultWasHandled) {
				// The new result replaces the old one for the next round. The upload list stays
				// the same.
				stillPendingResults.add(new PreCommitResultItems(preCommitResult, uploads));
			}
		}
		return LOGGER.traceExit(stillPendingResults);
	}

	/**
	 * Checks if the pre-commit result can be handled. Possible situations are global errors (i.e. the whole
	 * pre-commit failed), the results are ready to be handled or result is still pending.
	 *
	 * @return true if the pre-commit result can be handled now and does not need to be polled.
	 */
	private boolean handlePreCommitResult(List<PreCommitUploadItem> uploads, IdePreCommitResult preCommitResult) {
		// Add information and error items

		for (IdePreCommitResult.PreCommitErrorDetail detail : preCommitResult.getGlobalErrorDetails()) {
			// Notifications are raised before deciding whether the result is final, so they are
			// also raised for results that are still being polled.
			notificationService.reportNotification(causeForFetchingFindings,
					getSeverity(detail),
					new PreCommitProblemNotification
							(detail.getType(), detail.getMessage()));
		}
		for (CodePath path : preCommitResult.getAnalyzedPathsWithErrors()) {
			for (IdePreCommitResult.PreCommitErrorDetail detail : preCommitResult.getErrors(path)) {
				// Per-file errors whose type maps to a known file analysis warning type get no
				// notification. Only unrecognized types are reported.
				if (FileAnalysisWarning.EWarningType.fromApiTypeString(detail.getType()).isEmpty()) {
					notificationService.reportNotification(causeForFetchingFindings,
							getSeverity(detail),
							new PreCommitProblemNotification
									(detail.getType(), detail.getMessage()));
				}
			}
		}

		// Global errors are checked before completion, so a finished result that carries global
		// errors is treated as a failure, not as a normal result.
		if (preCommitResult.hasGlobalErrors()) {
			handleGlobalErrorResults(preCommitResult, uploads);
			return true;
		} else if (preCommitResult.isFinished()) {
			handleResults(preCommitResult, uploads);
			return true;
		} else {
			// retry later
			return false;
		}
	}

	private static ENotificationSeverity getSeverity(IdePreCommitResult.PreCommitErrorDetail detail) {
		// Details that invalidate results become ERROR notifications. All others become WARNING.
		if (detail.invalidatesResults()) {
			return ENotificationSeverity.ERROR;
		}
		return ENotificationSeverity.WARNING;
	}

	private void handleGlobalErrorResults(
			IdePreCommitResult preCommitResult, Collection<PreCommitUploadItem> uploadItems) {
		// Each analyzed path is matched to its upload and failed with the API cause. Findings that
		// were still resolved are attached to the failure rather than dropped.
		for (CodePath remotePath : preCommitResult.getAllAnalyzedPaths()) {
			PreCommitUploadItem correspondingUpload = getCorrespondingUploadItem(uploadItems, remotePath);
			List<IdeFinding> resolvedFindings = resolveFindings(preCommitResult, correspondingUpload, remotePath);

			fetchFindingStateService.setFindingsFetchFailed(
					correspondingUpload.getLocalResource().getResource(),
					FindingsFetchFailure.of(EFindingFetchFailureCause.API, preCommitResult.getSquashedGlobalErrors(),
							resolvedFindings));
		}
	}

	protected static PreCommitUploadItem getCorrespondingUploadItem(Collection<PreCommitUploadItem> uploadItems,
																	CodePath remotePath) {
		// onlyElement throws if no upload or more than one upload has this remote path. The caller
		// therefore relies on remote paths being unique within a group and on every analyzed path
		// belonging to one of its uploads.
		return uploadItems.stream()
				.filter(item -> item.getRemoteResource().getCodePath().equals(remotePath))
				.collect(MoreCollectors.onlyElement());
	}

	protected static List<IdeFinding> resolveFindings(IdePreCommitResult preCommitResult,
													  PreCommitUploadItem uploadItem, CodePath remotePath) {
		// The path must be that of the given upload. Passing a mismatched pair throws
		// IllegalArgumentException.
		Preconditions.checkArgument(remotePath.equals(uploadItem.getRemoteResource().getCodePath()));

		List<IdeFinding> result = new ArrayList<>();
		Collection<IdeTrackedFinding> findingDtos = preCommitResult.getFindings(remotePath);
		for (IdeTrackedFinding findingDto : findingDtos) {
			// Each finding must also carry the same path. A finding for another file throws rather
			// than being attached to the wrong local resource.
			Preconditions.checkArgument(
					Objects.equals(findingDto.codePath, uploadItem.getRemoteResource().getCodePath()),
					"UniformPath of DTO and RemoteResource need to match.");

			@Nullable String baseBranch = null;
			IdeCommit birthCommit = findingDto.birthCommit;
			// The base branch comes from the birth commit's branch name. A finding without a birth
			// commit, or with a commit that has no branch name, gets null.
			if (birthCommit != null) {
				baseBranch = birthCommit.getBranchName().orElse(null);
			}

			// Findings that extractFinding cannot turn into an IdeFinding come back empty and are
			// dropped without error.
			IdeFindingUtils.extractFinding(findingDto, baseBranch,
					uploadItem.getLocalResource().getResource(),
					uploadItem.getRemoteResource()).ifPresent(result::add);
		}

		return result;
	}

	/**
	 * Reads the relevant contents into memory as needed for the pre-commit to take place. Therefore, should only
	 * be called when really needed, i.e. as late as possible!
	 */
	protected abstract Map<CodePath, @Nullable String> buildPreCommitUploadData(List<PreCommitUploadItem> uploadItems);

	/**
	 * Handles the given pre-commit result according to the implementation.
	 */
	protected abstract void handleResults(
			IdePreCommitResult preCommitResult, Collection<PreCommitUploadItem> uploadItems);

	private boolean isPending(PreCommitUploadItem uploadItem) {
		// Reads the state set by doFetchFindings and the failure paths, keyed by the item's local
		// resource.
		return fetchFindingStateService.isPending(uploadItem.getLocalResource().getResource());
	}

	/**
	 * Associates one or several {@link PreCommitUploadItem}s to a {@link IdePreCommitResult}. The group of {@link
	 * PreCommitUploadItem} was posted at once, so will be polled as a group.
	 */
	@VisibleForTesting
	final static class PreCommitResultItems {
		/**
		 * Result of the last request or poll for this group; its token is used for the next poll.
		 */
		private final IdePreCommitResult preCommitResult;
		/**
		 * Items sent together in one request; each of them shares the server and project of the
		 * first.
		 */
		private final List<PreCommitUploadItem> uploadItems;

		private PreCommitResultItems(IdePreCommitResult preCommitResult, List<PreCommitUploadItem> uploadItems) {
			// The list must not be empty because getServer and getMelnevoProject read the first
			// item. The groups are built from per-server and per-project lists, so every item
			// shares that server and project.
			Preconditions.checkArgument(!uploadItems.isEmpty());
			this.preCommitResult = preCommitResult;
			this.uploadItems = uploadItems;
		}

		private IdePreCommitResult getPreCommitResult() {
			return preCommitResult;
		}

		private List<PreCommitUploadItem> getUploadItems() {
			return uploadItems;
		}

		private URI getServer() {
			// The server is read from the first item. Every item was grouped by server before the
			// group was built, so this holds for all of them.
			return uploadItems.stream().findFirst()
					.orElseThrow(IllegalStateException::new).getServer();
		}

		private String getMelnevoProject() {
			return uploadItems.stream().findFirst()
					.orElseThrow(IllegalStateException::new).getMelnevoProject();
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (other == null || getClass() != other.getClass()) {
				return false;
			}
			PreCommitResultItems that = (PreCommitResultItems) other;
			// Equality covers both the result and the exact upload list, so a group with a new
			// poll result is a different value from the one it replaced.
			return Objects.equals(preCommitResult, that.preCommitResult) &&
					Objects.equals(uploadItems, that.uploadItems);
		}

		@Override
		public int hashCode() {
			return Objects.hash(preCommitResult, uploadItems);
		}

		@Override
		public String toString() {
			// Builds the string from the fields by reflection, so the debug output of polling
			// shows both the result and its items.
			return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
		}
	}

}
