package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;
import java.util.Optional;

/** Keeps the last known state of each Melnevo server. */
public interface IServerStateBroadcastService {

	/** Returns the last known state of the server; empty if none is recorded. */
	Optional<EMelnevoServerState> getServerState(URI server);

	/** Records the new state of the server. */
	void updateServerState(URI server, EMelnevoServerState state);
}
