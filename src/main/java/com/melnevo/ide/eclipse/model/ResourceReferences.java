package com.melnevo.ide.eclipse.model;

import com.melnevo.ide.commons.model.ResourceReference;

import java.nio.file.Path;
import java.util.Optional;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/** Turns Eclipse resources into IDE-independent {@link ResourceReference}s. */
public final class ResourceReferences {

	private ResourceReferences() {
	}

	/** The reference to the resource's file-system location; empty when it has no local location. */
	public static Optional<ResourceReference> fromIResource(IResource resource) {
		IPath location = resource.getLocation();
		if (location == null) {
			return Optional.empty();
		}
		Path path = location.toPath();
		if (resource.getType() == IResource.FILE) {
			return Optional.of(ResourceReference.forFile(path));
		}
		return Optional.of(ResourceReference.forFolder(path));
	}
}
