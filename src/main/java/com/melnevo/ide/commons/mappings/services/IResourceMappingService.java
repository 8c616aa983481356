package com.melnevo.ide.commons.mappings.services;

import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.exceptions.MappingExceptionBase;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;

import java.util.Set;

/**
 * Service that maps local resources to resources on a Melnevo server.
 */
public interface IResourceMappingService {

	/** Maps the given local resource to its Melnevo resource. */
	ResourceMappingResult map(VcsResourceReference vcsResource) throws MappingExceptionBase;

	/**
	 * The mapping roots that may matter for the given resource: the roots at or below it, and the nearest one
	 * above it.
	 */
	Set<ResourceReference> findPotentialMappingRoots(ResourceReference resource);
}
