package com.melnevo.ide.eclipse.model;

import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;

/** Finds the Eclipse projects of local resources. */
public final class ProjectUtils {

	private ProjectUtils() {
	}

	/** The workspace project that contains the resource's location; empty when it is in none. */
	public static Optional<IProject> getContainingIdeProject(ResourceReference resource) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource[] resources;
		if (resource.isFile()) {
			resources = root.findFilesForLocationURI(resource.toUri());
		} else {
			resources = root.findContainersForLocationURI(resource.toUri());
		}
		// The workspace root has no project, so it is skipped.
		return Arrays.stream(resources).map(IResource::getProject).filter(Objects::nonNull).findFirst();
	}
}
