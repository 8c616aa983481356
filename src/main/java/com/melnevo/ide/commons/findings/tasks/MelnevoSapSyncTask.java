/*
 * Runs as a visible task that maps the resource, with its checked-out branch, to a Melnevo server
 * and project, resolves that project's SAP system, starts an ABAP project sync and polls it once a
 * second. When the sync ends, or when the timeout passes and only a warning is raised, run starts
 * a forced findings fetch without pre-commit. A mapping, connection or network failure, a cancel
 * request or an interrupt ends the task without a fetch.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorServiceUtils;
import com.melnevo.ide.commons.mappings.MappingsNotifications;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.exceptions.MappingExceptionBase;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.SapMelnevoSyncTimeoutNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.MelnevoServerManagerUtils;
import com.melnevo.ide.commons.vcs.services.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Asks Melnevo to synchronize the SAP system of the resource's project, waits (polling every second) until the
 * sync ends or the timeout passes, then force-fetches the resource's findings (without pre-commit). A mapping,
 * connection or network failure is reported and ends the task without a fetch.
 */
public class MelnevoSapSyncTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(MelnevoSapSyncTask.class);
	/**
	 * Every notification and the follow-up fetch use the DIRECT cause, which makes
	 * FetchFindingsTask choose obvious visibility over background.
	 */
	private static final ENotificationCause CAUSE = ENotificationCause.DIRECT;

	private final IServiceRegistry serviceRegistry;
	private final ResourceReference resource;
	/**
	 * Not validated: zero or a negative value puts the deadline at or before the start, so the
	 * first poll that still sees a running sync raises the timeout warning at once, and the fetch
	 * follows.
	 */
	private final int timeoutSeconds;

	public MelnevoSapSyncTask(IServiceRegistry serviceRegistry, ResourceReference resource, int timeoutSeconds) {
		super(null, "Synchronizing Melnevo with SAP", ETaskVisibility.OBVIOUS);
		this.serviceRegistry = Objects.requireNonNull(serviceRegistry);
		this.resource = Objects.requireNonNull(resource);
		this.timeoutSeconds = timeoutSeconds;
	}

	@Override
	protected void run() {
		LOGGER.traceEntry();
		try {
			if (synchronize()) {
				// The force-fetch factory selects WRITE_ONLY, so findings cached before the sync
				// are not read, and false selects fetching from the server's branches instead of a
				// pre-commit.
				FetchFindingsTask.createForceFetchTask(serviceRegistry, CAUSE, List.of(resource), false).execute();
			}
		} catch (InterruptedException e) {
			// Thread.sleep clears the interrupt flag when it throws, so setting it again lets
			// callers above this task see the interrupt; no fetch runs on this path.
			Thread.currentThread().interrupt();
		}
		LOGGER.traceExit();
	}

	/** Runs the sync; false if it failed (already reported) or the task was canceled. */
	private boolean synchronize() throws InterruptedException {
		INotificationService notificationService = serviceRegistry.getService(INotificationService.class);
		ICheckoutFactory checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		// A resource with no checked-out branch is mapped with a null branch.
		String branch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, resource).orElse(null);
		ResourceMappingResult mapping;
		try {
			mapping = serviceRegistry.getService(IResourceMappingService.class)
					.map(new VcsResourceReference(resource, branch));
		} catch (MappingExceptionBase e) {
			notificationService.reportNotification(CAUSE, ENotificationSeverity.WARNING,
					MappingsNotifications.fromException(e));
			return false;
		}

		URI server = mapping.getServerUrl();
		// An empty result ends the sync with false, and this method sends no further notification
		// of its own.
		MelnevoConnectionDetails connectionDetails = MelnevoServerManagerUtils.getConnectionDetailsOrReport(server,
				serviceRegistry.getService(IMelnevoServerManager.class),
				serviceRegistry.getService(IProxyCredentialsService.class),
				serviceRegistry.getService(ITrustedCertificatesService.class), notificationService, CAUSE,
				ENotificationSeverity.ERROR).orElse(null);
		if (connectionDetails == null) {
			return false;
		}

		IMelnevoConnectorService connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		try {
			String sapSystemId = connectorService.resolveMelnevoIdToSapSystemID(connectionDetails,
					mapping.getProjectId());
			String syncId = connectorService.synchronizeAbapProjects(connectionDetails, sapSystemId);
			// The deadline is fixed once after the sync starts; for example, a timeout of 30
			// seconds gives end = now + 30000 ms.
			long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeoutSeconds);
			// Each pass asks the server once; a sync that has already finished skips the loop and
			// returns true right away.
			while (connectorService.isSynchronizingAbapProjects(connectionDetails, sapSystemId, syncId)) {
				// The check runs before each sleep, so with a timeout of 3 the polls come at about
				// 0, 1, 2 and 3 seconds, and the fourth raises the warning. The break still
				// returns true, so findings are fetched even though the sync may still be running.
				if (System.currentTimeMillis() >= end) {
					notificationService.reportNotification(CAUSE, ENotificationSeverity.WARNING,
							new SapMelnevoSyncTimeoutNotification(sapSystemId));
					break;
				}
				// An interrupt during the one-second sleep throws InterruptedException, which
				// propagates to run.
				Thread.sleep(TimeUnit.SECONDS.toMillis(1));
				// Cancellation is checked after every sleep and returns false without a warning or
				// a fetch.
				if (isCancelRequested()) {
					return false;
				}
			}
		} catch (NetworkExceptionBase e) {
			// Any connector call inside the try, including the SAP id lookup and the sync start,
			// lands here; the failure is logged and then reported as an error for the mapped
			// server URL.
			LOGGER.catching(e);
			IMelnevoConnectorServiceUtils.reportNetworkException(e, server, notificationService, CAUSE,
					ENotificationSeverity.ERROR);
			return false;
		}
		return true;
	}
}
