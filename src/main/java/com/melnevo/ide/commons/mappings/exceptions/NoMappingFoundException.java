package com.melnevo.ide.commons.mappings.exceptions;

import com.melnevo.ide.commons.model.VcsResourceReference;

/**
 * Thrown when a resource has no Melnevo counterpart.
 */
public class NoMappingFoundException extends MappingExceptionBase {

	public NoMappingFoundException(VcsResourceReference resource) {
		super("No mapping found for " + resource.getResource().toDisplayString(), resource);
	}

}
