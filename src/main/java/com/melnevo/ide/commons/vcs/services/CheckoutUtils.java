package com.melnevo.ide.commons.vcs.services;

import com.melnevo.ide.commons.model.ResourceReference;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Static helpers for the checkout around local resources. */
public final class CheckoutUtils {

	private static final Logger LOGGER = LogManager.getLogger(CheckoutUtils.class);

	private static final String BRANCH_REF_PREFIX = "ref: refs/heads/";

	private CheckoutUtils() {
		// static only
	}

	/**
	 * Returns the branch checked out in the Git working tree around the resource. Empty when there
	 * is no working tree or its HEAD is detached.
	 */
	public static Optional<String> getCheckedOutBranch(ICheckoutFactory checkoutFactory, ResourceReference resource) {
		Optional<Path> gitDirectory = checkoutFactory.findGitDirectory(resource);
		if (gitDirectory.isEmpty()) {
			return Optional.empty();
		}
		Path head = gitDirectory.get().resolve("HEAD");
		try {
			String content = Files.readString(head, StandardCharsets.UTF_8).trim();
			// A detached HEAD holds a commit id instead of a branch reference.
			if (content.startsWith(BRANCH_REF_PREFIX)) {
				return Optional.of(content.substring(BRANCH_REF_PREFIX.length()));
			}
		} catch (IOException e) {
			LOGGER.warn("Could not read {}", head, e);
		}
		return Optional.empty();
	}
}
