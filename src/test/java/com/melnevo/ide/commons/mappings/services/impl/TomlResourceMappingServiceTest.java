/*
 * Writes .melnevo.toml files into a temporary folder and maps local files on branch main through
 * TomlResourceMappingService. The tests check how the remote code path is built, how a nested TOML
 * inherits keys from a parent TOML, and which exception or notification results from a missing
 * project or unparsable TOML.
 */
package com.melnevo.ide.commons.mappings.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnevo.ide.commons.mappings.MappingsNotifications;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.exceptions.MappingExceptionBase;
import com.melnevo.ide.commons.mappings.exceptions.NoMelnevoProjectConfiguredException;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.impl.TomlConfigInvalidNotification;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TomlResourceMappingServiceTest {

	/**
	 * JUnit gives each test a fresh empty folder.
	 */
	@TempDir
	Path root;

	/**
	 * Creates the folder first, because nested folders such as sub do not exist yet.
	 */
	private static void writeToml(Path folder, String content) throws Exception {
		Files.createDirectories(folder);
		Files.writeString(folder.resolve(".melnevo.toml"), content);
	}

	private ResourceMappingResult mapFile(Path file) throws MappingExceptionBase {
		VcsResourceReference resource = new VcsResourceReference(ResourceReference.forFile(file), "main");
		return new TomlResourceMappingService().map(resource);
	}

	@Test
	void mapsFileBelowRoot() throws Exception {
		writeToml(root, "server = \"http://s\"\nproject = \"demo\"\npath = \"base\"\n");

		ResourceMappingResult result = mapFile(root.resolve("src/A.java"));

		assertEquals("main", result.getRemoteResource().getBranch().orElseThrow());
		// Worked example: base path base plus relative path src/A.java gives base/src/A.java.
		assertEquals(CodePath.of("base", "src", "A.java"), result.getRemoteResource().getCodePath());
	}

	@Test
	void inheritsMissingKeyFromParentFile() throws Exception {
		writeToml(root, "server = \"http://s\"\nproject = \"parent\"\n");
		writeToml(root.resolve("sub"), "project = \"child\"\n");

		ResourceMappingResult result = mapFile(root.resolve("sub/B.java"));

		// The server comes from the parent file and the project from the child, which overrides
		// parent's value.
		assertEquals(URI.create("http://s"), result.getServerUrl());
		assertEquals("child", result.getProjectId());
		// No file sets a path, and the code path is taken relative to the sub folder that holds
		// the nearest TOML. So sub/B.java maps to just B.java.
		assertEquals(CodePath.of("B.java"), result.getRemoteResource().getCodePath());
	}

	@Test
	void missingProjectThrows() throws Exception {
		writeToml(root, "server = \"http://s\"\n");

		// A server is configured but no TOML up the tree names a project.
		assertThrows(NoMelnevoProjectConfiguredException.class, () -> mapFile(root.resolve("C.java")));
	}

	@Test
	void invalidTomlBecomesTomlConfigInvalidNotification() throws Exception {
		// A key with no value does not parse as TOML.
		writeToml(root, "server = \n");

		MappingExceptionBase e = assertThrows(MappingExceptionBase.class, () -> mapFile(root.resolve("D.java")));

		TomlConfigInvalidNotification notification = assertInstanceOf(TomlConfigInvalidNotification.class,
				MappingsNotifications.fromException(e));
		// The notification points at the TOML file that failed to parse, not at the file being
		// mapped.
		assertEquals(ResourceReference.forFile(root.resolve(".melnevo.toml")), notification.getTomlFileReference());
	}
}
