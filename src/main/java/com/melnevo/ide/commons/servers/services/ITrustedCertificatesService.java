package com.melnevo.ide.commons.servers.services;

/** A service that supplies the certificates the IDE trusts. */
public interface ITrustedCertificatesService {

	/** Returns the trusted certificates of all sources. */
	TrustedCertificatesResult getTrustedCertificates();
}
