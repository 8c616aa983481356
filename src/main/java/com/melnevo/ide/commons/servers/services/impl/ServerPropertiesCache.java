/*
 * Holds the two pre-commit limits reported by servers in two independent maps keyed by the exact
 * URI. A getter returns empty until the matching setter has been called for that same URI, and a
 * later set replaces the earlier value. URIs are not normalized here, so two URIs that differ only
 * by a trailing "/" are separate entries.
 */
package com.melnevo.ide.commons.servers.services.impl;

import com.melnevo.ide.commons.servers.services.IServerPropertiesCache;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Keeps server properties in memory, per server URL. Thread-safe. */
public class ServerPropertiesCache implements IServerPropertiesCache {

	private static final Logger LOGGER = LogManager.getLogger(ServerPropertiesCache.class);

	/**
	 * ConcurrentHashMap rejects null keys, so a null server throws NullPointerException on both
	 * get and put.
	 */
	private final Map<URI, Integer> maxPreCommitFileCounts = new ConcurrentHashMap<>();
	private final Map<URI, Integer> maxPreCommitFileSizes = new ConcurrentHashMap<>();

	@Override
	public Optional<Integer> getMaxPreCommitFileCount(URI server) {
		LOGGER.traceEntry("{}", server);
		return LOGGER.traceExit(Optional.ofNullable(maxPreCommitFileCounts.get(server)));
	}

	@Override
	public Optional<Integer> getMaxPreCommitFileSize(URI server) {
		LOGGER.traceEntry("{}", server);
		return LOGGER.traceExit(Optional.ofNullable(maxPreCommitFileSizes.get(server)));
	}

	@Override
	public void setMaxPreCommitFileCount(URI server, int value) {
		LOGGER.traceEntry("{} {}", server, value);
		maxPreCommitFileCounts.put(server, value);
		LOGGER.traceExit();
	}

	@Override
	public void setMaxPreCommitFileSize(URI server, int value) {
		LOGGER.traceEntry("{} {}", server, value);
		maxPreCommitFileSizes.put(server, value);
		LOGGER.traceExit();
	}
}
