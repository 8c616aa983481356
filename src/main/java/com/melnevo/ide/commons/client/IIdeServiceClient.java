package com.melnevo.ide.commons.client;

import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdePreCommitServerLimits;
import com.melnevo.ide.commons.mappings.EResourceType;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.ProjectMapping;
import com.melnevo.ide.config.path.CodePath;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The calls a Melnevo server answers, for one server and one user. A null or empty branch means the
 * project's default branch.
 */
public interface IIdeServiceClient {

	Set<String> getProjects() throws NetworkExceptionBase;

	boolean hasValidLicense() throws NetworkExceptionBase;

	/** The findings of the file at codePath; flagged findings only if includeFlagged. */
	IdeFindingsWithCount getFindings(String projectId, CodePath codePath, boolean caseInsensitivePath,
			IdeCommit commit, boolean includeFlagged)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

	/** The findings of every file at or below codePath; flagged findings only if includeFlagged. */
	IdeFindingsWithCount getFindingsRecursive(String projectId, CodePath codePath, boolean caseInsensitivePath,
			IdeCommit commit, boolean includeFlagged)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

	IdeCheckDescription getCheckDescription(String projectId, IdeFinding finding)
			throws NetworkExceptionBase, ProjectNotFoundException, CheckDescriptionNotFoundException;

	/** The files of the branch whose paths end with one of the given relative paths. */
	List<ProjectMapping> calculateProjectMappings(String projectId, List<String> relativePaths, String branchName)
			throws NetworkExceptionBase;

	boolean flagFindingAsFalsePositive(String projectId, String username, String findingId, long timestamp,
			String branchName, String rationale) throws NetworkExceptionBase;

	boolean flagFindingAsTolerated(String projectId, String username, String findingId, long timestamp,
			String branchName, String rationale) throws NetworkExceptionBase;

	Set<String> getActiveBranches(String projectId) throws NetworkExceptionBase;

	String getDefaultBranch(String projectId) throws NetworkExceptionBase;

	/** Uploads the contents (null: a deletion) onto the user's pre-commit branch of the given branch. */
	IdePreCommitResult requestPreCommit3Result(String projectId, @Nullable String branch,
			Map<CodePath, @Nullable String> uploadData) throws NetworkExceptionBase, ProjectNotFoundException;

	IdePreCommitResult pollPreCommit3Result(String projectId, String token, Collection<CodePath> allPaths)
			throws NetworkExceptionBase;

	/** Removes the user's pre-commit branch of the given branch; false if there was none. */
	boolean clearPreCommitBranch(String projectId, String commit, String branch)
			throws NetworkExceptionBase, ProjectNotFoundException;

	IdePreCommitServerLimits getPreCommitServerLimits() throws NetworkExceptionBase;

	String resolveMelnevoIdToSapSystemID(String projectId) throws NetworkExceptionBase;

	/** Starts a sync of the SAP system's projects and returns its id. */
	String synchronizeAbapProjects(String sapSystemId) throws NetworkExceptionBase;

	boolean isSynchronizingAbapProjects(String sapSystemId, String syncId) throws NetworkExceptionBase;

	EResourceType getResourceType(String projectId, @Nullable String branch, CodePath codePath)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;
}
