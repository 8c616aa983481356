/*
 * Checks that the v67 conversion helpers turn server DTOs, filled field by field, into IDE model
 * objects. One test traces a tracked finding through assessment, line range, birth commit and
 * path. The other shows that a pre-commit DTO carrying an error counts as a finished result.
 */
package com.melnevo.ide.commons.client.impl.v67.dtos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Iterables;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdeTrackedFinding;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.config.path.CodePath;

import java.util.List;

import org.junit.jupiter.api.Test;

class Version67DtoConversionUtilsTest {

	@Test
	void convertsFindingsWithAssessmentLinesAndBirth() throws Exception {
		TextRegionLocation67Dto location = new TextRegionLocation67Dto();
		location.uniformPath = "src/A.java";
		location.rawStartLine = 3;
		location.rawEndLine = 5;
		CommitDescriptor67Dto birth = new CommitDescriptor67Dto();
		birth.branchName = "main";
		birth.timestamp = 1000L;
		TrackedFinding67Dto finding = new TrackedFinding67Dto();
		finding.id = "f1";
		finding.assessment = "YELLOW";
		finding.message = "TODO found";
		finding.typeId = "todo";
		finding.birth = birth;
		finding.location = location;
		FindingsWithCount67Dto dto = new FindingsWithCount67Dto();
		dto.findings = List.of(finding);
		dto.nonBlacklistedFindingsCount = 1;

		IdeFindingsWithCount result = Version67DtoConversionUtils.convertToIdeFindingsWithCount(dto);

		// getOnlyElement fails the test unless exactly one finding was converted.
		IdeTrackedFinding converted = Iterables.getOnlyElement(result.findings);
		assertEquals(EAssessment.YELLOW, converted.assessment);
		assertEquals(IdeLineRange.specified(3, 5), converted.primaryLineRange);
		// Branch main and timestamp 1000 of the birth descriptor combine into one commit.
		assertEquals(IdeCommit.atTimestamp("main", 1000L), converted.birthCommit);
		assertEquals(CodePath.parse("src/A.java"), converted.codePath);
		assertEquals(1, result.nonBlacklistedFindingsCount);
	}

	@Test
	void preCommitErrorGivesFinishedResultWithGlobalError() throws Exception {
		PreCommit3Result67Dto dto = new PreCommit3Result67Dto();
		dto.error = "Analysis failed";
		// A token is present as well, yet the error still makes the result finished.
		dto.token = "t1";

		IdePreCommitResult result = Version67DtoConversionUtils.convertPreCommitResultDto(dto,
				List.of(CodePath.parse("src/A.java")));

		assertTrue(result.isFinished());
		assertTrue(result.hasGlobalErrors());
		// The single error text comes back unchanged as the squashed global errors.
		assertEquals("Analysis failed", result.getSquashedGlobalErrors());
	}
}
