package com.melnevo.ide.commons.model;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/** A local resource together with the branch checked out around it, if any. */
public final class VcsResourceReference {

	private final ResourceReference resource;
	private final @Nullable String branch;

	/** The branch is null when nothing is checked out. */
	public VcsResourceReference(ResourceReference resource, @Nullable String branch) {
		this.resource = Objects.requireNonNull(resource);
		this.branch = branch;
	}

	public ResourceReference getResource() {
		return resource;
	}

	public Optional<String> getBranch() {
		return Optional.ofNullable(branch);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof VcsResourceReference that && resource.equals(that.resource)
				&& Objects.equals(branch, that.branch);
	}

	@Override
	public int hashCode() {
		return Objects.hash(resource, branch);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
