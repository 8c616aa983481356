/*
 * Holds, in final fields, a reference to a path in a Melnevo project on a given server, optionally
 * on a branch, flagged as file or folder and as existent or absent. Instances come from the static
 * factories, which fix the folder flag, or from Jackson through the JsonCreator constructor, which
 * reads the same six property names the fields are written under. Factories taking a String parse
 * it to a CodePath first, and withNewBranch and asAbsent build modified copies. equals and
 * hashCode use all six fields, so references that differ only in existence are unequal.
 */
package com.melnevo.ide.commons.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.text.ParseException;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/** An IDE-independent reference to a resource/file in Melnevo. */
public final class RemoteResourceReference {
	/**
	 * These names are shared by the field annotations and the JsonCreator parameters, so written
	 * and read JSON use identical keys; renaming one changes the JSON format.
	 */
	private static final String SERVER_URI_PROPERTY = "serverUrl";
	private static final String MELNEVO_PROJECT_PROPERTY = "melnevoProject";
	private static final String BRANCH_PROPERTY = "branch";
	private static final String CODE_PATH_PROPERTY = "codePath";
	private static final String IS_FOLDER_PROPERTY = "folder";
	private static final String IS_EXISTENT_PROPERTY = "existent";

	@JsonProperty(SERVER_URI_PROPERTY)
	private final URI serverUrl;
	@JsonProperty(MELNEVO_PROJECT_PROPERTY)
	private final String melnevoProject;
	@JsonProperty(BRANCH_PROPERTY)
	private final @Nullable String branch;
	@JsonProperty(CODE_PATH_PROPERTY)
	private final CodePath codePath;
	@JsonProperty(IS_FOLDER_PROPERTY)
	private final boolean folder;
	@JsonProperty(IS_EXISTENT_PROPERTY)
	private final boolean existent;

	/**
	 * The public factories always set existent to true; only asAbsent reaches the private
	 * overloads that accept a different value.
	 */
	public static RemoteResourceReference forFile(URI serverUrl, String melnevoProject, @Nullable String branch,
			CodePath codePath) {
		return new RemoteResourceReference(serverUrl, melnevoProject, branch, codePath, false, true);
	}

	public static RemoteResourceReference forFile(URI serverUrl, String melnevoProject, @Nullable String branch,
			String codePath) {
		// A path that CodePath.parse rejects surfaces as an IllegalArgumentException wrapping the
		// ParseException, so callers handle no checked exception.
		try {
			return forFile(serverUrl, melnevoProject, branch, CodePath.parse(codePath));
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static RemoteResourceReference forFile(URI serverUrl, String melnevoProject, @Nullable String branch,
			CodePath codePath, boolean isExistent) {
		return new RemoteResourceReference(serverUrl, melnevoProject, branch, codePath, false, isExistent);
	}

	public static RemoteResourceReference forFolder(URI serverUrl, String melnevoProject, @Nullable String branch,
			CodePath codePath) {
		return new RemoteResourceReference(serverUrl, melnevoProject, branch, codePath, true, true);
	}

	public static RemoteResourceReference forFolder(URI serverUrl, String melnevoProject, @Nullable String branch,
			String codePath) {
		try {
			return forFolder(serverUrl, melnevoProject, branch, CodePath.parse(codePath));
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static RemoteResourceReference forFolder(URI serverUrl, String melnevoProject, @Nullable String branch,
			CodePath codePath, boolean isExistent) {
		return new RemoteResourceReference(serverUrl, melnevoProject, branch, codePath, true, isExistent);
	}

	/**
	 * serverUrl, melnevoProject and codePath must be non-null or a NullPointerException is thrown,
	 * also during JSON reading; branch may be null, meaning no branch.
	 */
	@JsonCreator
	private RemoteResourceReference(@JsonProperty(SERVER_URI_PROPERTY) URI serverUrl,
			@JsonProperty(MELNEVO_PROJECT_PROPERTY) String melnevoProject,
			@JsonProperty(BRANCH_PROPERTY) @Nullable String branch,
			@JsonProperty(CODE_PATH_PROPERTY) CodePath codePath,
			@JsonProperty(IS_FOLDER_PROPERTY) boolean folder,
			@JsonProperty(IS_EXISTENT_PROPERTY) boolean existent) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.melnevoProject = Objects.requireNonNull(melnevoProject);
		this.branch = branch;
		this.codePath = Objects.requireNonNull(codePath);
		this.folder = folder;
		this.existent = existent;
	}

	/** @return This resource but on a different branch. */
	public RemoteResourceReference withNewBranch(String newBranchName) {
		// Built through the public factories, so the copy is existent even if this reference was
		// absent; the folder flag is kept.
		if (isFolder()) {
			return forFolder(getServerUrl(), getMelnevoProject(), newBranchName, getCodePath());
		} else {
			return forFile(getServerUrl(), getMelnevoProject(), newBranchName, getCodePath());
		}
	}

	/**
	 * @return This resource but as an absent version without the actual existence check in Melnevo.
	 */
	public RemoteResourceReference asAbsent() {
		if (isFolder()) {
			// Example: a folder reference for project p with branch null and path src gives a copy
			// with the same server, project, branch and path, folder true and existent false,
			// which is not equal to the original.
			return forFolder(getServerUrl(), getMelnevoProject(), getBranch().orElse(null), getCodePath(), false);
		} else {
			return forFile(getServerUrl(), getMelnevoProject(), getBranch().orElse(null), getCodePath(), false);
		}
	}

	public URI getServerUrl() {
		return serverUrl;
	}

	public String getMelnevoProject() {
		return melnevoProject;
	}

	public Optional<String> getBranch() {
		// A null branch is exposed as an empty Optional, never as null.
		return Optional.ofNullable(branch);
	}

	public CodePath getCodePath() {
		return codePath;
	}

	public boolean isFolder() {
		return folder;
	}

	/** @return Whether the checked resource actually exists in Melnevo or not. */
	public boolean isExistent() {
		return existent;
	}

	/**
	 * Derived from the single folder flag, so every reference is exactly one of file or folder.
	 */
	public boolean isFile() {
		return !isFolder();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		if (other == null) {
			return false;
		}

		if (getClass() != other.getClass()) {
			return false;
		}

		RemoteResourceReference that = (RemoteResourceReference) other;
		// Objects.equals treats two null branches as equal, so branchless references can match.
		if (Objects.equals(serverUrl, that.serverUrl) &&
				Objects.equals(melnevoProject, that.melnevoProject) &&
				Objects.equals(branch, that.branch) &&
				Objects.equals(codePath, that.codePath) &&
				folder == that.folder &&
				existent == that.existent) {
			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same six fields that equals compares, so equal references always produce
		// equal hash codes.
		return Objects.hash(serverUrl, melnevoProject, branch, codePath, folder, existent);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
