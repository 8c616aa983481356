/*
 * Immutable value for a failed findings fetch: a cause, a message and any findings that could
 * still be resolved, created only through the two factories. Equality compares all three parts.
 */
package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.List;
import java.util.Objects;

/** A failed findings fetch of a resource, possibly with findings that could still be resolved. */
public final class FindingsFetchFailure {

	private final EFindingFetchFailureCause cause;
	private final String message;
	private final List<IdeFinding> findings;

	private FindingsFetchFailure(EFindingFetchFailureCause cause, String message, List<IdeFinding> findings) {
		this.cause = Objects.requireNonNull(cause);
		this.message = Objects.requireNonNull(message);
		// List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
		// show here; a null list or a null element throws NullPointerException.
		this.findings = List.copyOf(findings);
	}

	/**
	 * For a failure where nothing was resolved, for example a NETWORK failure, the findings list
	 * is empty.
	 */
	public static FindingsFetchFailure of(EFindingFetchFailureCause cause, String message) {
		return new FindingsFetchFailure(cause, message, List.of());
	}

	public static FindingsFetchFailure of(EFindingFetchFailureCause cause, String message, List<IdeFinding> findings) {
		return new FindingsFetchFailure(cause, message, findings);
	}

	public EFindingFetchFailureCause getCause() {
		return cause;
	}

	public String getMessage() {
		return message;
	}

	public List<IdeFinding> getFindings() {
		return findings;
	}

	@Override
	public boolean equals(Object other) {
		// Enum constants are singletons, so == is enough for the cause.
		return other instanceof FindingsFetchFailure that && cause == that.cause && message.equals(that.message)
				&& findings.equals(that.findings);
	}

	@Override
	public int hashCode() {
		return Objects.hash(cause, message, findings);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
