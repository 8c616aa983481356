package com.melnevo.ide.commons.servers.services;

import java.net.URI;
import java.util.Optional;

/** A service that caches properties fetched from Melnevo servers. */
public interface IServerPropertiesCache {

	/** Returns the server's maximum number of files in one pre-commit upload, if cached. */
	Optional<Integer> getMaxPreCommitFileCount(URI server);

	/** Returns the server's maximum size of a pre-commit file, if cached. */
	Optional<Integer> getMaxPreCommitFileSize(URI server);

	void setMaxPreCommitFileCount(URI server, int value);

	void setMaxPreCommitFileSize(URI server, int value);
}
