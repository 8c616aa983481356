package com.melnevo.ide.commons.model;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/** The path of a file in a Melnevo project that a local file maps to. Deserialized by Jackson. */
public final class ProjectMapping {

	/** The full path of the file in the project. */
	public String fullFilePath;

	/** For Jackson. */
	public ProjectMapping() {
		// fields are set by Jackson
	}

	public ProjectMapping(String fullFilePath) {
		this.fullFilePath = Objects.requireNonNull(fullFilePath);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ProjectMapping that && Objects.equals(fullFilePath, that.fullFilePath);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(fullFilePath);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
