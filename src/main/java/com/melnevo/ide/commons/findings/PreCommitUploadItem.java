/*
 * Pairs a local VCS resource with its remote counterpart and the text to upload. The private
 * constructor is reachable only through the two static factories, so a content change always
 * carries non-null content and a deletion carries none. The remote reference supplies the server
 * URL and project. The content hash gives the findings cache a key tied to the exact uploaded
 * text.
 */
package com.melnevo.ide.commons.findings;

import com.google.common.hash.Hashing;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/** One file of a pre-commit upload: its new content, or no content for a deletion. */
public final class PreCommitUploadItem {

	private final VcsResourceReference localResource;
	private final RemoteResourceReference remoteResource;
	/**
	 * Null exactly when the item was built by deletion; the hash getter and the path-to-content
	 * upload map both treat null as the deletion marker.
	 */
	private final @Nullable String content;

	private PreCommitUploadItem(VcsResourceReference localResource, RemoteResourceReference remoteResource,
			@Nullable String content) {
		this.localResource = Objects.requireNonNull(localResource);
		this.remoteResource = Objects.requireNonNull(remoteResource);
		this.content = content;
	}

	public static PreCommitUploadItem contentChanges(VcsResourceReference localResource,
			RemoteResourceReference remoteResource, String content) {
		// The null check keeps a content change from looking like a deletion, because null content
		// is how the deletion factory marks one.
		return new PreCommitUploadItem(localResource, remoteResource, Objects.requireNonNull(content));
	}

	public static PreCommitUploadItem deletion(VcsResourceReference localResource,
			RemoteResourceReference remoteResource) {
		return new PreCommitUploadItem(localResource, remoteResource, null);
	}

	public VcsResourceReference getLocalResource() {
		return localResource;
	}

	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}

	/** The content to upload; null for a deletion. */
	public @Nullable String getContent() {
		return content;
	}

	/** The SHA-256 hex digest of the UTF-8 content; null for a deletion. */
	public @Nullable String getContentHash() {
		// A deletion has no text to digest, so the hash is null as well.
		if (content == null) {
			return null;
		}
		// The text is encoded as UTF-8 before hashing, so equal strings give the same digest
		// whatever the platform charset; Guava renders the 32-byte SHA-256 as 64 lowercase hex
		// characters.
		return Hashing.sha256().hashString(content, StandardCharsets.UTF_8).toString();
	}

	public URI getServer() {
		return remoteResource.getServerUrl();
	}

	public String getMelnevoProject() {
		return remoteResource.getMelnevoProject();
	}

	@Override
	public boolean equals(Object other) {
		// Content is compared with Objects.equals, so two deletions of the same local and remote
		// resources are equal.
		return other instanceof PreCommitUploadItem that && localResource.equals(that.localResource)
				&& remoteResource.equals(that.remoteResource) && Objects.equals(content, that.content);
	}

	@Override
	public int hashCode() {
		return Objects.hash(localResource, remoteResource, content);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
