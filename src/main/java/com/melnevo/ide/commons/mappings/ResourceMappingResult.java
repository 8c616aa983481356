/*
 * Immutable pair of a local resource and the remote resource it maps to, as returned by a mapping
 * service; server URL and project are read through from the remote side rather than stored
 * separately.
 */
package com.melnevo.ide.commons.mappings;

import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

/**
 * A local resource and the Melnevo resource it maps to.
 */
public final class ResourceMappingResult {

	private final VcsResourceReference localResource;

	private final RemoteResourceReference remoteResource;

	public ResourceMappingResult(VcsResourceReference localResource, RemoteResourceReference remoteResource) {
		// Both parts are required, so the getters never return null and equals always compares two
		// real values.
		this.localResource = Objects.requireNonNull(localResource);
		this.remoteResource = Objects.requireNonNull(remoteResource);
	}

	public VcsResourceReference getLocalResource() {
		return localResource;
	}

	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}

	/** The server of the remote resource. */
	public URI getServerUrl() {
		return remoteResource.getServerUrl();
	}

	/** The Melnevo project of the remote resource. */
	public String getProjectId() {
		return remoteResource.getMelnevoProject();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ResourceMappingResult)) {
			return false;
		}
		ResourceMappingResult other = (ResourceMappingResult) obj;
		// Equality and hashCode use exactly the two fields, so results for the same local and
		// remote resource are interchangeable as set members or map keys.
		if (Objects.equals(localResource, other.localResource)
				&& Objects.equals(remoteResource, other.remoteResource)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(localResource, remoteResource);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
