/*
 * Checks how CodePath parses slash-separated text, prints itself with a leading slash, escapes
 * slashes and backslashes inside a segment, and adds and removes prefixes segment by segment.
 */
package com.melnevo.ide.config.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Tests parsing, printing and prefixes of {@link CodePath}. */
class CodePathTest {

	@Test
	void parsesAndPrints() throws Exception {
		assertEquals(CodePath.of("a", "b"), CodePath.parse("a/b"));
		assertEquals("/a/b", CodePath.parse("/a/b").toString());
		// The root alone parses to zero segments and prints as a single slash, while an empty
		// segment is rejected.
		assertEquals(0, CodePath.parse("/").segments().count());
		assertEquals("/", CodePath.parse("/").toString());
		assertThrows(IllegalArgumentException.class, () -> CodePath.of("a", ""));
	}

	@Test
	void escapedSegmentRoundTrips() throws Exception {
		CodePath path = CodePath.of("a/b", "c\\d");
		// A slash inside a segment prints as backslash-slash and a backslash is doubled, so
		// parsing the printed form, with or without the leading slash, gives the same path back.
		assertEquals("/a\\/b/c\\\\d", path.toString());
		assertEquals(path, CodePath.parse(path.toString()));
		assertEquals(path, CodePath.parse(path.toRootlessString()));
	}

	@Test
	void prefixes() throws Exception {
		CodePath path = CodePath.parse("/a/b/c");
		CodePath prefix = CodePath.parse("/a");
		assertTrue(path.hasPrefix(prefix));
		// Prefixes match whole segments, so /a/b is no prefix of /a/bc.
		assertFalse(CodePath.parse("/a/bc").hasPrefix(CodePath.parse("/a/b")));
		assertEquals(CodePath.parse("/x/b/c"), CodePath.parse("/x").addSuffix(path.removePrefix(prefix)));
		assertEquals(0, path.removePrefix(path).segments().count());
		assertThrows(IllegalArgumentException.class, () -> prefix.removePrefix(path));
	}
}
