package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.servers.ServerCredentials;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Names the pre-commit branch of a user. The rule (the server stand-in uses the same, but takes the project's
 * default branch for a missing base branch): {@code "$pre-commit-" + username + "-" + baseBranch}, with
 * {@code "default"} in place of a missing base branch;
 * e.g. user {@code alice} on {@code main} gives {@code $pre-commit-alice-main}.
 */
public final class PreCommitUtils {

	private static final String PREFIX = "$pre-commit-";
	private static final String NO_BASE_BRANCH = "default";

	private PreCommitUtils() {
		// static only
	}

	public static String getPreCommit3BranchName(ServerCredentials credentials, @Nullable String baseBranch) {
		return PREFIX + credentials.getUsername() + "-" + (baseBranch == null ? NO_BASE_BRANCH : baseBranch);
	}

	/** The same resource on the user's pre-commit branch for the resource's branch. */
	public static RemoteResourceReference onPrecommitBranch(RemoteResourceReference remoteResource,
			ServerCredentials credentials) {
		return remoteResource
				.withNewBranch(getPreCommit3BranchName(credentials, remoteResource.getBranch().orElse(null)));
	}
}
