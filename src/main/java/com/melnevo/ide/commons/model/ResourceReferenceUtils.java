package com.melnevo.ide.commons.model;

import com.google.common.base.Preconditions;
import com.melnevo.ide.config.path.CodePathFragment;

import java.nio.file.Path;

/** Static helpers for {@link ResourceReference}s. */
public final class ResourceReferenceUtils {

	private ResourceReferenceUtils() {
		// static only
	}

	/** Returns the file at the given relative path below the folder. */
	public static ResourceReference resolveFile(ResourceReference folder, CodePathFragment relativePath) {
		Preconditions.checkArgument(folder.isFolder(), "Not a folder: %s", folder);
		Path path = folder.getPath();
		for (String segment : relativePath.segments().toList()) {
			path = path.resolve(segment);
		}
		return ResourceReference.forFile(path);
	}
}
