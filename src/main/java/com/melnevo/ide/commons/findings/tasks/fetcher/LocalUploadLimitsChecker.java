package com.melnevo.ide.commons.findings.tasks.fetcher;

import com.melnevo.ide.commons.findings.FileAnalysisWarning.EWarningType;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.PreCommitUploadItem;
import com.melnevo.ide.config.path.CodePath;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks the server's pre-commit limits before uploading. In upload order, a file whose content is longer than
 * the size limit (in characters) violates it; of the others, the files after the first maxFileCount violate the
 * count limit. A deletion has size 0.
 */
public class LocalUploadLimitsChecker {

	private final int maxFileCount;
	private final int maxFileSize;

	public LocalUploadLimitsChecker(int maxFileCount, int maxFileSize) {
		this.maxFileCount = maxFileCount;
		this.maxFileSize = maxFileSize;
	}

	public Result check(List<PreCommitUploadItem> uploads) {
		Map<PreCommitUploadItem, EWarningType> violations = new LinkedHashMap<>();
		List<PreCommitUploadItem> nonViolating = new ArrayList<>();
		for (PreCommitUploadItem upload : uploads) {
			String content = upload.getContent();
			if (content != null && content.length() > maxFileSize) {
				violations.put(upload, EWarningType.FILE_TOO_LARGE);
			} else if (nonViolating.size() >= maxFileCount) {
				violations.put(upload, EWarningType.TOO_MANY_FILES);
			} else {
				nonViolating.add(upload);
			}
		}
		return new Result(violations, nonViolating);
	}

	/** The outcome of a check: the violating uploads with their warning type, and the others. */
	public final class Result {

		private final Map<PreCommitUploadItem, EWarningType> violations;
		private final List<PreCommitUploadItem> nonViolating;

		private Result(Map<PreCommitUploadItem, EWarningType> violations, List<PreCommitUploadItem> nonViolating) {
			this.violations = violations;
			this.nonViolating = nonViolating;
		}

		public boolean foundAnyViolation() {
			return !violations.isEmpty();
		}

		public List<PreCommitUploadItem> getViolatingUploadItems() {
			return List.copyOf(violations.keySet());
		}

		public List<PreCommitUploadItem> getNonViolatingUploadItems() {
			return List.copyOf(nonViolating);
		}

		/**
		 * A finished result for the violating uploads, with one per-path error per upload whose type is its
		 * {@link EWarningType} name.
		 */
		public IdePreCommitResult createArtificialResultForViolations() {
			IdePreCommitResult.Builder builder = IdePreCommitResult.finished();
			violations.forEach((upload, type) -> {
				CodePath path = upload.getRemoteResource().getCodePath();
				builder.addGeneralPaths(List.of(path)).addPathError(path, type.name(), message(type), false);
			});
			return builder.build();
		}

		private String message(EWarningType type) {
			return switch (type) {
				case FILE_TOO_LARGE -> String.format("The file is larger than the pre-commit limit of %d characters.",
						maxFileSize);
				case TOO_MANY_FILES -> String.format("The file is past the pre-commit limit of %d files.", maxFileCount);
			};
		}
	}
}
