/*
 * Checks a local folder's IDE configuration against Melnevo servers and turns each problem it
 * finds into an ERROR notification instead of throwing. run looks up potential mapping roots under
 * the folder. mapRoots then maps each root with its checked-out branch, reporting and dropping
 * roots whose mapping fails. validateResourceTypesOfMappingRoots checks each surviving mapping's
 * server: that it is enabled, that connection details can be built, and that it holds a folder at
 * the mapped path. All notifications use cause DIRECT, and the services come from the registry
 * once, in the constructor.
 */
package com.melnevo.ide.commons.mappings.tasks;

import static com.melnevo.ide.commons.notification.ENotificationCause.DIRECT;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.mappings.EResourceType;
import com.melnevo.ide.commons.mappings.MappingsNotifications;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.exceptions.MappingExceptionBase;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ConnectionFailureNotification;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ServerDisabledNotification;
import com.melnevo.ide.commons.notification.impl.MelnevoBranchNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.UnexpectedResourceTypeNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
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
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Verifies the validity a resource mapping and reports notifications for problems. */
public class VerifyIdeConfigurationTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(VerifyIdeConfigurationTask.class);

	/**
	 * The folder whose mapping roots are checked; the constructor rejects anything that is not a
	 * folder.
	 */
	private final ResourceReference resourceReference;
	private final INotificationService notificationService;
	private final ICheckoutFactory checkoutFactory;
	private final IResourceMappingService resourceMappingService;
	private final IMelnevoConnectorService connectorService;
	private final IMelnevoServerManager serverManager;
	private final ITrustedCertificatesService trustedCertificatesStore;
	private final IProxyCredentialsService proxyCredentialsService;

	public VerifyIdeConfigurationTask(IServiceRegistry serviceRegistry, ResourceReference resourceReference) {
		super(null, "Verifying IDE Configuration", ETaskVisibility.OBVIOUS);
		// Runs before requireNonNull on the next line, so a null reference already fails here with
		// a NullPointerException, while a non-folder fails with IllegalArgumentException.
		Preconditions.checkArgument(resourceReference.isFolder());
		this.resourceReference = Objects.requireNonNull(resourceReference);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		this.resourceMappingService = serviceRegistry.getService(IResourceMappingService.class);
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.trustedCertificatesStore = serviceRegistry.getService(ITrustedCertificatesService.class);
		this.proxyCredentialsService = serviceRegistry.getService(IProxyCredentialsService.class);
	}

	@Override
	protected void run() {
		LOGGER.traceEntry(null, resourceReference);

		// An empty set of roots makes both following steps do nothing, so the task reports no
		// notification at all.
		Set<ResourceReference> mappingRoots = resourceMappingService.findPotentialMappingRoots(resourceReference);
		// Only roots that mapped without error reach validation; roots whose mapping threw were
		// already reported and are never checked against a server.
		List<ResourceMappingResult> validMappingResults = mapRoots(mappingRoots);
		validateResourceTypesOfMappingRoots(validMappingResults);

		LOGGER.traceExit();
	}

	/** Performs the mapping of the given roots and reports all mapping errors as notifications. */
	private List<ResourceMappingResult> mapRoots(Set<ResourceReference> mappingRoots) {
		List<ResourceMappingResult> validResults = new ArrayList<>();
		for (ResourceReference mappingRoot : mappingRoots) {
			// A root with no detectable checked-out branch is still mapped, with a null branch,
			// rather than skipped.
			String branch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, mappingRoot).orElse(null);
			try {
				ResourceMappingResult mappingResult =
						resourceMappingService.map(new VcsResourceReference(mappingRoot, branch));
				validResults.add(mappingResult);
			} catch (MappingExceptionBase e) {
				notificationService.reportNotification(DIRECT, ENotificationSeverity.ERROR,
						MappingsNotifications.fromException(e));
			}
		}
		return validResults;
	}

	/**
	 * Checks each mapped root against its Melnevo server, reporting at most one error
	 * notification per root.
	 */
	private void validateResourceTypesOfMappingRoots(List<ResourceMappingResult> validMappingResults) {
		for (ResourceMappingResult mappingResult : validMappingResults) {
			URI serverUrl = mappingResult.getServerUrl();
			// A disabled server is reported without any attempt to connect to it.
			if (!serverManager.isServerEnabled(serverUrl)) {
				notificationService.reportNotification(DIRECT, ENotificationSeverity.ERROR,
						new ServerDisabledNotification(serverUrl));
				return;
			}

			// The helper reports its own notification when details cannot be built and yields an
			// empty Optional, which becomes null here.
			MelnevoConnectionDetails connectionDetails =
					MelnevoServerManagerUtils.getConnectionDetailsOrReport(serverUrl, serverManager,
							proxyCredentialsService, trustedCertificatesStore, notificationService, DIRECT,
							ENotificationSeverity.ERROR).orElse(null);
			if (connectionDetails == null) {
				// already reported
				return;
			}

			validateResourceTypeOfMappingRoot(mappingResult, serverUrl, connectionDetails);
		}
	}

	/**
	 * Ensures that the {@link ResourceMappingResult#getLocalResource()} and the
	 * {@link ResourceMappingResult#getRemoteResource()} (from Melnevo) have the same resource type (file/folder).
	 */
	private void validateResourceTypeOfMappingRoot(ResourceMappingResult mappingResult, URI serverUrl,
			MelnevoConnectionDetails connectionDetails) {
		ResourceReference localResource = mappingResult.getLocalResource().getResource();
		RemoteResourceReference remoteResource = mappingResult.getRemoteResource();
		String projectId = remoteResource.getMelnevoProject();
		// A remote reference without a branch passes null both to the connector and, on failure,
		// to the branch-not-found notification.
		String branch = remoteResource.getBranch().orElse(null);
		CodePath codePath = remoteResource.getCodePath();
		try {
			EResourceType resourceType =
					connectorService.getResourceType(connectionDetails, projectId, branch, codePath);
			// Only FOLDER is accepted; any other returned value, null included, reports an
			// UnexpectedResourceTypeNotification that pairs the local and remote references.
			if (resourceType != EResourceType.FOLDER) {
				notificationService.reportNotification(DIRECT, ENotificationSeverity.ERROR,
						new UnexpectedResourceTypeNotification(localResource, remoteResource));
			}
		} catch (NetworkExceptionBase e) {
			// The notification carries the server state recorded in the exception.
			notificationService.reportNotification(DIRECT, ENotificationSeverity.ERROR,
					new ConnectionFailureNotification(serverUrl, e.getServerState()));
		} catch (ProjectNotFoundException e) {
			notificationService.reportNotification(DIRECT, ENotificationSeverity.ERROR,
					new ProjectNotFoundNotification(serverUrl, projectId));
		} catch (BranchNotFoundException e) {
			notificationService.reportNotification(DIRECT, ENotificationSeverity.ERROR,
					new MelnevoBranchNotFoundNotification(serverUrl, projectId, branch));
		}
	}
}
