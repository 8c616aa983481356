package com.melnevo.ide.commons.mappings.exceptions;

import com.melnevo.ide.commons.model.VcsResourceReference;

/**
 * Thrown when Melnevo is not enabled for a resource (no configuration covers it).
 */
public class ResourceNotMelnevoEnabledException extends MappingExceptionBase {

	public ResourceNotMelnevoEnabledException(VcsResourceReference resource) {
		super("Melnevo is not enabled for " + resource.getResource().toDisplayString(), resource);
	}

}
