/*
 * Reads a resource's file as UTF-8 text and maps each outcome to the result. A missing or
 * non-regular file gives empty, undecodable bytes throw UnsupportedTypeException, and other read
 * errors are logged and give empty. Each return passes through Log4j traceExit, which logs the
 * value and returns it.
 */
package com.melnevo.ide.commons.plugin.services.impl;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.plugin.services.UnsupportedTypeException;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Reads resources from the file system as UTF-8 text. */
public class FileResourceResolutionService implements IResourceResolutionService {

	private static final Logger LOGGER = LogManager.getLogger(FileResourceResolutionService.class);

	@Override
	public Optional<String> readContents(ResourceReference resource) throws UnsupportedTypeException {
		LOGGER.traceEntry("{}", resource);
		Path path = resource.getPath();
		// Directories and absent paths return empty instead of reaching readString and throwing.
		if (!Files.isRegularFile(path)) {
			return LOGGER.traceExit(Optional.empty());
		}
		try {
			// Decodes strictly, so content that is not UTF-8 text fails instead of being replaced.
			return LOGGER.traceExit(Optional.of(Files.readString(path, StandardCharsets.UTF_8)));
		} catch (CharacterCodingException e) {
			// CharacterCodingException is a subclass of IOException, so it must be caught first;
			// otherwise the general branch below would turn non-text content into an empty result.
			throw LOGGER.throwing(new UnsupportedTypeException("Not UTF-8 text: " + path, e));
		} catch (IOException e) {
			// Other I/O failures are logged with their exception and reported as empty, matching
			// the interface's contract for unreadable resources.
			LOGGER.warn("Could not read {}", path, e);
			return LOGGER.traceExit(Optional.empty());
		}
	}
}
