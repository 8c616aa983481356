/*
 * Checks that CheckoutUtils.getCheckedOutBranch reads the branch name from the .git/HEAD of the
 * folder above the file, and yields empty when HEAD is detached.
 */
package com.melnevo.ide.commons.vcs.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.vcs.services.impl.GitCheckoutFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests reading the checked-out branch from .git/HEAD. */
class CheckoutUtilsTest {

	@TempDir
	Path tempDir;

	@Test
	void readsBranchOrEmptyWhenDetached() throws Exception {
		Path head = Files.createDirectories(tempDir.resolve(".git")).resolve("HEAD");
		ResourceReference file = ResourceReference.forFile(tempDir.resolve("src/A.java"));
		GitCheckoutFactory factory = new GitCheckoutFactory();

		// A symbolic ref: only the refs/heads/ prefix is dropped, so the slash inside feature/x
		// stays.
		Files.writeString(head, "ref: refs/heads/feature/x\n");
		assertEquals(Optional.of("feature/x"), CheckoutUtils.getCheckedOutBranch(factory, file));

		// A bare commit hash in HEAD names no branch.
		Files.writeString(head, "0123456789abcdef0123456789abcdef01234567\n");
		assertEquals(Optional.empty(), CheckoutUtils.getCheckedOutBranch(factory, file));
	}
}
