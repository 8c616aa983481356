package com.melnevo.ide.config.path;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Arrays;
import java.util.stream.Stream;

/** A relative part of a code path, such as what remains after removing a prefix. */
public final class CodePathFragment {

	/** Never handed out directly, so instances stay unmodified. */
	private final String[] unescapedSegments;

	/** Does not copy the array, so callers must pass a fresh array they no longer change. */
	CodePathFragment(String[] unescapedSegments) {
		this.unescapedSegments = unescapedSegments;
	}

	/** Returns the unescaped segments of this fragment. */
	public Stream<String> segments() {
		return Arrays.stream(unescapedSegments);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CodePathFragment that && Arrays.equals(unescapedSegments, that.unescapedSegments);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(unescapedSegments);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
