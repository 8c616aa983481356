/*
 * Maps a local resource to its Melnevo counterpart by walking up the folder tree to every folder
 * that holds a .melnevo.toml file, nearest first; the nearest one is the mapping root. map reads
 * each of those files in turn, takes server, project and path each from the nearest file that sets
 * it, and appends the resource's path below the root to the remote folder.
 * findPotentialMappingRoots combines a downward walk under a folder with the same upward search.
 * Apart from the logger, the only shared state is the static TOML reader.
 */
package com.melnevo.ide.commons.mappings.services.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.toml.TomlMapper;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.exceptions.MappingExceptionBase;
import com.melnevo.ide.commons.mappings.exceptions.NoMelnevoProjectConfiguredException;
import com.melnevo.ide.commons.mappings.exceptions.NoMelnevoServerConfiguredException;
import com.melnevo.ide.commons.mappings.exceptions.ResourceNotMelnevoEnabledException;
import com.melnevo.ide.commons.mappings.exceptions.TomlConfigInvalidException;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.config.path.CodePath;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Maps local resources with {@code .melnevo.toml} files: a folder holding one is a mapping root. Its keys
 * {@code server}, {@code project} and optional {@code path} (the remote folder the root stands for) locate the
 * root's resources on Melnevo; a key the file lacks is taken from the nearest such file above it.
 */
public class TomlResourceMappingService implements IResourceMappingService {

	private static final Logger LOGGER = LogManager.getLogger(TomlResourceMappingService.class);

	private static final String CONFIG_FILE_NAME = ".melnevo.toml";

	private static final TomlMapper TOML_MAPPER = new TomlMapper();

	@Override
	public ResourceMappingResult map(VcsResourceReference vcsResource) throws MappingExceptionBase {
		LOGGER.traceEntry(null, vcsResource);

		ResourceReference resource = vcsResource.getResource();
		Path path = resource.getPath();
		// A file cannot hold a config file, so the search starts at its parent, while a folder may
		// itself be a root. Example: for /repo/a/B.java with config files in /repo/a and /repo,
		// the list is [/repo/a, /repo] and /repo/a becomes the mapping root.
		List<Path> rootFolders = findRootFoldersAtOrAbove(resource.isFolder() ? path : path.getParent());
		if (rootFolders.isEmpty()) {
			throw LOGGER.throwing(new ResourceNotMelnevoEnabledException(vcsResource));
		}
		Path rootFolder = rootFolders.get(0);
		ResourceReference mappingRoot = ResourceReference.forFolder(rootFolder);

		// Null means not found yet; because the list is nearest first, the first non-null value
		// wins.
		URI server = null;
		String project = null;
		CodePath remoteRootFolder = null;
		// Nearest file first, so each key comes from the nearest file that has it.
		for (Path folder : rootFolders) {
			ResourceReference tomlFile = ResourceReference.forFile(folder.resolve(CONFIG_FILE_NAME));
			try {
				// Every file in the list is read even after all keys are set, so an unreadable or
				// invalid file anywhere up the chain fails the whole mapping.
				JsonNode config = TOML_MAPPER.readTree(tomlFile.getPath().toFile());
				if (server == null && config.hasNonNull("server")) {
					server = new URI(config.get("server").asText());
				}
				if (project == null && config.hasNonNull("project")) {
					project = config.get("project").asText();
				}
				if (remoteRootFolder == null && config.hasNonNull("path")) {
					remoteRootFolder = CodePath.parse(config.get("path").asText());
				}
			} catch (IOException | URISyntaxException | ParseException e) {
				throw LOGGER.throwing(new TomlConfigInvalidException(vcsResource, tomlFile,
						tomlFile.toDisplayString() + ": " + e.getMessage()));
			}
		}
		// The server is checked first, so with both keys missing the server exception is thrown;
		// both exceptions name the nearest root, wherever the keys would have come from.
		if (server == null) {
			throw LOGGER.throwing(new NoMelnevoServerConfiguredException(vcsResource, mappingRoot));
		}
		if (project == null) {
			throw LOGGER.throwing(new NoMelnevoProjectConfiguredException(vcsResource, mappingRoot));
		}

		// The remote path is the root's remote folder followed by the resource's path below the root.
		List<String> segments = new ArrayList<>();
		if (remoteRootFolder != null) {
			remoteRootFolder.segments().forEach(segments::add);
		}
		// Example: root /repo/a, resource /repo/a/src/B.java and path "lib" give the segments lib,
		// src, B.java; without a path key the result starts at the project's top.
		for (Path name : rootFolder.relativize(path)) {
			// The root itself relativizes to the empty path, which has one empty name.
			if (!name.toString().isEmpty()) {
				segments.add(name.toString());
			}
		}
		CodePath codePath = CodePath.of(segments.toArray(String[]::new));
		// With nothing checked out the branch is passed on as null.
		String branch = vcsResource.getBranch().orElse(null);
		RemoteResourceReference remoteResource;
		if (resource.isFolder()) {
			remoteResource = RemoteResourceReference.forFolder(server, project, branch, codePath);
		} else {
			remoteResource = RemoteResourceReference.forFile(server, project, branch, codePath);
		}
		return LOGGER.traceExit(new ResourceMappingResult(vcsResource, remoteResource));
	}

	@Override
	public Set<ResourceReference> findPotentialMappingRoots(ResourceReference resource) {
		LOGGER.traceEntry(null, resource);

		Set<ResourceReference> roots = new HashSet<>();
		Path path = resource.getPath();
		if (resource.isFolder() && Files.isDirectory(path)) {
			try {
				Files.walkFileTree(path, new SimpleFileVisitor<>() {

					@Override
					public FileVisitResult preVisitDirectory(Path folder, BasicFileAttributes attributes) {
						// A folder whose last name is .git is skipped together with everything
						// below it.
						if (folder.endsWith(".git")) {
							return FileVisitResult.SKIP_SUBTREE;
						}
						// The start folder is visited too, so a resource that is itself a root is
						// included.
						if (Files.isRegularFile(folder.resolve(CONFIG_FILE_NAME))) {
							roots.add(ResourceReference.forFolder(folder));
						}
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult visitFileFailed(Path file, IOException e) {
						return FileVisitResult.CONTINUE;
					}
				});
			} catch (IOException e) {
				// The interface method declares no checked exceptions, so a failed walk is
				// rethrown unchecked.
				throw LOGGER.throwing(new UncheckedIOException(e));
			}
		}
		// Starting at the parent adds only the nearest root strictly above the resource, since the
		// resource itself was covered by the walk and the set drops duplicates; a resource without
		// a parent adds nothing here.
		findRootFoldersAtOrAbove(path.getParent()).stream().findFirst()
				.ifPresent(folder -> roots.add(ResourceReference.forFolder(folder)));
		return LOGGER.traceExit(roots);
	}

	/** The folders at or above the given one that hold a config file, nearest first. */
	private static List<Path> findRootFoldersAtOrAbove(@Nullable Path folder) {
		List<Path> rootFolders = new ArrayList<>();
		// Climbs until getParent returns null at the file-system root; a null start yields an
		// empty list.
		for (Path current = folder; current != null; current = current.getParent()) {
			if (Files.isRegularFile(current.resolve(CONFIG_FILE_NAME))) {
				rootFolders.add(current);
			}
		}
		return rootFolders;
	}

}
