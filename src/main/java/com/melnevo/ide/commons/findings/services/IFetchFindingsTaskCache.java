package com.melnevo.ide.commons.findings.services;

import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.model.RemoteResourceReference;

import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Caches fetched findings, keyed by remote resource and content hash (null for findings of the server's state). */
public interface IFetchFindingsTaskCache {

	/** The cached findings; empty on a miss (a cached empty list is a hit). */
	Optional<List<IdeFinding>> getFindings(RemoteResourceReference remoteResource, @Nullable String contentHash);

	void updateFindings(RemoteResourceReference remoteResource, @Nullable String contentHash,
			List<IdeFinding> findings);
}
