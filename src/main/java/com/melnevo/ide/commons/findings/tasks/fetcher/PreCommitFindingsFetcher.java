/*
 * Overrides two pre-commit steps of PreCommitFindingsFetcherBase: turning upload items into the
 * path-to-content map sent to the server, and turning the server's result into a per-file outcome.
 * For each uploaded file, errors whose type is a known analysis warning make that file's fetch
 * fail. Otherwise the file's findings are resolved, stored in the cache under its remote resource
 * and content hash, and reported as a success to the fetch state service.
 */
package com.melnevo.ide.commons.findings.tasks.fetcher;

import com.melnevo.ide.commons.findings.EFindingFetchFailureCause;
import com.melnevo.ide.commons.findings.FileAnalysisWarning;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdePreCommitResult.PreCommitErrorDetail;
import com.melnevo.ide.commons.findings.PreCommitUploadItem;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.config.path.CodePath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Fetches the findings of local files by uploading their content as a pre-commit. A file with a per-path
 * {@link FileAnalysisWarning} (e.g. too large) was not analysed: it fails with cause API and the warning's message.
 */
public class PreCommitFindingsFetcher extends PreCommitFindingsFetcherBase {

	private static final Logger LOGGER = LogManager.getLogger(PreCommitFindingsFetcher.class);

	public PreCommitFindingsFetcher(IServiceRegistry serviceRegistry, Collection<ResourceReference> fetchResources,
			ENotificationCause causeForFetchingFindings, int pollingIntervalInSec, TaskBase ownerTask,
			ECacheBehaviour cacheBehaviour) {
		super(serviceRegistry, fetchResources, causeForFetchingFindings, pollingIntervalInSec, ownerTask,
				cacheBehaviour);
	}

	/** Maps each remote path to its content, or to null for a deletion. */
	@Override
	protected Map<CodePath, @Nullable String> buildPreCommitUploadData(List<PreCommitUploadItem> uploadItems) {
		// LinkedHashMap keeps upload order; two items with the same remote path collapse into one
		// entry, and the later item's content wins.
		Map<CodePath, @Nullable String> uploadData = new LinkedHashMap<>();
		for (PreCommitUploadItem uploadItem : uploadItems) {
			// A deletion puts a null value, which this map type accepts.
			uploadData.put(uploadItem.getRemoteResource().getCodePath(), uploadItem.getContent());
		}
		return uploadData;
	}

	@Override
	protected void handleResults(IdePreCommitResult preCommitResult, Collection<PreCommitUploadItem> uploadItems) {
		LOGGER.traceEntry(null, preCommitResult, uploadItems);
		for (PreCommitUploadItem uploadItem : uploadItems) {
			// The local resource receives the state updates, while the remote path selects which
			// server errors apply to this file.
			ResourceReference localResource = uploadItem.getLocalResource().getResource();
			CodePath remotePath = uploadItem.getRemoteResource().getCodePath();

			List<String> warnings = new ArrayList<>();
			// Only errors for this file's remote path count, and errors whose type is not a
			// recognised warning type are skipped and do not stop a success.
			for (PreCommitErrorDetail detail : preCommitResult.getErrors(remotePath)) {
				if (FileAnalysisWarning.EWarningType.fromApiTypeString(detail.getType()).isPresent()) {
					warnings.add(detail.getMessage());
				}
			}
			if (!warnings.isEmpty()) {
				// All warning messages are joined into one API failure, so warnings "A" and "B"
				// give "A\nB"; the file gets neither a cache entry nor findings.
				fetchFindingStateService.setFindingsFetchFailed(localResource,
						FindingsFetchFailure.of(EFindingFetchFailureCause.API, String.join("\n", warnings)));
				continue;
			}

			List<IdeFinding> findings = resolveFindings(preCommitResult, uploadItem, remotePath);
			// shouldWrite is true for both cache behaviours, so every analysed file is cached
			// here. Its key includes the content hash, so changed text does not match this entry,
			// and a deletion is stored under a null hash.
			if (cacheBehaviour.shouldWrite()) {
				findingsCache.updateFindings(uploadItem.getRemoteResource(), uploadItem.getContentHash(), findings);
			}
			// Success is reported only after the cache is updated, so a listener reacting to it
			// can already read the new entry.
			fetchFindingStateService.setFindingsFetchSuccessful(localResource, FindingsFetchSuccess.of(findings));
		}
		LOGGER.traceExit();
	}
}
