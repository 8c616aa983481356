/*
 * Maps a version-control resource to a remote resource on the server, handling resources in ADT
 * projects itself and passing all others to the delegate. For an ADT file, map requires exactly
 * one workspace file, loads its project's ADT settings and needs them to be enabled, to resolve
 * connection details for the server and to name a project. createRemoteResource then asks ADT for
 * the file's URI, derives the Melnevo name and looks up its full path in the server's project
 * mappings. Each failed check throws a mapping exception, and findPotentialMappingRoots rejects
 * ADT projects while delegating the rest.
 */
package com.melnevo.ide.eclipse.mappings.services;

import com.sap.adt.tools.core.urimapping.AdtUriMappingServiceFactory;
import com.sap.adt.tools.core.urimapping.IAdtUriMappingService;
import com.melnevo.ide.client.AdtProjectSettings;
import com.melnevo.ide.client.AdtMelnevoConfig;
import com.melnevo.ide.client.adt.AdtUriMapping;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.exceptions.MappingExceptionBase;
import com.melnevo.ide.commons.mappings.exceptions.NoMappingFoundException;
import com.melnevo.ide.commons.mappings.exceptions.NoMelnevoProjectConfiguredException;
import com.melnevo.ide.commons.mappings.exceptions.NoMelnevoServerConfiguredException;
import com.melnevo.ide.commons.mappings.exceptions.ResourceNotMelnevoEnabledException;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.ProjectMapping;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.MelnevoServerManagerUtils;
import com.melnevo.ide.eclipse.model.ProjectUtils;
import com.melnevo.ide.eclipse.model.ResourceReferences;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.ide.commons.ui.adt.AdtUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Eclipse-specific mapping service that handles ADT-related mappings if the resource belongs to an ADT project, and
 * delegates to a different implementation otherwise.
 */
@SuppressWarnings("restriction")
public class EclipseResourceMappingService implements IResourceMappingService {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IResourceMappingService delegateService;

	public EclipseResourceMappingService(IResourceMappingService delegateService) {
		this.delegateService = delegateService;
	}

	@Override
	public ResourceMappingResult map(VcsResourceReference vcsResource) throws MappingExceptionBase {
		LOGGER.traceEntry(null, vcsResource);

		ResourceReference resource = vcsResource.getResource();
		// Resources outside any IDE project, or in a project that is not an ADT project, take the
		// delegate path.
		if (ProjectUtils.getContainingIdeProject(resource).filter(AdtUtils::isAdtProject).isEmpty()) {
			return LOGGER.traceExit(delegateService.map(vcsResource));
		}
		// Folders and projects inside an ADT project are never mapped.
		if (!resource.isFile()) {
			throw LOGGER.throwing(new NoMappingFoundException(vcsResource));
		}

		IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(resource.toUri());
		// Both zero matches and several matches count as no mapping, because the settings below
		// come from the file's project and would depend on which match was taken.
		if (files.length != 1) {
			throw LOGGER.throwing(new NoMappingFoundException(vcsResource));
		}

		IFile file = files[0];
		IProject eclipseProject = file.getProject();
		AdtMelnevoConfig config = AdtProjectSettings.load(eclipseProject);
		if (config == null) {
			throw LOGGER.throwing(new NoMappingFoundException(vcsResource));
		}
		// A project with settings that are switched off gets a distinct exception, so callers can
		// tell it apart from a project without any settings.
		if (!config.isMelnevoEnabled()) {
			throw LOGGER.throwing(new ResourceNotMelnevoEnabledException(vcsResource));
		}

		// The Eclipse project serves as the mapping root carried by the server and project
		// exceptions below; if it cannot be turned into a reference, an IllegalArgumentException
		// ends the call.
		@SuppressWarnings("null") ResourceReference mappingRoot = ResourceReferences.fromIResource(eclipseProject)
				.orElseThrow(IllegalArgumentException::new);

		URI server = config.getMelnevoServerUri();
		MelnevoConnectionDetails connectionDetails = getConnectionDetails(server).orElse(null);
		// An empty result from getConnectionDetails becomes null here, so a missing or
		// unresolvable server is reported before the project setting is checked.
		if (connectionDetails == null) {
			throw LOGGER.throwing(new NoMelnevoServerConfiguredException(vcsResource, mappingRoot));
		}

		String project = config.getMelnevoProject();
		if (project == null) {
			throw LOGGER.throwing(new NoMelnevoProjectConfiguredException(vcsResource, mappingRoot));
		}

		RemoteResourceReference remoteResource = createRemoteResource(file, server, connectionDetails, project)
				.orElse(null);
		if (remoteResource == null) {
			throw LOGGER.throwing(new NoMappingFoundException(vcsResource));
		}

		return LOGGER.traceExit(new ResourceMappingResult(vcsResource, remoteResource));
	}

