/*
 * Stores the last state reported for each server URI in a concurrent map. updateServerState
 * overwrites the entry and getServerState reads it, giving empty for a URI that was never updated.
 * Keys compare by URI equality only, without dropping a trailing "/".
 */
package com.melnevo.ide.commons.servers.services.impl;

import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Keeps the last known state of each server in memory. Thread-safe. */
public class ServerStateBroadcastService implements IServerStateBroadcastService {

	private static final Logger LOGGER = LogManager.getLogger(ServerStateBroadcastService.class);

	private final Map<URI, EMelnevoServerState> serverStates = new ConcurrentHashMap<>();

	@Override
	public Optional<EMelnevoServerState> getServerState(URI server) {
		LOGGER.traceEntry("{}", server);
		return LOGGER.traceExit(Optional.ofNullable(serverStates.get(server)));
	}

	@Override
	public void updateServerState(URI server, EMelnevoServerState state) {
		LOGGER.traceEntry("{} {}", server, state);
		// ConcurrentHashMap rejects nulls, so a null server or state throws NullPointerException
		// and no entry can be cleared this way.
		serverStates.put(server, state);
		LOGGER.traceExit();
	}
}
