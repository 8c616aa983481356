/*
 * Builds a TrustedCertificatesResult from the accepted issuers of the JVM's default trust
 * managers. A TrustManagerFactory for the platform's default algorithm is initialized without a
 * key store, and the issuer certificates of every X509 trust manager it yields are joined into one
 * immutable list. A GeneralSecurityException from creating or initializing the factory is logged
 * as a warning and becomes a failure result under the same source name, so callers get a result
 * instead of an exception.
 */
package com.melnevo.ide.commons.servers.services.impl;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.TrustedCertificatesResult;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Supplies the certificates of the JVM's default trust store. */
public class JvmTrustedCertificatesService implements ITrustedCertificatesService {

	private static final Logger LOGGER = LogManager.getLogger(JvmTrustedCertificatesService.class);

	private static final String SOURCE_NAME = "JVM default trust store";

	@Override
	public TrustedCertificatesResult getTrustedCertificates() {
		LOGGER.traceEntry();
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store makes the factory load the JVM's default trust store.
			factory.init((KeyStore) null);
			ImmutableList.Builder<X509Certificate> certificates = ImmutableList.builder();
			for (TrustManager trustManager : factory.getTrustManagers()) {
				// Other kinds of trust manager are skipped, so if none is X509 the result is a
				// success with an empty list.
				if (trustManager instanceof X509TrustManager x509TrustManager) {
					// The whole issuer array is appended in order, so issuers from several
					// managers are concatenated and duplicates are kept.
					certificates.add(x509TrustManager.getAcceptedIssuers());
				}
			}
			return LOGGER.traceExit(TrustedCertificatesResult.success(SOURCE_NAME, certificates.build()));
		} catch (GeneralSecurityException e) {
			LOGGER.warn("Could not load the JVM's default trust store", e);
			return LOGGER.traceExit(TrustedCertificatesResult.failure(SOURCE_NAME));
		}
	}
}
