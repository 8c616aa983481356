package com.melnevo.ide.findings;

import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.findings.view.FindingsMarkerView;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Keeps the finding markers in step with fetched findings: a successful fetch replaces the markers of the fetched
 * resource (and of everything below a folder) with one marker per finding.
 */
public class FindingsMarkerUtils implements IFindingsListener {

	/** The type of the finding markers, declared in plugin.xml. */
	public static final String MARKER_TYPE = "com.melnevo.ide.findingMarker";

	/** Marker attribute holding the finding's introduction time as a String of epoch milliseconds. */
	public static final String INTRODUCTION_TIMESTAMP_ATTRIBUTE = "introductionTimestamp";

	private static final Logger LOGGER = LogManager.getLogger(FindingsMarkerUtils.class);

	/** The finding behind each marker; markers are not persistent, so neither is this. */
	private static final Map<IMarker, IdeFinding> FINDINGS_BY_MARKER = new ConcurrentHashMap<>();

	@Override
	public void onFindingsFetchSucceeded(ResourceReference fetchResource, FindingsFetchSuccess fetchResult) {
		LOGGER.traceEntry(null, fetchResource, fetchResult);
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		try {
			// One batch, so views see a single change.
			workspace.run(monitor -> replaceMarkers(fetchResource, fetchResult.getFindings()), null,
					IWorkspace.AVOID_UPDATE, null);
		} catch (CoreException e) {
			LOGGER.catching(e);
		}
		// Without findings no branch is known, and an earlier message would be stale.
		FindingsMarkerView.setInfoMessage(fetchResult.getFindings().stream().findFirst()
				.flatMap(finding -> finding.getRemoteResource().getBranch()).map(branch -> "Findings of branch " + branch)
				.orElse(""));
		LOGGER.traceExit();
	}

	@Override
	public void onFindingsFetchFailed(ResourceReference fetchResource, FindingsFetchFailure fetchResult) {
		// Markers stay as they are; the view tells why the findings are missing.
		FindingsMarkerView.setInfoMessage("No findings for " + fetchResource.toDisplayString() + ": "
				+ fetchResult.getMessage());
	}

	private static void replaceMarkers(ResourceReference fetchResource, List<IdeFinding> findings)
			throws CoreException {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource[] fetchedResources;
		if (fetchResource.isFile()) {
			fetchedResources = root.findFilesForLocationURI(fetchResource.toUri());
		} else {
			fetchedResources = root.findContainersForLocationURI(fetchResource.toUri());
		}
		for (IResource resource : fetchedResources) {
			if (resource.isAccessible()) {
				deleteMarkers(resource);
			}
		}
		for (IdeFinding finding : findings) {
			for (IFile file : root.findFilesForLocationURI(finding.getLocalResource().toUri())) {
				if (file.isAccessible()) {
					FINDINGS_BY_MARKER.put(file.createMarker(MARKER_TYPE, toAttributes(finding)), finding);
				}
			}
		}
	}

	private static void deleteMarkers(IResource resource) throws CoreException {
		for (IMarker marker : resource.findMarkers(MARKER_TYPE, true, IResource.DEPTH_INFINITE)) {
			FINDINGS_BY_MARKER.remove(marker);
		}
		resource.deleteMarkers(MARKER_TYPE, true, IResource.DEPTH_INFINITE);
	}

	private static Map<String, Object> toAttributes(IdeFinding finding) {
		int severity = switch (finding.getAssessment()) {
			case RED -> IMarker.SEVERITY_ERROR;
			case YELLOW -> IMarker.SEVERITY_WARNING;
		};
		long introductionTimestamp = finding.getBirthCommit().map(commit -> commit.getTimestamp().orElse(0))
				.orElse(0L);
		return Map.of(IMarker.MESSAGE, finding.getMessage(), IMarker.LINE_NUMBER,
				finding.getPrimaryLineRange().getFirstLine(), IMarker.SEVERITY, severity,
				INTRODUCTION_TIMESTAMP_ATTRIBUTE, String.valueOf(introductionTimestamp));
	}

	/** The finding a marker was created for; empty for other markers. */
	public static Optional<IdeFinding> getFinding(IMarker marker) {
		return Optional.ofNullable(FINDINGS_BY_MARKER.get(marker));
	}

	/** Removes all finding markers of the project. */
	public static void removeAllMarkers(IProject project) {
		LOGGER.traceEntry(null, project);
		try {
			deleteMarkers(project);
		} catch (CoreException e) {
			LOGGER.catching(e);
		}
		LOGGER.traceExit();
	}
}
