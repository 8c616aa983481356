package com.melnevo.ide.commons.servers;

/** The state of a Melnevo server as last seen by the IDE. */
public enum EMelnevoServerState {
	REACHABLE,
	UNREACHABLE,
	LICENSE_INVALID,
	NOT_AUTHORIZED,
	SSL_FAILURE,
	PROXY_FAILURE,
	API_NOT_SUPPORTED
}
