/*
 * Fetches findings from a Melnevo server for selected files and folders, and serves files from the
 * findings cache when allowed. doFetchFindings first widens folder selections with the mapping
 * roots found below them and marks every resource pending. It then maps each resource to a remote
 * project and branch, using the project's default branch when nothing is checked out. Remaining
 * mappings are grouped by server, project and branch and fetched with one request per resource,
 * trying the pre-commit branch first when enabled. Each resource ends as a success or failure in
 * the shared fetch state service, and failures are also reported through the notification service.
 */
package com.melnevo.ide.commons.findings.tasks.fetcher;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorServiceUtils;
import com.melnevo.ide.commons.findings.EFindingFetchFailureCause;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeFindingUtils;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdeTrackedFinding;
import com.melnevo.ide.commons.findings.PreCommitUtils;
import com.melnevo.ide.commons.findings.services.IFetchFindingsTaskCache;
import com.melnevo.ide.commons.mappings.MappingsNotifications;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.exceptions.MappingExceptionBase;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.ResourceReferenceUtils;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ServerDisabledNotification;
import com.melnevo.ide.commons.notification.impl.MelnevoBranchNotFoundNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.MelnevoServerManagerUtils;
import com.melnevo.ide.commons.vcs.services.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Fetches findings for the selected resources from Melnevo, optionally using the findings cache.
 */
public class LiveFindingsFetcher extends FindingsFetcherBase {

	private static final Logger LOGGER = LogManager.getLogger(LiveFindingsFetcher.class);
	protected final INotificationService notificationService;
	protected final IMelnevoConnectorService connectorService;
	private final ITrustedCertificatesService trustedCertificatesStore;
	private final IProxyCredentialsService proxyCredentialsService;
	private final ICheckoutFactory checkoutFactory;
	private final IMelnevoServerManager serverManager;
	private final IResourceMappingService resourceMappingService;
	private final IFetchFindingsTaskCache findingsCache;
	/**
	 * Decides whether mapped resources are read from the cache and whether fetched file findings
	 * are written to it; folder results are never written.
	 */
	private final ECacheBehaviour cacheBehaviour;
	/**
	 * When true, each branch group is first fetched from its pre-commit counterpart and falls back
	 * to the plain branch if the server reports that branch missing.
	 */
	private final boolean usePrecommitBranch;

	public LiveFindingsFetcher(
			IServiceRegistry serviceRegistry,
			Collection<ResourceReference> fetchResources,
			ENotificationCause causeForFetchingFindings,
			TaskBase ownerTask,
			ECacheBehaviour cacheBehaviour,
			boolean usePrecommitBranch
	) {
		super(serviceRegistry, fetchResources, causeForFetchingFindings, ownerTask);
		// Required non-null because readFindingsFromCache and fetchFindingsForBranch dereference
		// it for every mapped resource.
		this.cacheBehaviour = Objects.requireNonNull(cacheBehaviour);
		this.usePrecommitBranch = usePrecommitBranch;
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.trustedCertificatesStore = serviceRegistry.getService(ITrustedCertificatesService.class);
		this.proxyCredentialsService = serviceRegistry.getService(IProxyCredentialsService.class);
		this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		this.resourceMappingService = serviceRegistry.getService(IResourceMappingService.class);
		this.findingsCache = serviceRegistry.getService(IFetchFindingsTaskCache.class);
	}

	@Override
	public void doFetchFindings(Set<ResourceReference> fetchResources) throws InterruptedException {
		LOGGER.traceEntry(null, fetchResources);
		// The widened set, not the original selection, is what gets marked pending, mapped and
		// fetched.
		Set<ResourceReference> actualFetchResources = determineActualFetchResources(fetchResources);
		performFetch(actualFetchResources);
		LOGGER.traceExit();
	}

