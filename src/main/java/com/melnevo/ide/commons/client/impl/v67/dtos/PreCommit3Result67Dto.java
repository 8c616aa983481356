package com.melnevo.ide.commons.client.impl.v67.dtos;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A pre-commit answer on the wire: a token while the result is pending (null once final), the
 * findings of the uploaded files, or an error.
 */
public class PreCommit3Result67Dto {

	public @Nullable List<TrackedFinding67Dto> findings;

	public @Nullable String error;

	public @Nullable String token;

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
