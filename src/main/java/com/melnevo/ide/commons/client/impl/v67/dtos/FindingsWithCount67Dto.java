package com.melnevo.ide.commons.client.impl.v67.dtos;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/** The findings of a path on the wire, with the counts of unflagged and flagged findings. */
public class FindingsWithCount67Dto {

	public @Nullable List<TrackedFinding67Dto> findings;

	public int nonBlacklistedFindingsCount;

	public int toleratedFindingsCount;

	public int falsePositivesCount;

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