	/**
	 * Fetches the four services from the registry on each call and passes them to the shared
	 * helper, so any notification it raises is marked as an indirect cause with warning severity.
	 */
	private static Optional<MelnevoConnectionDetails> getConnectionDetails(URI server) {
		IMelnevoServerManager serverManager = EclipseServiceRegistry.getInstance()
				.getService(IMelnevoServerManager.class);
		ITrustedCertificatesService trustedCertificatesService = EclipseServiceRegistry.getInstance()
				.getService(ITrustedCertificatesService.class);
		IProxyCredentialsService proxyCredentialsService = EclipseServiceRegistry.getInstance()
				.getService(IProxyCredentialsService.class);
		INotificationService notificationService = EclipseServiceRegistry.getInstance()
				.getService(INotificationService.class);

		return MelnevoServerManagerUtils.getConnectionDetailsOrReport(server, serverManager, proxyCredentialsService,
				trustedCertificatesService, notificationService, ENotificationCause.INDIRECT,
				ENotificationSeverity.WARNING);
	}

	/**
	 * When mapping a file in ADT, only short melnevo identifiers are received. Therefore, we query the melnevo
	 * server for mappings to melnevo file paths, see {@link com.melnevo.ide.client.adt.AdtUriMapping}.
	 */
	private static Optional<RemoteResourceReference> createRemoteResource(IFile file, URI server,
			MelnevoConnectionDetails connectionDetails, String projectId) {
		IAdtUriMappingService mappingService = AdtUriMappingServiceFactory.createUriMappingService();
		try {
			URI adtUri = mappingService.getAdtUri(file);
			// Only the path part of the ADT URI is used, together with the file's project, to
			// derive the name.
			String melnevoName = AdtUriMapping.getMelnevoName(adtUri.getPath(), file.getProject()).orElse(null);
			// ADT paths without a Melnevo name give no remote resource.
			if (melnevoName == null) {
				return Optional.empty();
			}

			// Find the corresponding path in Melnevo, as our melnevoName may have a "wrong" package prefix.
			// Falls back to a pre-commit path if no unique mapping is found.
			List<ProjectMapping> mappings = EclipseServiceRegistry.getInstance()
					.getService(IMelnevoConnectorService.class).getProjectMappings(connectionDetails, projectId, "",
							Collections.singletonList(melnevoName));

			String fullFilePath;
			// A null result, no mapping or more than one mapping all fall back to the pre-commit
			// path, so a name ZFOO becomes "$PRECOMMIT/ZFOO".
			if (mappings == null || mappings.size() != 1) {
				fullFilePath = "$PRECOMMIT/" + melnevoName;
			} else {
				fullFilePath = mappings.get(0).fullFilePath;
			}

			// The branch is always "master", while server and project come from the project's ADT
			// settings.
			return Optional.of(RemoteResourceReference.forFile(server, projectId, "master", fullFilePath));
		} catch (NetworkExceptionBase e) {
			// A network failure is only logged; the empty result makes map throw
			// NoMappingFoundException.
			LOGGER.catching(e);
			return Optional.empty();
		}
	}

	@Override
	public Set<ResourceReference> findPotentialMappingRoots(ResourceReference resource) {
		LOGGER.traceEntry(null, resource);

		IProject project = ProjectUtils.getContainingIdeProject(resource).orElse(null);
		// Unlike map, which answers for ADT files, this method refuses any resource inside an ADT
		// project; resources outside projects still go to the delegate.
		if (project != null && AdtUtils.isAdtProject(project)) {
			throw LOGGER.throwing(new UnsupportedOperationException("Mapping Roots are not supported by ADT"));
		}

		return LOGGER.traceExit(delegateService.findPotentialMappingRoots(resource));
	}
}
