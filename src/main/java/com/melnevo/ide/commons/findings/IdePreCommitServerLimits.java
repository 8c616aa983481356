/*
 * Holds the two limits a server sets on a pre-commit upload as an immutable value with value-based
 * equality, so two instances with the same file count and file size compare equal and hash alike.
 */
package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/** The server's limits for a pre-commit upload: the number of files and the size of a file (in characters). */
public final class IdePreCommitServerLimits {

	/**
	 * Neither limit is range-checked here, so zero or a negative number is stored exactly as
	 * given.
	 */
	private final int maxPreCommitFileCount;
	private final int maxPreCommitFileSize;

	public IdePreCommitServerLimits(int maxPreCommitFileCount, int maxPreCommitFileSize) {
		this.maxPreCommitFileCount = maxPreCommitFileCount;
		this.maxPreCommitFileSize = maxPreCommitFileSize;
	}

	public int getMaxPreCommitFileCount() {
		return maxPreCommitFileCount;
	}

	public int getMaxPreCommitFileSize() {
		return maxPreCommitFileSize;
	}

	@Override
	public boolean equals(Object other) {
		// Both ints are compared directly, and null or an object of another type fails the
		// instanceof pattern, which gives false.
		return other instanceof IdePreCommitServerLimits that && maxPreCommitFileCount == that.maxPreCommitFileCount
				&& maxPreCommitFileSize == that.maxPreCommitFileSize;
	}

	@Override
	public int hashCode() {
		return Objects.hash(maxPreCommitFileCount, maxPreCommitFileSize);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
