package com.melnevo.ide.config.path;

import com.google.common.base.Preconditions;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Checks, parses and escapes the segments of code paths. In the string form, a backslash escapes a
 * slash or a backslash within a segment.
 */
final class CodePathSegments {

	private static final char SEPARATOR = '/';
	private static final char ESCAPE = '\\';

	private CodePathSegments() {
		// static only
	}

	/** Throws an IllegalArgumentException if a segment is null or empty. */
	static void check(String[] unescapedSegments) {
		for (String segment : Objects.requireNonNull(unescapedSegments)) {
			Preconditions.checkArgument(segment != null && !segment.isEmpty(), "Null or empty segment in %s",
					(Object) unescapedSegments);
		}
	}

	/**
	 * Splits the escaped path at its unescaped slashes, starting at {@code startOffset}, and unescapes each
	 * segment. An empty remainder gives zero segments.
	 */
	static String[] parseSegments(String codePath, int startOffset) throws ParseException {
		if (startOffset >= codePath.length()) {
			return new String[0];
		}
		List<String> segments = new ArrayList<>();
		StringBuilder segment = new StringBuilder();
		for (int i = startOffset; i < codePath.length(); i++) {
			char c = codePath.charAt(i);
			if (c == ESCAPE) {
				i++;
				if (i == codePath.length() || (codePath.charAt(i) != SEPARATOR && codePath.charAt(i) != ESCAPE)) {
					throw new ParseException("Invalid escape in code path: " + codePath, i - 1);
				}
				segment.append(codePath.charAt(i));
			} else if (c == SEPARATOR) {
				addSegment(segments, segment, codePath, i);
			} else {
				segment.append(c);
			}
		}
		addSegment(segments, segment, codePath, codePath.length());
		return segments.toArray(String[]::new);
	}

	private static void addSegment(List<String> segments, StringBuilder segment, String codePath, int offset)
			throws ParseException {
		if (segment.length() == 0) {
			throw new ParseException("Empty segment in code path: " + codePath, offset);
		}
		segments.add(segment.toString());
		segment.setLength(0);
	}

	/** Escapes backslashes and slashes in the segment, the inverse of the unescaping in parseSegments. */
	static String escape(String segment) {
		return segment.replace("\\", "\\\\").replace("/", "\\/");
	}
}
