/*
 * Runs a findings fetch for a fixed set of resources and turns cancellation of the owning task
 * into per-resource failures. fetchFindings rejects an empty selection, checks cancellation once,
 * then hands the set to the subclass's doFetchFindings. Subclasses call checkIfTaskCanceled
 * between their steps. The resulting InterruptedException unwinds to fetchFindings, which marks
 * each selected resource still pending in the shared state service as failed with cause CANCELED.
 */
package com.melnevo.ide.commons.findings.tasks.fetcher;

import com.melnevo.ide.commons.findings.EFindingFetchFailureCause;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Base implementation for implementing FindingsFetchers. */
abstract class FindingsFetcherBase implements IFindingsFetcher {

	protected final ENotificationCause causeForFetchingFindings;
	private final TaskBase ownerTask;
	private final Set<ResourceReference> fetchResources;
	protected final IFindingFetchStateService findingStateService;

	FindingsFetcherBase(
			IServiceRegistry serviceRegistry,
			Collection<ResourceReference> fetchResources,
			ENotificationCause causeForFetchingFindings,
			TaskBase ownerTask
	) {
		// Copied into a HashSet, so later changes to the caller's collection don't affect the
		// fetch and duplicate references collapse into one.
		this.fetchResources = new HashSet<>(fetchResources);
		this.causeForFetchingFindings = causeForFetchingFindings;
		this.ownerTask = ownerTask;
		this.findingStateService = serviceRegistry.getService(IFindingFetchStateService.class);
	}

	/**
	 * Fetches the findings for the given resources. Throws an {@link InterruptedException} if the owning task
	 * has been canceled.
	 */
	protected abstract void doFetchFindings(Set<ResourceReference> resources) throws InterruptedException;

	@Override
	public final void fetchFindings() throws IllegalArgumentException {
		// Checked before any state is touched, so an empty selection fails at once without marking
		// anything pending.
		if (fetchResources.isEmpty()) {
			throw new IllegalArgumentException("No resources have been selected.");
		}
		try {
			// Checked before the subclass runs, so a task canceled before start does no work. Only
			// resources that were already pending get marked canceled.
			checkIfTaskCanceled();
			doFetchFindings(fetchResources);
		} catch (InterruptedException e) {
			// cancel all pending finding requests
			fetchResources.stream()
					.filter(findingStateService::isPending)
					.forEach(resourceReference -> findingStateService.setFindingsFetchFailed(
							resourceReference,
							FindingsFetchFailure.of(EFindingFetchFailureCause.CANCELED, "Fetching findings canceled.")
					));
		}
	}

	protected final void checkIfTaskCanceled() throws InterruptedException {
		if (ownerTask.isCancelRequested()) {
			throw new InterruptedException("Fetching findings canceled.");
		}
	}
}
