/*
 * Immutable value that pairs a check's name with its description; both must be non-null, and
 * equality compares both.
 */
package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/** The name and description of the check that produced a finding. */
public final class IdeCheckDescription {

	private final String name;
	private final String description;

	public IdeCheckDescription(String name, String description) {
		// Rejecting null here means the getters never return null and equals can call methods on
		// both fields directly.
		this.name = Objects.requireNonNull(name);
		this.description = Objects.requireNonNull(description);
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof IdeCheckDescription that && name.equals(that.name)
				&& description.equals(that.description);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, description);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
