package com.melnevo.ide.commons.mappings.exceptions;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;

import java.util.Objects;

/**
 * Thrown when the configuration of a resource's mapping root names no Melnevo project.
 */
public class NoMelnevoProjectConfiguredException extends MappingExceptionBase {

	private final ResourceReference mappingRoot;

	public NoMelnevoProjectConfiguredException(VcsResourceReference resource, ResourceReference mappingRoot) {
		super("No Melnevo project configured for mapping root " + mappingRoot.toDisplayString(), resource);
		this.mappingRoot = Objects.requireNonNull(mappingRoot);
	}

	/** The folder whose configuration lacks the project. */
	public ResourceReference getMappingRoot() {
		return mappingRoot;
	}

}
