package com.melnevo.ide.commons.findings;

import java.util.Arrays;
import java.util.Optional;

/** Holds the kinds of warnings a pre-commit analysis can give for a single file instead of analysing it. */
public final class FileAnalysisWarning {

	private FileAnalysisWarning() {
		// holder of EWarningType only
	}

	/** A per-file warning; its API type string is the constant's name. */
	public enum EWarningType {
		/** The file is larger than the server's pre-commit size limit. */
		FILE_TOO_LARGE,
		/** The file is past the server's pre-commit file count limit. */
		TOO_MANY_FILES;

		/** Returns the warning type whose name is the given API type string, or empty for an unknown type. */
		public static Optional<EWarningType> fromApiTypeString(String apiType) {
			return Arrays.stream(values()).filter(type -> type.name().equals(apiType)).findFirst();
		}
	}
}
