/*
 * An immutable value describing one server-reported finding, whose equality, hash and string form
 * cover all ten fields. The constructor rejects null for the id, assessment, message, type id,
 * code path and primary range. It accepts null for the group name, category name and birth commit.
 * It copies the secondary ranges into an unmodifiable list, so the public final fields cannot
 * change after construction.
 */
package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;
import com.melnevo.ide.config.path.CodePath;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/** A finding as the server reports it, located by its code path in the Melnevo project. */
public final class IdeTrackedFinding {

	public final String id;
	public final EAssessment assessment;
	public final String message;
	public final String groupName;
	public final String categoryName;
	public final String typeId;
	/** Null when the server gives no birth commit. */
	public final @Nullable IdeCommit birthCommit;
	public final CodePath codePath;
	public final IdeLineRange primaryLineRange;
	public final List<IdeLineRange> secondaryLineRanges;

	public IdeTrackedFinding(String id, EAssessment assessment, String message, String groupName,
			String categoryName, String typeId, @Nullable IdeCommit birthCommit, CodePath codePath,
			IdeLineRange primaryLineRange, List<IdeLineRange> secondaryLineRanges) {
		this.id = Objects.requireNonNull(id);
		this.assessment = Objects.requireNonNull(assessment);
		this.message = Objects.requireNonNull(message);
		// The group and category names are not null-checked, which is why equals and hashCode
		// handle them through Objects.equals and Objects.hash instead of calling methods on them.
		this.groupName = groupName;
		this.categoryName = categoryName;
		this.typeId = Objects.requireNonNull(typeId);
		this.birthCommit = birthCommit;
		this.codePath = Objects.requireNonNull(codePath);
		this.primaryLineRange = Objects.requireNonNull(primaryLineRange);
		// List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
		// show here; it throws NullPointerException for a null list or a null element.
		this.secondaryLineRanges = List.copyOf(secondaryLineRanges);
	}

	@Override
	public boolean equals(Object other) {
		// Fields that the constructor forces to be non-null are compared with equals directly,
		// while the nullable group, category and birth commit go through Objects.equals. Secondary
		// ranges must match element by element in the same order.
		return other instanceof IdeTrackedFinding that && id.equals(that.id) && assessment == that.assessment
				&& message.equals(that.message) && Objects.equals(groupName, that.groupName)
				&& Objects.equals(categoryName, that.categoryName) && typeId.equals(that.typeId)
				&& Objects.equals(birthCommit, that.birthCommit) && codePath.equals(that.codePath)
				&& primaryLineRange.equals(that.primaryLineRange)
				&& secondaryLineRanges.equals(that.secondaryLineRanges);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, assessment, message, groupName, categoryName, typeId, birthCommit, codePath,
				primaryLineRange, secondaryLineRanges);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
