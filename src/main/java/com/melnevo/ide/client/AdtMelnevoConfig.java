/*
 * Immutable value holding one ADT project's Melnevo settings. Only the server URI must be
 * non-null. Equality and hashing use all four fields, so two configs built from the same stored
 * values are equal and hash alike.
 */
package com.melnevo.ide.client;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/** The Melnevo settings of one ADT project: enabled, server, project and SAP sync timeout. */
public final class AdtMelnevoConfig {

	private final boolean melnevoEnabled;

	private final URI melnevoServerUri;

	/** Null when no Melnevo project is configured. */
	private final @Nullable String melnevoProject;

	/** Seconds a SAP sync may take before it is given up. */
	private final int melnevoSapSyncTimeout;

	public AdtMelnevoConfig(boolean melnevoEnabled, URI melnevoServerUri, @Nullable String melnevoProject,
			int melnevoSapSyncTimeout) {
		this.melnevoEnabled = melnevoEnabled;
		// Fails fast with NullPointerException; equals calls this URI's equals without a null
		// check, which depends on this rule, while the project name may stay null.
		this.melnevoServerUri = Objects.requireNonNull(melnevoServerUri);
		this.melnevoProject = melnevoProject;
		this.melnevoSapSyncTimeout = melnevoSapSyncTimeout;
	}

	public boolean isMelnevoEnabled() {
		return melnevoEnabled;
	}

	public URI getMelnevoServerUri() {
		return melnevoServerUri;
	}

	public @Nullable String getMelnevoProject() {
		return melnevoProject;
	}

	public int getMelnevoSapSyncTimeout() {
		return melnevoSapSyncTimeout;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		// instanceof also rejects null, and because the class is final no subclass can make the
		// comparison one-sided.
		if (!(other instanceof AdtMelnevoConfig)) {
			return false;
		}
		AdtMelnevoConfig that = (AdtMelnevoConfig) other;
		// Objects.equals copes with a null project: two nulls are equal, while null and a name are
		// not.
		return melnevoEnabled == that.melnevoEnabled && melnevoSapSyncTimeout == that.melnevoSapSyncTimeout
				&& melnevoServerUri.equals(that.melnevoServerUri) && Objects.equals(melnevoProject, that.melnevoProject);
	}

	@Override
	public int hashCode() {
		return Objects.hash(melnevoEnabled, melnevoServerUri, melnevoProject, melnevoSapSyncTimeout);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
