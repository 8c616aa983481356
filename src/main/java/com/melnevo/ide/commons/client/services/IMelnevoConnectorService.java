/*
 * Declares the operations the IDE performs against a Melnevo server: reading findings, check
 * descriptions, project mappings, projects and branches, flagging findings, running pre-commit
 * analyses and synchronising ABAP projects. Every call takes the server's connection details
 * first, and most of them name a project by its public id. A pre-commit run takes two steps:
 * requestPreCommit3Result returns a result, and while that result holds a non-null token, the
 * token goes to pollPreCommit3Result until a finished result comes back. Failures come back as
 * NetworkExceptionBase or as the narrower exceptions each signature lists.
 */
package com.melnevo.ide.commons.client.services;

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
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.config.path.CodePath;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The service through which the IDE talks to Melnevo servers; it keeps the servers' states up to
 * date while doing so.
 */
public interface IMelnevoConnectorService {

	/** Checks the server and broadcasts the state found, which it also returns. */
	EMelnevoServerState getAndBroadcastServerState(MelnevoConnectionDetails connectionDetails);

	/**
	 * Fetches the findings of a code path at a commit, together with the server's counts;
	 * caseInsensitivePath and includeSubpaths control which server paths match. IdeFindingUtils
	 * can turn the returned IdeTrackedFindings into IdeFindings for a local file.
	 */
	IdeFindingsWithCount getFindings(MelnevoConnectionDetails connectionDetails, String publicProjectId,
			CodePath codePath, boolean caseInsensitivePath, IdeCommit commit, boolean includeSubpaths)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

	/**
	 * Looks up the check behind a finding; besides network and project failures it can fail with
	 * CheckDescriptionNotFoundException.
	 */
	IdeCheckDescription getCheckDescription(MelnevoConnectionDetails connectionDetails, String publicProjectId,
			IdeFinding finding) throws NetworkExceptionBase, ProjectNotFoundException, CheckDescriptionNotFoundException;

	/**
	 * Answers for a list of relative paths on the given branch and returns the mappings the server
	 * reports for them.
	 */
	List<ProjectMapping> getProjectMappings(MelnevoConnectionDetails connectionDetails, String publicProjectId,
			String branchName, List<String> relativePaths) throws NetworkExceptionBase;

	/**
	 * Identifies the finding by its id together with a commit's branch and timestamp, and attaches
	 * the rationale; the boolean reports the outcome.
	 */
	boolean flagFindingAsFalsePositive(MelnevoConnectionDetails connectionDetails, String publicProjectId,
			String findingId, long timestamp, String branchName, String rationale) throws NetworkExceptionBase;

	/**
	 * Takes the same inputs as flagging a false positive, but marks the finding as tolerated.
	 */
	boolean flagFindingAsTolerated(MelnevoConnectionDetails connectionDetails, String publicProjectId,
			String findingId, long timestamp, String branchName, String rationale) throws NetworkExceptionBase;

	Set<String> getProjects(MelnevoConnectionDetails connectionDetails) throws NetworkExceptionBase;

	Set<String> getBranches(MelnevoConnectionDetails connectionDetails, String publicProjectId)
			throws NetworkExceptionBase;

	String getDefaultBranch(MelnevoConnectionDetails connectionDetails, String publicProjectId)
			throws NetworkExceptionBase;

	/**
	 * Starts a pre-commit analysis; the map's values may be null, and the branch may be null. The
	 * returned result is either finished or carries the token to poll with.
	 */
	IdePreCommitResult requestPreCommit3Result(MelnevoConnectionDetails connectionDetails, String publicProjectId,
			@Nullable String branch, Map<CodePath, @Nullable String> uploadData)
			throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Takes the token of a pending result; keep calling it while the returned result is not
	 * finished.
	 */
	IdePreCommitResult pollPreCommit3Result(MelnevoConnectionDetails connectionDetails, String publicProjectId,
			String token, Collection<CodePath> allPaths) throws NetworkExceptionBase;

	boolean clearPreCommitBranch(MelnevoConnectionDetails connectionDetails, String publicProjectId, String commit,
			String branch) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Reads the pre-commit limits the server applies to uploads.
	 */
	IdePreCommitServerLimits getPreCommitServerLimits(MelnevoConnectionDetails connectionDetails)
			throws NetworkExceptionBase;

	String resolveMelnevoIdToSapSystemID(MelnevoConnectionDetails connectionDetails, String publicProjectId)
			throws NetworkExceptionBase;

	String synchronizeAbapProjects(MelnevoConnectionDetails connectionDetails, String sapSystemId)
			throws NetworkExceptionBase;

	boolean isSynchronizingAbapProjects(MelnevoConnectionDetails connectionDetails, String sapSystemId,
			String syncId) throws NetworkExceptionBase;

	/**
	 * Classifies a code path on a branch; the branch may be null, and an unknown project or branch
	 * throws.
	 */
	EResourceType getResourceType(MelnevoConnectionDetails connectionDetails, String publicProjectId,
			@Nullable String branch, CodePath codePath)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;
}
