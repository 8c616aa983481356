/*
 * Immutable finding as the IDE shows it, tying server data (id, assessment, message, type, line
 * range, birth commit) to a local resource and its remote counterpart. IdeFindingUtils builds it
 * from an IdeTrackedFinding once the path matches. Every field except the birth commit is
 * required. Equality uses all eight fields, so the same server finding attached to two different
 * local resources gives two unequal objects.
 */
package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/** A finding as the IDE shows it: attached to a local resource and its Melnevo counterpart. */
public final class IdeFinding {

	private final String id;
	private final EAssessment assessment;
	private final String message;
	private final String typeId;
	private final ResourceReference localResource;
	private final RemoteResourceReference remoteResource;
	private final IdeLineRange primaryLineRange;
	/**
	 * The only field that may be null; callers see it through getBirthCommit as an Optional.
	 */
	private final @Nullable IdeCommit birthCommit;

	public IdeFinding(String id, EAssessment assessment, String message, String typeId,
			ResourceReference localResource, RemoteResourceReference remoteResource, IdeLineRange primaryLineRange,
			@Nullable IdeCommit birthCommit) {
		this.id = Objects.requireNonNull(id);
		this.assessment = Objects.requireNonNull(assessment);
		this.message = Objects.requireNonNull(message);
		this.typeId = Objects.requireNonNull(typeId);
		this.localResource = Objects.requireNonNull(localResource);
		this.remoteResource = Objects.requireNonNull(remoteResource);
		this.primaryLineRange = Objects.requireNonNull(primaryLineRange);
		// No null check here, because a finding without a birth commit is allowed.
		this.birthCommit = birthCommit;
	}

	public String getId() {
		return id;
	}

	public EAssessment getAssessment() {
		return assessment;
	}

	public String getMessage() {
		return message;
	}

	public String getTypeId() {
		return typeId;
	}

	public ResourceReference getLocalResource() {
		return localResource;
	}

	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}

	public IdeLineRange getPrimaryLineRange() {
		return primaryLineRange;
	}

	/**
	 * Wrapping the nullable field forces callers to handle a finding that has no birth commit.
	 */
	public Optional<IdeCommit> getBirthCommit() {
		return Optional.ofNullable(birthCommit);
	}

	@Override
	public boolean equals(Object other) {
		// birthCommit goes through Objects.equals because it may be null; every other field is
		// non-null by construction.
		return other instanceof IdeFinding that && id.equals(that.id) && assessment == that.assessment
				&& message.equals(that.message) && typeId.equals(that.typeId)
				&& localResource.equals(that.localResource) && remoteResource.equals(that.remoteResource)
				&& primaryLineRange.equals(that.primaryLineRange) && Objects.equals(birthCommit, that.birthCommit);
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts a null birthCommit, so this stays consistent with equals.
		return Objects.hash(id, assessment, message, typeId, localResource, remoteResource, primaryLineRange,
				birthCommit);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
