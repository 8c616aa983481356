/*
 * Immutable result of a findings query: the tracked findings plus three counts taken from the
 * server, in the same shape as FindingsWithCount67Dto. The fields are public and final, and the
 * list is copied into an unmodifiable one.
 */
package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.List;
import java.util.Objects;

/** The findings of a path together with the server's counts of shown, tolerated and false-positive findings. */
public final class IdeFindingsWithCount {

	public final List<IdeTrackedFinding> findings;
	/**
	 * The counts are stored as given; nothing derives them from the list or checks them against
	 * its size.
	 */
	public final int nonBlacklistedFindingsCount;
	public final int toleratedFindingsCount;
	public final int falsePositivesCount;

	public IdeFindingsWithCount(List<IdeTrackedFinding> findings, int nonBlacklistedFindingsCount,
			int toleratedFindingsCount, int falsePositivesCount) {
		// List.copyOf throws on a null list, so a DTO whose findings are null needs an empty list
		// substituted before this is built.
		this.findings = List.copyOf(findings);
		this.nonBlacklistedFindingsCount = nonBlacklistedFindingsCount;
		this.toleratedFindingsCount = toleratedFindingsCount;
		this.falsePositivesCount = falsePositivesCount;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof IdeFindingsWithCount that && findings.equals(that.findings)
				&& nonBlacklistedFindingsCount == that.nonBlacklistedFindingsCount
				&& toleratedFindingsCount == that.toleratedFindingsCount
				&& falsePositivesCount == that.falsePositivesCount;
	}

	@Override
	public int hashCode() {
		return Objects.hash(findings, nonBlacklistedFindingsCount, toleratedFindingsCount, falsePositivesCount);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
