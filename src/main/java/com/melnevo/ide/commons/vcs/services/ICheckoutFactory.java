package com.melnevo.ide.commons.vcs.services;

import com.melnevo.ide.commons.model.ResourceReference;

import java.nio.file.Path;
import java.util.Optional;

/** A service that finds the version control checkout around local resources. */
public interface ICheckoutFactory {

	/** Returns the nearest ".git" folder at or above the resource; empty if there is none. */
	Optional<Path> findGitDirectory(ResourceReference resource);
}
