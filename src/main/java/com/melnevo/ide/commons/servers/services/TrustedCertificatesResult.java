package com.melnevo.ide.commons.servers.services;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;

/** A chain of lists of certificates that are trusted by the IDE, each list coming from one source. */
public final class TrustedCertificatesResult {

	/** Human-readable name of the source the certificates come from. */
	private final String readableSourceName;

	/** If the source was unable to load the trusted certificates, this is {@code null}. */
	private final @Nullable ImmutableList<X509Certificate> trustedCertificates;

	/** Holds the next source of trusted certificates, if any. */
	private @Nullable TrustedCertificatesResult next = null;

	/**
	 * A null list marks a source that failed to load. An empty list is still a successful source.
	 */
	private TrustedCertificatesResult(String readableSourceName, @Nullable ImmutableList<X509Certificate> trustedCertificates) {
		this.readableSourceName = Objects.requireNonNull(readableSourceName);
		this.trustedCertificates = trustedCertificates;
	}

	/** Creates a result that is guaranteed to carry a valid list of trusted certificates. */
	public static TrustedCertificatesResult success(String readableSourceName,
			ImmutableList<X509Certificate> trustedCertificates) {
		return new TrustedCertificatesResult(readableSourceName, trustedCertificates);
	}

	/** Creates a result that indicates a failure loading the certificates. It has no information about the concrete failure. */
	public static TrustedCertificatesResult failure(String readableSourceName) {
		return new TrustedCertificatesResult(readableSourceName, null);
	}

	/**
	 * Appends a further source of trusted certificates at the end of this chain.
	 *
	 * @param other
	 *            the source to append.
	 * @throws IllegalArgumentException
	 *             if {@code other}'s source name is equal to this source's.
	 */
	public void append(TrustedCertificatesResult other) {
		// The recursion repeats this check at every node, so the new head is compared with each
		// source name already in the chain. The nodes chained behind other are not compared.
		Preconditions.checkArgument(!Objects.equals(this.readableSourceName, other.readableSourceName),
				"Cannot combine multiple results of the same source");
		// Walks to the tail, so sources stay in append order. A whole chain passed as other is
		// attached with all its nodes.
		if (next == null) {
			next = other;
		} else {
			next.append(other);
		}
	}

	/** Returns the names of all sources that loaded their certificates successfully. */
	public ImmutableList<String> getSources() {
		ImmutableList.Builder<String> sources = ImmutableList.builder();
		// Successful sources are listed in chain order, including those that loaded zero
		// certificates.
		if (trustedCertificates != null) {
			sources.add(readableSourceName);
		}
		if (next != null) {
			sources.addAll(next.getSources());
		}
		return sources.build();
	}

	/** Returns the trusted certificates from all sources. */
	public ImmutableList<X509Certificate> getCertificates() {
		ImmutableList.Builder<X509Certificate> allTrustedCertificates = ImmutableList.builder();
		// Failed sources add nothing, so an all-failed chain yields an empty list rather than an
		// error.
		if (trustedCertificates != null) {
			allTrustedCertificates.addAll(trustedCertificates);
		}
		if (next != null) {
			allTrustedCertificates.addAll(next.getCertificates());
		}
		return allTrustedCertificates.build();
	}

	/**
	 * True if any source in the chain failed. An empty but successful source does not count as an
	 * error.
	 */
	public boolean hasErrors() {
		return !getErroneousSources().isEmpty();
	}

	public ImmutableList<String> getErroneousSources() {
		ImmutableList.Builder<String> erroneousSources = ImmutableList.builder();
		if (trustedCertificates == null) {
			erroneousSources.add(readableSourceName);
		}
		if (next != null) {
			erroneousSources.addAll(next.getErroneousSources());
		}
		return erroneousSources.build();
	}

	@Override
	public String toString() {
		// A failed source prints null here, unlike a successful but empty one. Further sources are
		// printed through the nested toString of next.
		List<String> subjectPrincipals = null;
		if (trustedCertificates != null) {
			subjectPrincipals = trustedCertificates.stream().map(X509Certificate::getSubjectX500Principal)
					.map(subjectPrincipal -> "\"" + subjectPrincipal + "\"").collect(Collectors.toList());
		}
		return MoreObjects.toStringHelper(this).add("source", readableSourceName)
				.add("trustedCertificates", subjectPrincipals).add("furtherSource", next).toString();
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TrustedCertificatesResult)) {
			return false;
		}
		TrustedCertificatesResult that = (TrustedCertificatesResult) other;
		// Compares the whole chain recursively, so the same sources appended in a different order
		// are unequal.
		return Objects.equals(this.readableSourceName, that.readableSourceName)
				&& Objects.equals(this.trustedCertificates, that.trustedCertificates) && Objects.equals(this.next,
						that.next);
	}

	@Override
	public int hashCode() {
		return Objects.hash(readableSourceName, trustedCertificates, next);
	}

}
