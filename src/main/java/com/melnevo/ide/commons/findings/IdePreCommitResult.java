package com.melnevo.ide.commons.findings;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;
import com.melnevo.ide.config.path.CodePath;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The answer to a pre-commit request or poll: findings of the uploaded paths, global errors and per-path errors.
 * It is finished when it carries no token; a pending result carries the token to poll with.
 */
public final class IdePreCommitResult {

	private final @Nullable String token;
	private final ImmutableList<IdeTrackedFinding> findings;
	private final ImmutableSet<CodePath> generalPaths;
	private final ImmutableList<PreCommitErrorDetail> globalErrors;
	private final ImmutableListMultimap<CodePath, PreCommitErrorDetail> pathErrors;

	private IdePreCommitResult(Builder builder) {
		this.token = builder.token;
		this.findings = builder.findings.build();
		this.generalPaths = builder.generalPaths.build();
		this.globalErrors = builder.globalErrors.build();
		this.pathErrors = builder.pathErrors.build();
	}

	/** Starts a result that stays unfinished while the token is non-null (the server sends null once final). */
	public static Builder pending(@Nullable String token) {
		return new Builder(token);
	}

	/** Starts a finished result. */
	public static Builder finished() {
		return new Builder(null);
	}

	/** The token to poll with; null for a finished result. */
	public @Nullable String getToken() {
		return token;
	}

	public boolean isFinished() {
		return token == null;
	}

	public Iterable<PreCommitErrorDetail> getGlobalErrorDetails() {
		return globalErrors;
	}

	public boolean hasGlobalErrors() {
		return !globalErrors.isEmpty();
	}

	/** The messages of all global errors, one per line. */
	public String getSquashedGlobalErrors() {
		return globalErrors.stream().map(PreCommitErrorDetail::getMessage).collect(Collectors.joining("\n"));
	}

	public Iterable<CodePath> getAnalyzedPathsWithErrors() {
		return pathErrors.keySet();
	}

	public Iterable<PreCommitErrorDetail> getErrors(CodePath path) {
		return pathErrors.get(path);
	}

	/** The general (uploaded) paths and the paths with errors. */
	public Iterable<CodePath> getAllAnalyzedPaths() {
		return ImmutableSet.<CodePath>builder().addAll(generalPaths).addAll(pathErrors.keySet()).build();
	}

	/** The findings located at the given path. */
	public Collection<IdeTrackedFinding> getFindings(CodePath path) {
		return findings.stream().filter(finding -> finding.codePath.equals(path)).collect(Collectors.toList());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof IdePreCommitResult that && Objects.equals(token, that.token)
				&& findings.equals(that.findings) && generalPaths.equals(that.generalPaths)
				&& globalErrors.equals(that.globalErrors) && pathErrors.equals(that.pathErrors);
	}

	@Override
	public int hashCode() {
		return Objects.hash(token, findings, generalPaths, globalErrors, pathErrors);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/** Collects the parts of an {@link IdePreCommitResult}. */
	public static final class Builder {

		private final @Nullable String token;
		private final ImmutableList.Builder<IdeTrackedFinding> findings = ImmutableList.builder();
		private final ImmutableSet.Builder<CodePath> generalPaths = ImmutableSet.builder();
		private final ImmutableList.Builder<PreCommitErrorDetail> globalErrors = ImmutableList.builder();
		private final ImmutableListMultimap.Builder<CodePath, PreCommitErrorDetail> pathErrors =
				ImmutableListMultimap.builder();

		private Builder(@Nullable String token) {
			this.token = token;
		}

		/** Adds the findings; the given list is only read. */
		public Builder addFindings(List<IdeTrackedFinding> findings) {
			this.findings.addAll(findings);
			return this;
		}

		/** Adds analysed (deleted or changed) paths. */
		public Builder addGeneralPaths(Collection<CodePath> paths) {
			this.generalPaths.addAll(paths);
			return this;
		}

		public Builder addGlobalError(String type, String message, boolean invalidatesResults) {
			globalErrors.add(new PreCommitErrorDetail(type, message, invalidatesResults));
			return this;
		}

		public Builder addPathError(CodePath path, String type, String message, boolean invalidatesResults) {
			pathErrors.put(path, new PreCommitErrorDetail(type, message, invalidatesResults));
			return this;
		}

		public IdePreCommitResult build() {
			return new IdePreCommitResult(this);
		}
	}

	/** An error or warning of a pre-commit result; it is an error when it invalidates the results. */
	public static final class PreCommitErrorDetail {

		private final String type;
		private final String message;
		private final boolean invalidatesResults;

		private PreCommitErrorDetail(String type, String message, boolean invalidatesResults) {
			this.type = Objects.requireNonNull(type);
			this.message = Objects.requireNonNull(message);
			this.invalidatesResults = invalidatesResults;
		}

		public String getType() {
			return type;
		}

		public String getMessage() {
			return message;
		}

		public boolean invalidatesResults() {
			return invalidatesResults;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof PreCommitErrorDetail that && type.equals(that.type)
					&& message.equals(that.message) && invalidatesResults == that.invalidatesResults;
		}

		@Override
		public int hashCode() {
			return Objects.hash(type, message, invalidatesResults);
		}

		@Override
		public String toString() {
			return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
		}
	}
}
