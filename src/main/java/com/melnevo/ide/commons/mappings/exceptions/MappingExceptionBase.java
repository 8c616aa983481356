package com.melnevo.ide.commons.mappings.exceptions;

import com.melnevo.ide.commons.model.VcsResourceReference;

import java.util.Objects;

/**
 * Base of the exceptions thrown when a local resource cannot be mapped to a Melnevo resource.
 */
public abstract class MappingExceptionBase extends Exception {

	private final VcsResourceReference resource;

	protected MappingExceptionBase(String message, VcsResourceReference resource) {
		super(message);
		this.resource = Objects.requireNonNull(resource);
	}

	/** The resource that could not be mapped. */
	public VcsResourceReference getResource() {
		return resource;
	}

}
