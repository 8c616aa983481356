/*
 * Builds pre-commit upload items and checks that LocalUploadLimitsChecker splits them into
 * violating and passing items, then turns the violations into a finished pre-commit result with
 * one error per remote path.
 */
package com.melnevo.ide.commons.findings.tasks.fetcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.PreCommitUploadItem;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class LocalUploadLimitsCheckerTest {

	/**
	 * Creates a content-change item whose local file on branch main maps to remote path src/name
	 * in project p.
	 */
	private static PreCommitUploadItem upload(String name, String content) {
		VcsResourceReference local = new VcsResourceReference(ResourceReference.forFile(Path.of(name)), "main");
		RemoteResourceReference remote = RemoteResourceReference.forFile(URI.create("http://localhost"), "p", "main",
				"src/" + name);
		return PreCommitUploadItem.contentChanges(local, remote, content);
	}

	@Test
	void sizeAndCountViolationsGiveFinishedResultWithPerPathErrors() throws Exception {
		PreCommitUploadItem big = upload("Big.java", "0123456789");
		PreCommitUploadItem first = upload("A.java", "a");
		PreCommitUploadItem second = upload("B.java", "b");
		PreCommitUploadItem third = upload("C.java", "c");

		// The assertions fix the order of the limits: 2 is the file count and 5 is the size. The
		// 10-character Big.java is too large. The count is applied only to items left after the
		// size check: A and B fill the two slots and C is the third. If 5 were the count, three
		// one-character files would all pass.
		LocalUploadLimitsChecker.Result result = new LocalUploadLimitsChecker(2, 5)
				.check(List.of(big, first, second, third));

		assertTrue(result.foundAnyViolation());
		// Violating items keep their input order, with the size violation first and the count
		// violation second.
		assertEquals(List.of(big, third), result.getViolatingUploadItems());
		assertEquals(List.of(first, second), result.getNonViolatingUploadItems());

		IdePreCommitResult artificial = result.createArtificialResultForViolations();
		assertTrue(artificial.isFinished());
		// Each violation becomes an error on its own path, not a global error.
		assertFalse(artificial.hasGlobalErrors());
		// Errors are keyed by remote code path (src/...), not by local file name.
		assertEquals(List.of(CodePath.parse("src/Big.java"), CodePath.parse("src/C.java")),
				ImmutableList.copyOf(artificial.getAnalyzedPathsWithErrors()));
		assertEquals("FILE_TOO_LARGE",
				Iterables.getOnlyElement(artificial.getErrors(CodePath.parse("src/Big.java"))).getType());
		assertEquals("TOO_MANY_FILES",
				Iterables.getOnlyElement(artificial.getErrors(CodePath.parse("src/C.java"))).getType());
	}
}
