package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.ide.commons.findings.tasks.fetcher.ECacheBehaviour;
import com.melnevo.ide.commons.findings.tasks.fetcher.LiveFindingsFetcher;
import com.melnevo.ide.commons.findings.tasks.fetcher.PreCommitFindingsFetcher;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.TaskBase;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fetches the findings of the given resources. With pre-commit on, files are uploaded as a pre-commit and folders
 * are fetched from the user's pre-commit branch; with it off, everything is fetched from the server's branches.
 * A task caused directly by the user is obvious, others run in the background.
 */
public class FetchFindingsTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(FetchFindingsTask.class);
	private static final int PRE_COMMIT_POLLING_INTERVAL_SECONDS = 2;

	private final IServiceRegistry serviceRegistry;
	private final ENotificationCause cause;
	private final List<ResourceReference> resources;
	private final boolean usePreCommit;
	private final ECacheBehaviour cacheBehaviour;

	private FetchFindingsTask(IServiceRegistry serviceRegistry, ENotificationCause cause,
			Collection<ResourceReference> resources, boolean usePreCommit, ECacheBehaviour cacheBehaviour) {
		super(null, "Fetching Melnevo findings",
				cause == ENotificationCause.DIRECT ? ETaskVisibility.OBVIOUS : ETaskVisibility.BACKGROUND);
		this.serviceRegistry = Objects.requireNonNull(serviceRegistry);
		this.cause = Objects.requireNonNull(cause);
		this.resources = List.copyOf(resources);
		this.usePreCommit = usePreCommit;
		this.cacheBehaviour = cacheBehaviour;
	}

	/** A fetch that ignores cached findings (and still stores the fetched ones). */
	public static FetchFindingsTask createForceFetchTask(IServiceRegistry serviceRegistry, ENotificationCause cause,
			Collection<ResourceReference> resources, boolean usePreCommit) {
		return new FetchFindingsTask(serviceRegistry, cause, resources, usePreCommit, ECacheBehaviour.WRITE_ONLY);
	}

	/** A fetch that uses cached findings. */
	public static FetchFindingsTask createFetchTask(IServiceRegistry serviceRegistry, ENotificationCause cause,
			Collection<ResourceReference> resources, boolean usePreCommit) {
		return new FetchFindingsTask(serviceRegistry, cause, resources, usePreCommit, ECacheBehaviour.READ_AND_WRITE);
	}

	@Override
	protected void run() {
		LOGGER.traceEntry();
		if (!usePreCommit) {
			new LiveFindingsFetcher(serviceRegistry, resources, cause, this, cacheBehaviour, false).fetchFindings();
			LOGGER.traceExit();
			return;
		}
		List<ResourceReference> files = resources.stream().filter(ResourceReference::isFile)
				.collect(Collectors.toList());
		List<ResourceReference> folders = resources.stream().filter(ResourceReference::isFolder)
				.collect(Collectors.toList());
		if (!files.isEmpty()) {
			new PreCommitFindingsFetcher(serviceRegistry, files, cause, PRE_COMMIT_POLLING_INTERVAL_SECONDS, this,
					cacheBehaviour).fetchFindings();
		}
		if (!folders.isEmpty()) {
			new LiveFindingsFetcher(serviceRegistry, folders, cause, this, cacheBehaviour, true).fetchFindings();
		}
		LOGGER.traceExit();
	}
}
