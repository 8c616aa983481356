package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Turns the findings the server reports for a remote file into {@link IdeFinding}s of the matching local file.
 * A finding whose path is not the remote file's path (compared ignoring case, as findings are requested
 * case-insensitively) yields nothing.
 */
public final class IdeFindingUtils {

	private static final Logger LOGGER = LogManager.getLogger(IdeFindingUtils.class);

	private IdeFindingUtils() {
		// static only
	}

	/** Extracts every finding of the remote file; the branch is the one the findings were fetched for. */
	public static List<IdeFinding> extractFindings(List<IdeTrackedFinding> findingDtos, @Nullable String branch,
			ResourceReference localFile, RemoteResourceReference remoteFile) {
		List<IdeFinding> findings = new ArrayList<>();
		for (IdeTrackedFinding findingDto : findingDtos) {
			extractFinding(findingDto, branch, localFile, remoteFile).ifPresent(findings::add);
		}
		return findings;
	}

	/** Extracts one finding, or nothing if it does not belong to the remote file. */
	public static Optional<IdeFinding> extractFinding(IdeTrackedFinding findingDto, @Nullable String branch,
			ResourceReference localFile, RemoteResourceReference remoteFile) {
		if (!findingDto.codePath.toString().equalsIgnoreCase(remoteFile.getCodePath().toString())) {
			LOGGER.warn("Skipping finding {} of branch {}: it is not in {}", findingDto, branch, remoteFile);
			return Optional.empty();
		}
		return Optional.of(new IdeFinding(findingDto.id, findingDto.assessment, findingDto.message,
				findingDto.typeId, localFile, remoteFile, findingDto.primaryLineRange, findingDto.birthCommit));
	}
}
