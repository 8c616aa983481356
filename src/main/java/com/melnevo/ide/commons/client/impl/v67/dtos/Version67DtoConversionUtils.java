/*
 * Converts version-67 server DTOs for findings and pre-commit results into the IDE's own finding
 * and result objects. The public entry points pass finding lists to convertToIdeFindings, which
 * maps each tracked finding through fromTrackedFinding67Dto. That method uses the small extractors
 * for the assessment, the birth commit and the line ranges. A pre-commit result becomes either a
 * pending result carrying its token and findings, or a finished result carrying a global error.
 * The only shared state is the logger.
 */
package com.melnevo.ide.commons.client.impl.v67.dtos;

import com.google.common.base.Strings;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdeTrackedFinding;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.config.path.CodePath;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

public class Version67DtoConversionUtils {
    private static final Logger LOGGER = LogManager.getLogger(Version67DtoConversionUtils.class);

    /**
     * The three counts are copied unchanged. A null findings list still produces a result, with an
     * empty finding list.
     */
    public static IdeFindingsWithCount convertToIdeFindingsWithCount(FindingsWithCount67Dto findings) {
		var ideFindings = convertToIdeFindings(findings.findings);
		return new IdeFindingsWithCount(ideFindings, findings.nonBlacklistedFindingsCount, findings.toleratedFindingsCount, findings.falsePositivesCount);
	}

	public static List<IdeTrackedFinding> extractAndConvertIdeFindingsFromPreCommitResult(PreCommit3Result67Dto preCommitResult) {
		return convertToIdeFindings(preCommitResult.findings);
	}

	/**
	 * A null input returns an empty list rather than failing. Otherwise each DTO maps to one
	 * finding in the same order, so the output size equals the input size.
	 */
	private static List<IdeTrackedFinding> convertToIdeFindings(List<TrackedFinding67Dto> findings) {
		if (findings == null) {
			return Collections.emptyList();
		}
		List<IdeTrackedFinding> ideFindings = new ArrayList<>(findings.size());
		for (TrackedFinding67Dto finding : findings) {
			ideFindings.add(fromTrackedFinding67Dto(finding));
		}
		return ideFindings;
	}


	/**
	 * Any ParseException raised while building the finding is rethrown wrapped in an
	 * IllegalArgumentException. This keeps the public conversion methods free of checked
	 * exceptions.
	 */
	private static IdeTrackedFinding fromTrackedFinding67Dto(TrackedFinding67Dto trackedFinding) {
		try {
			var id = trackedFinding.id;
			var assessment = extractAssessmentFromColor(trackedFinding.assessment);
			var message = trackedFinding.message;
			var groupName = trackedFinding.groupName;
			var categoryName = trackedFinding.categoryName;
			var typeId = trackedFinding.typeId;
			var birth = extractBirthCommit(trackedFinding.birth);
			var primaryCodePath = CodePath.parse(trackedFinding.location.uniformPath);
			var primaryLineRange = extractLineRangeFromLocation(trackedFinding.location);
			List<IdeLineRange> secondaryLineRanges = new ArrayList<>(trackedFinding.secondaryLocations.size());
			for (ElementLocation67Dto secondaryLocation : trackedFinding.secondaryLocations) {
				CodePath secondaryCodePath = CodePath.parse(secondaryLocation.uniformPath);
				// Only secondary locations in the primary file are kept; others are logged and
				// skipped. For example, a primary in A.java with secondaries in A.java and B.java
				// keeps one secondary range.
				if (!secondaryCodePath.equals(primaryCodePath)) {
					LOGGER.warn("Could not import secondary location of finding in {} because secondary" +
							" location {} is in another file. Ignoring the secondary location.", primaryCodePath, secondaryCodePath);
					continue;
				}
				secondaryLineRanges.add(extractLineRangeFromLocation(secondaryLocation));
			}
			return new IdeTrackedFinding(id, assessment, message, groupName, categoryName, typeId, birth, primaryCodePath, primaryLineRange, secondaryLineRanges);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Only the exact strings "RED" and "YELLOW" are accepted. Null or any other value, such as
	 * "GREEN", throws and fails the whole finding's conversion.
	 */
	private static EAssessment extractAssessmentFromColor(@Nullable String colorAssessment) {
		if ("RED".equals(colorAssessment)) {
			return EAssessment.RED;
		} else if ("YELLOW".equals(colorAssessment)) {
			return EAssessment.YELLOW;
		} else {
			throw new IllegalArgumentException("Unexpected assessment: " + colorAssessment);
		}
	}

	private static IdeCommit extractBirthCommit(CommitDescriptor67Dto birth) {
		return IdeCommit.atTimestamp(birth.branchName, birth.timestamp);
	}

	private static IdeLineRange extractLineRangeFromLocation(ElementLocation67Dto location) {
		// Locations that are not text regions carry no line numbers, so they map to an unspecified
		// range.
		if (!(location instanceof TextRegionLocation67Dto textRegionLocation)) {
			return IdeLineRange.unspecified();
		}
		int startLine = textRegionLocation.rawStartLine;
		int endLine = textRegionLocation.rawEndLine;
		// Both lines must be positive for a specified range. For example, start 0 and end 5 yields
		// unspecified.
		if (startLine > 0 && endLine > 0) {
			return IdeLineRange.specified(startLine, endLine);
		} else {
			return IdeLineRange.unspecified();
		}
	}

	public static IdePreCommitResult convertPreCommitResultDto(
            PreCommit3Result67Dto result, Collection<CodePath> deletedAndChangedUniformPaths) {
		// A null or empty error means success: a pending result with the token and the findings.
		// Any error text yields a finished result with one global error instead, and that result
		// has no findings. The changed and deleted paths are added in both cases.
		if (Strings.isNullOrEmpty(result.error)) {
			return IdePreCommitResult.pending(result.token).addFindings(convertToIdeFindings(result.findings))
					.addGeneralPaths(deletedAndChangedUniformPaths).build();
		} else {
			return IdePreCommitResult.finished().addGlobalError(
					"LEGACY_PRE_COMMIT_ERRORS", result.error, true).addGeneralPaths(deletedAndChangedUniformPaths).build();
		}
	}
}