	/**
	 * Adds the potential mapping roots below selected folders to the selected resources.
	 */
	private Set<ResourceReference> determineActualFetchResources(Set<ResourceReference> resources) {
		LOGGER.traceEntry(null, resources);
		// Starts from a copy so the selected resources themselves always stay in the result.
		Set<ResourceReference> fetchRoots = new HashSet<>(resources);
		for (ResourceReference resource : resources.stream().filter(ResourceReference::isFolder)
				.collect(Collectors.toList())) {
			// Only roots at or below the folder are kept. For a selected folder p with potential
			// roots p/sub and q, only p/sub is added; duplicates merge in the set.
			Set<ResourceReference> additionalRoots = resourceMappingService.findPotentialMappingRoots(resource).stream()
					.filter(root -> root.isAtOrBelow(resource)).collect(Collectors.toSet());
			LOGGER.debug("Found new roots {} under {}", additionalRoots, resource);
			fetchRoots.addAll(additionalRoots);
		}
		return LOGGER.traceExit(fetchRoots);
	}

	private void performFetch(Set<ResourceReference> fetchResources) throws InterruptedException {
		LOGGER.traceEntry(null, fetchResources);

		// Every resource is marked pending before mapping, so each later step can complete or fail
		// it. The isPending filters below rely on this so they don't overwrite results that were
		// already set.
		fetchResources.forEach(findingStateService::setFindingsFetchPending);

		// Resources whose mapping failed, or whose findings came from the cache, are already
		// settled at this point and are absent from the returned list.
		List<ResourceMappingResult> successfulMappingResults = tryToMapResources(fetchResources);

		// Grouping by server means connection details and the enabled check are resolved once per
		// server instead of once per resource.
		Map<URI, List<ResourceMappingResult>> resultsByServer = successfulMappingResults.stream()
				.collect(Collectors.groupingBy(ResourceMappingResult::getServerUrl));
		for (Map.Entry<URI, List<ResourceMappingResult>> entry : resultsByServer.entrySet()) {
			URI server = entry.getKey();
			MelnevoConnectionDetails connectionDetails = MelnevoServerManagerUtils
					.getConnectionDetailsOrReport(server, serverManager, proxyCredentialsService,
							trustedCertificatesStore, notificationService, causeForFetchingFindings,
							ENotificationSeverity.ERROR)
					.orElse(null);
			List<ResourceMappingResult> mappingResults = entry.getValue();
			// For an unknown server, getConnectionDetailsOrReport has already issued the
			// notification, so only the resource states are set here.
			if (connectionDetails == null) {
				mappingResults.forEach(mapping -> findingStateService.setFindingsFetchFailed(
						mapping.getLocalResource().getResource(),
						FindingsFetchFailure.of(EFindingFetchFailureCause.MAPPING,
								String.format("Melnevo server %s unknown.", server))));
			} else if (!serverManager.isServerEnabled(server)) {
				// A disabled server raises a notification and fails its resources without a request.
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
						new ServerDisabledNotification(server));
				mappingResults.forEach(mapping -> findingStateService.setFindingsFetchFailed(
						mapping.getLocalResource().getResource(),
						FindingsFetchFailure.of(EFindingFetchFailureCause.MAPPING,
								String.format("Melnevo server %s disabled.", server))));
			} else {
				try {
					// A network error ends the remaining projects of this server only; the loop
					// still goes on to the other servers.
					fetchFindingsForServer(connectionDetails, mappingResults);
				} catch (NetworkExceptionBase e) {
					LOGGER.catching(e);
					IMelnevoConnectorServiceUtils.reportNetworkException(e, server, notificationService,
							causeForFetchingFindings, ENotificationSeverity.ERROR);
					// Only still-pending resources are failed, so resources already fetched from
					// this server before the error keep their success.
					mappingResults.stream().filter(this::isPending)
							.forEach(
									mapping -> findingStateService.setFindingsFetchFailed(
											mapping.getLocalResource().getResource(),
											FindingsFetchFailure.of(EFindingFetchFailureCause.NETWORK, e.getMessage())
									));
				}
			}
		}
		LOGGER.traceExit();
	}

	private List<ResourceMappingResult> tryToMapResources(Set<ResourceReference> resources) {
		LOGGER.traceEntry(null, resources);
		List<ResourceMappingResult> successfulMappingResults = new ArrayList<>();

		for (ResourceReference resource : resources) {
			// Null when no branch is checked out for the resource; that case is resolved to the
			// remote default branch after mapping.
			String baseBranch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, resource).orElse(null);
			VcsResourceReference vcsResourceReference = new VcsResourceReference(resource, baseBranch);

			ResourceMappingResult mappingResult = null;
			try {
				mappingResult = resourceMappingService.map(vcsResourceReference);
			} catch (MappingExceptionBase e) {
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.WARNING,
						MappingsNotifications.fromException(e));
				// A mapping failure raises only a warning and fails just this resource; the loop
				// continues with the next one.
				findingStateService.setFindingsFetchFailed(resource,
						FindingsFetchFailure.of(EFindingFetchFailureCause.MAPPING, "Mapping problem."));
				continue;
			}

			if (baseBranch == null) {
				// without a checked-out branch, Melnevo's default branch is used
				String remoteBranch = getDefaultBranch(mappingResult);
				if (remoteBranch == null) {
					// failure state has already been set in getDefaultBranch
					continue;
				}
				// The mapping result is rebuilt with the default branch so that the later grouping
				// by branch sees a concrete branch.
				mappingResult = new ResourceMappingResult(
						mappingResult.getLocalResource(),
						mappingResult.getRemoteResource().withNewBranch(remoteBranch));
			}

			// A cache hit is reported as a success right away and never reaches the server. Only
			// cache misses are returned, so the result holds mapped, uncached resources, not every
			// successful mapping. Findings cached for another local copy of the remote file point to
			// that copy and are not reused.
			List<IdeFinding> findings = readFindingsFromCache(mappingResult.getRemoteResource());
			// An empty cached list counts as a hit, because allMatch is true when there are no
			// findings, so the resource succeeds with zero findings.
			if (findings != null && findings.stream().allMatch(finding -> finding.getLocalResource().equals(resource))) {
				findingStateService.setFindingsFetchSuccessful(
						resource,
						FindingsFetchSuccess.of(findings));
			} else {
				successfulMappingResults.add(mappingResult);
			}
		}

		return LOGGER.traceExit(successfulMappingResults);
	}

	/**
	 * Gets the default branch of the Melnevo project. If the connection to Melnevo fails, an error notification
	 * is issued and null is returned.
	 */
	private @Nullable String getDefaultBranch(ResourceMappingResult mappingResult) {
		// Connection details are resolved per resource here, separately from the per-server lookup
		// in performFetch, because this runs during mapping, before any grouping.
		URI server = mappingResult.getServerUrl();
		MelnevoConnectionDetails connectionDetails = MelnevoServerManagerUtils
				.getConnectionDetailsOrReport(server, serverManager, proxyCredentialsService,
						trustedCertificatesStore, notificationService, causeForFetchingFindings,
						ENotificationSeverity.ERROR)
				.orElse(null);

		if (connectionDetails == null) {
			findingStateService.setFindingsFetchFailed(
					mappingResult.getLocalResource().getResource(),
					FindingsFetchFailure.of(EFindingFetchFailureCause.MAPPING,
							String.format("Melnevo server %s unknown.", server)));
			return null;
		}

		try {
			return connectorService.getDefaultBranch(connectionDetails, mappingResult.getProjectId());
		} catch (NetworkExceptionBase e) {
			LOGGER.catching(e);
			// A network error during the branch lookup fails only this resource, with cause
			// NETWORK.
			IMelnevoConnectorServiceUtils.reportNetworkException(e, server, notificationService,
					causeForFetchingFindings, ENotificationSeverity.ERROR);
			findingStateService.setFindingsFetchFailed(
					mappingResult.getLocalResource().getResource(),
					FindingsFetchFailure.of(EFindingFetchFailureCause.NETWORK, e.getMessage()));
			return null;
		}
	}

	private @Nullable List<IdeFinding> readFindingsFromCache(RemoteResourceReference remoteResource) {
		// With reading disabled the cache is never consulted, and every mapped resource goes to
		// the server.
		if (cacheBehaviour.shouldRead()) {
			// The second argument is null here and also in updateFindings when writing, so reads
			// and writes use the same key.
			List<IdeFinding> cachedFindings = findingsCache.getFindings(remoteResource, null).orElse(null);
			if (cachedFindings != null) {
				LOGGER.debug("Using cached {} findings for {}.", cachedFindings.size(), remoteResource.getCodePath());
				return cachedFindings;
			}
		}
		return null;
	}

	private void fetchFindingsForServer(
			MelnevoConnectionDetails connectionDetails,
			List<ResourceMappingResult> resultsOfServer
	) throws NetworkExceptionBase, InterruptedException {
		// Grouping by project means a ProjectNotFoundException fails only that project's
		// resources, and the next project is still fetched.
		Map<String, List<ResourceMappingResult>> resultsByProject = resultsOfServer.stream()
				.collect(Collectors.groupingBy(ResourceMappingResult::getProjectId));
		for (Map.Entry<String, List<ResourceMappingResult>> entry : resultsByProject.entrySet()) {
			String projectId = entry.getKey();
			List<ResourceMappingResult> mappingResults = entry.getValue();
			try {

				fetchFindingsForProject(connectionDetails, projectId, mappingResults);

			} catch (ProjectNotFoundException e) {
				LOGGER.debug("Project is not known to the Melnevo server", e);
				mappingResults.stream().filter(this::isPending)
						.forEach(
								mapping -> findingStateService.setFindingsFetchFailed(
										mapping.getLocalResource().getResource(),
										FindingsFetchFailure.of(EFindingFetchFailureCause.NETWORK,
												"Project is not known to the Melnevo server")));
				// The server URL is taken from the credentials because only the connection details
				// are available in this method.
				URI server = connectionDetails.getServerCredentials().getServerUrl();
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
						new ProjectNotFoundNotification(server, projectId));
			}
		}
	}

	private void fetchFindingsForProject(
			MelnevoConnectionDetails connectionDetails,
			String projectId,
			List<ResourceMappingResult> resultsOfProject
	) throws ProjectNotFoundException, NetworkExceptionBase, InterruptedException {
		Map<Optional<String>, List<ResourceMappingResult>> resultsByBranch = resultsOfProject.stream()
				.collect(Collectors.groupingBy(mapping -> mapping.getRemoteResource().getBranch()));
		for (Map.Entry<Optional<String>, List<ResourceMappingResult>> entry : resultsByBranch.entrySet()) {
			// An absent branch throws IllegalArgumentException, which fetchFindings does not
			// catch, so it ends the whole fetch instead of failing single resources.
			Preconditions.checkArgument(entry.getKey().isPresent(), "No branch found in Melnevo for resources '%s'",
					entry.getValue());
			String branch = entry.getKey().get();
			List<ResourceMappingResult> mappingResults = entry.getValue();

			if (usePrecommitBranch) {
				try {
					// On success the plain branch is skipped. A BranchNotFoundException falls back
					// to the plain branch and refetches every resource of the group there.
					fetchFindingsForBranch(connectionDetails, projectId, branch, mappingResults, true);
					continue;
				} catch (BranchNotFoundException e) {
					// fall through intended since maybe normal branches exist.
					LOGGER.debug("Pre-Commit branch {} does not exist.", e.getBranch());
				}
			}

			// Cancellation is checked between the pre-commit attempt and the plain fetch, and
			// again after each branch. A canceled task therefore stops at branch boundaries, not
			// in the middle of a request.
			checkIfTaskCanceled();

			try {
				fetchFindingsForBranch(connectionDetails, projectId, branch, mappingResults, false);
			} catch (BranchNotFoundException e) {
				// Failing only pending resources keeps the successes of resources fetched earlier
				// in this branch group.
				mappingResults.stream().filter(this::isPending)
						.forEach(
								mapping -> findingStateService.setFindingsFetchFailed(
										mapping.getLocalResource().getResource(),
										FindingsFetchFailure.of(EFindingFetchFailureCause.API,
												String.format("Branch %s not found", e.getBranch()))));
				URI server = connectionDetails.getServerCredentials().getServerUrl();
				notificationService.reportNotification(causeForFetchingFindings, ENotificationSeverity.ERROR,
						new MelnevoBranchNotFoundNotification(server, projectId, branch));
			}

			checkIfTaskCanceled();
		}
	}

	private void fetchFindingsForBranch(
			MelnevoConnectionDetails connectionDetails,
			String projectId,
			String branch,
			List<ResourceMappingResult> resultsOfBranch,
			boolean onPrecommitBranch
	) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		for (ResourceMappingResult mappingResult : resultsOfBranch) {
			RemoteResourceReference remoteResource = mappingResult.getRemoteResource();
			if (onPrecommitBranch) {
				// The pre-commit variant is derived per resource from the server credentials. The
				// branch is then replaced with its branch, so both the request and the extracted
				// findings name the pre-commit branch.
				remoteResource = PreCommitUtils.onPrecommitBranch(remoteResource,
						connectionDetails.getServerCredentials());
				branch = remoteResource.getBranch().orElse(null);
			}
			IdeFindingsWithCount fetchedFindings = connectorService.getFindings(
					connectionDetails, projectId, remoteResource.getCodePath(), true, IdeCommit.head(branch),
					remoteResource.isFolder());
			List<IdeTrackedFinding> findingDtos = fetchedFindings.findings;
			LOGGER.debug("Got {} findings.", findingDtos.size());
			ResourceReference localResource = mappingResult.getLocalResource().getResource();
			List<IdeFinding> findings;
			// Only file results are written to the cache; folder results are split into per-file
			// findings but never cached.
			if (localResource.isFile()) {
				findings = IdeFindingUtils
						.extractFindings(findingDtos, branch, localResource, remoteResource);
				if (cacheBehaviour.shouldWrite()) {
					LOGGER.debug("Writing {} findings for {} to the cache.", findings.size(), localResource);
					findingsCache.updateFindings(remoteResource, null, findings);
				}
			} else {
				findings = extractFolderFindings(findingDtos, branch, localResource, remoteResource);
			}
			// Each resource's state is set right after its own request, so a failure on a later
			// resource leaves the earlier ones successful.
			findingStateService.setFindingsFetchSuccessful(localResource, FindingsFetchSuccess.of(findings));
		}
	}

	private static List<IdeFinding> extractFolderFindings(
			List<IdeTrackedFinding> findingDtos,
			String branch,
			ResourceReference folderResource,
			RemoteResourceReference remoteFolder
	) {
		List<IdeFinding> findings = new ArrayList<>();
		for (IdeTrackedFinding findingDto : findingDtos) {
			CodePath findingsPath = findingDto.codePath;
			// Findings outside the remote folder's path are logged and dropped instead of failing
			// the whole folder.
			if (!findingsPath.hasPrefix(remoteFolder.getCodePath())) {
				LOGGER.warn("Could not extract finding from DTO: {}", findingDto);
				continue;
			}

			// Example: a remote folder src/main and a finding path src/main/a/B.java give the
			// relative path a/B.java, which is resolved inside the local folder resource.
			ResourceReference localFileResource = ResourceReferenceUtils.resolveFile(folderResource,
					findingsPath.removePrefix(remoteFolder.getCodePath()));
			// The remote file reference keeps the folder's server, project and branch, combined
			// with the finding's full path.
			RemoteResourceReference remoteFileResource = RemoteResourceReference.forFile(
					remoteFolder.getServerUrl(),
					remoteFolder.getMelnevoProject(),
					remoteFolder.getBranch().orElse(null),
					findingsPath);

			// extractFinding may return empty, and such findings are skipped without a log entry.
			IdeFindingUtils.extractFinding(findingDto, branch, localFileResource, remoteFileResource)
					.ifPresent(findings::add);
		}
		return findings;
	}

	/**
	 * Used as a stream filter in every error path, so that only resources not yet completed get a
	 * failure.
	 */
	private boolean isPending(ResourceMappingResult mappingResult) {
		return findingStateService.isPending(mappingResult.getLocalResource().getResource());
	}
}
