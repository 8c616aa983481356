package com.melnevo.ide.commons.plugin.services;

import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Optional;

/** A service that reads the contents of local resources. */
public interface IResourceResolutionService {

	/**
	 * Returns the text of the resource; empty when it is absent or unreadable.
	 *
	 * @throws UnsupportedTypeException
	 *             if the resource is not text.
	 */
	Optional<String> readContents(ResourceReference resource) throws UnsupportedTypeException;
}
