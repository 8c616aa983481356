/*
 * Stores findings lists in a concurrent map keyed by a record of the remote resource and content
 * hash. Reads wrap the lookup in an Optional, and writes replace any earlier entry for the same
 * key with an unmodifiable copy. Entries are never removed by this class.
 */
package com.melnevo.ide.commons.findings.services.impl;

import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.services.IFetchFindingsTaskCache;
import com.melnevo.ide.commons.model.RemoteResourceReference;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/** An in-memory, thread-safe {@link IFetchFindingsTaskCache}. */
public class FetchFindingsTaskCache implements IFetchFindingsTaskCache {

	private static final Logger LOGGER = LogManager.getLogger(FetchFindingsTaskCache.class);

	/**
	 * The record key gets component-wise equals and hashCode, so a null content hash is a valid
	 * key distinct from every non-null hash; values are never null because they come from
	 * List.copyOf.
	 */
	private final Map<Key, List<IdeFinding>> findingsByKey = new ConcurrentHashMap<>();

	@Override
	public Optional<List<IdeFinding>> getFindings(RemoteResourceReference remoteResource,
			@Nullable String contentHash) {
		LOGGER.traceEntry(null, remoteResource, contentHash);
		// A missing key gives Optional.empty, while a stored empty list gives a present Optional
		// holding that empty list.
		return LOGGER.traceExit(Optional.ofNullable(findingsByKey.get(new Key(remoteResource, contentHash))));
	}

	@Override
	public void updateFindings(RemoteResourceReference remoteResource, @Nullable String contentHash,
			List<IdeFinding> findings) {
		LOGGER.traceEntry(null, remoteResource, contentHash, findings);
		// Copying means later changes to the caller's list cannot alter the cache, and readers
		// receive an unmodifiable list; a second put for the same key overwrites the first.
		findingsByKey.put(new Key(remoteResource, contentHash), List.copyOf(findings));
		LOGGER.traceExit();
	}

	/** The cache key. */
	private record Key(RemoteResourceReference remoteResource, @Nullable String contentHash) {
	}
}
