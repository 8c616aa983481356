package com.melnevo.ide.commons.model;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.nio.file.Path;
import java.util.Objects;

/** An IDE-independent reference to a local file or folder, by its absolute, normalized path. */
public final class ResourceReference {

	private final Path path;
	private final boolean folder;

	private ResourceReference(Path path, boolean folder) {
		this.path = path.toAbsolutePath().normalize();
		this.folder = folder;
	}

	/** Creates a reference to the file at the given path. */
	public static ResourceReference forFile(Path path) {
		return new ResourceReference(path, false);
	}

	/** Creates a reference to the folder at the given path. */
	public static ResourceReference forFolder(Path path) {
		return new ResourceReference(path, true);
	}

	public Path getPath() {
		return path;
	}

	public boolean isFile() {
		return !folder;
	}

	public boolean isFolder() {
		return folder;
	}

	/** Whether this resource is the other resource or lies below it. */
	public boolean isAtOrBelow(ResourceReference other) {
		return path.startsWith(other.path);
	}

	/** Returns the path as a string, for showing to users. */
	public String toDisplayString() {
		return path.toString();
	}

	/** Returns the file-system location URI of this resource. */
	public URI toUri() {
		return path.toUri();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ResourceReference that && path.equals(that.path) && folder == that.folder;
	}

	@Override
	public int hashCode() {
		return Objects.hash(path, folder);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
