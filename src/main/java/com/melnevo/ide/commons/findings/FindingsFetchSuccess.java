/*
 * Immutable holder for the findings of a successful fetch, created through one factory and
 * compared by its list only.
 */
package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.List;

/** A successful findings fetch of a resource. */
public final class FindingsFetchSuccess {

	private final List<IdeFinding> findings;

	private FindingsFetchSuccess(List<IdeFinding> findings) {
		// Stores an unmodifiable copy; a null list or a null finding throws NullPointerException.
		this.findings = List.copyOf(findings);
	}

	public static FindingsFetchSuccess of(List<IdeFinding> findings) {
		return new FindingsFetchSuccess(findings);
	}

	public List<IdeFinding> getFindings() {
		return findings;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof FindingsFetchSuccess that && findings.equals(that.findings);
	}

	@Override
	public int hashCode() {
		// Agrees with equals, which looks at the list alone.
		return findings.hashCode();
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
