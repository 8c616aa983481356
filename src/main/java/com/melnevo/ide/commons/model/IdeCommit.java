package com.melnevo.ide.commons.model;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

import org.checkerframework.checker.nullness.qual.Nullable;

/** A commit on a branch: either the branch's head or the commit at a timestamp. */
public final class IdeCommit {

	private final @Nullable String branchName;

	/** Null for the head commit. */
	private final @Nullable Long timestamp;

	private IdeCommit(@Nullable String branchName, @Nullable Long timestamp) {
		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/** The head of the branch; a null branch stands for the default branch. */
	public static IdeCommit head(@Nullable String branch) {
		return new IdeCommit(branch, null);
	}

	/** The commit on the branch at the given timestamp (epoch milliseconds). */
	public static IdeCommit atTimestamp(@Nullable String branchName, long timestamp) {
		return new IdeCommit(branchName, timestamp);
	}

	public Optional<String> getBranchName() {
		return Optional.ofNullable(branchName);
	}

	/** Empty for the head commit. */
	public OptionalLong getTimestamp() {
		return timestamp == null ? OptionalLong.empty() : OptionalLong.of(timestamp);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof IdeCommit that && Objects.equals(branchName, that.branchName)
				&& Objects.equals(timestamp, that.timestamp);
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
