package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/** A 1-based, inclusive range of lines; an unspecified range stands for the first line. */
public final class IdeLineRange {

	private static final IdeLineRange UNSPECIFIED = new IdeLineRange(1, 1, false);

	private final int firstLine;
	private final int lastLine;
	private final boolean specified;

	private IdeLineRange(int firstLine, int lastLine, boolean specified) {
		this.firstLine = firstLine;
		this.lastLine = lastLine;
		this.specified = specified;
	}

	/**
	 * Stores the lines as given, with no check that startLine <= endLine or that either is
	 * positive.
	 */
	public static IdeLineRange specified(int startLine, int endLine) {
		return new IdeLineRange(startLine, endLine, true);
	}

	public static IdeLineRange unspecified() {
		return UNSPECIFIED;
	}

	/**
	 * Returns 1 for an unspecified range.
	 */
	public int getFirstLine() {
		return firstLine;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof IdeLineRange that && firstLine == that.firstLine && lastLine == that.lastLine
				&& specified == that.specified;
	}

	@Override
	public int hashCode() {
		return Objects.hash(firstLine, lastLine, specified);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
