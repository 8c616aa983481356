/*
 * Writes a folder reference marked absent to JSON with a mapper that sees only annotated members,
 * then reads it back and expects an object equal to the original.
 */
package com.melnevo.ide.commons.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;

import org.junit.jupiter.api.Test;

/** Tests the JSON form of {@link RemoteResourceReference}. */
class RemoteResourceReferenceTest {

	@Test
	void jsonRoundTrip() throws Exception {
		// Only the annotated fields and creator: the getters return Optional and add "file".
		ObjectMapper mapper = new ObjectMapper().setVisibility(PropertyAccessor.ALL, Visibility.NONE);
		RemoteResourceReference reference = RemoteResourceReference.forFolder(URI.create("http://localhost:8080"),
				"demo", null, CodePath.of("src", "a/b")).asAbsent();
		String json = mapper.writeValueAsString(reference);
		// The Java literal is the JSON text "/src/a\\/b": the slash inside the segment a/b is
		// escaped with a backslash, and JSON then doubles that backslash.
		assertTrue(json.contains("\"codePath\":\"/src/a\\\\/b\""), json);
		// Equality after the round trip includes the absent marking set by asAbsent.
		assertEquals(reference, mapper.readValue(json, RemoteResourceReference.class));
	}
}
