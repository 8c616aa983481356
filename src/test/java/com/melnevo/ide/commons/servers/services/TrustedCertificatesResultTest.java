/*
 * Chains TrustedCertificatesResult values from the JVM trust store, a failed source and an empty
 * source. The test checks that source names, failed sources and certificates accumulate and that a
 * repeated source name is rejected.
 */
package com.melnevo.ide.commons.servers.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.servers.services.impl.JvmTrustedCertificatesService;

import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;

class TrustedCertificatesResultTest {

	@Test
	void chainCollectsSourcesCertificatesAndErrors() {
		// Uses the JVM's real trust store. It must not be empty, or the certificate assertion
		// below would prove nothing.
		ImmutableList<X509Certificate> jvm = new JvmTrustedCertificatesService().getTrustedCertificates()
				.getCertificates();
		assertFalse(jvm.isEmpty());
		TrustedCertificatesResult chain = TrustedCertificatesResult.success("JVM", jvm);
		chain.append(TrustedCertificatesResult.failure("System"));
		chain.append(TrustedCertificatesResult.success("Empty", ImmutableList.of()));

		// The failed source System appears only among the erroneous sources. Empty counts as a
		// source even though it adds no certificates.
		assertEquals(List.of("JVM", "Empty"), chain.getSources());
		assertEquals(List.of("System"), chain.getErroneousSources());
		assertTrue(chain.hasErrors());
		// Only the JVM certificates remain, because the other two sources add none.
		assertEquals(jvm, chain.getCertificates());
		// A source name may stand only once in the chain, also at its end.
		assertThrows(IllegalArgumentException.class, () -> chain.append(TrustedCertificatesResult.failure("Empty")));
	}
}
