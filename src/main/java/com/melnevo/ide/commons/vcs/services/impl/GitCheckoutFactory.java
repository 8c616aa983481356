/*
 * Finds a resource's Git directory by walking from its path up through each parent and returning
 * the first ".git" that is a directory.
 */
package com.melnevo.ide.commons.vcs.services.impl;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Finds Git working trees by their ".git" folder in the file system. */
public class GitCheckoutFactory implements ICheckoutFactory {

	private static final Logger LOGGER = LogManager.getLogger(GitCheckoutFactory.class);

	@Override
	public Optional<Path> findGitDirectory(ResourceReference resource) {
		LOGGER.traceEntry("{}", resource);
		// The loop ends when getParent returns null: at the root for an absolute path, or after
		// the first name element for a relative one.
		for (Path folder = resource.getPath(); folder != null; folder = folder.getParent()) {
			Path gitDirectory = folder.resolve(".git");
			// A ".git" that is a plain file does not match, so the search continues to the parent
			// folders.
			if (Files.isDirectory(gitDirectory)) {
				return LOGGER.traceExit(Optional.of(gitDirectory));
			}
		}
		return LOGGER.traceExit(Optional.empty());
	}
}
