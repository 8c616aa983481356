/*
 * Immutable notification pairing the reference to an invalid TOML file with a message describing
 * the problem. Both values are required at construction, and accept routes the object to the
 * visitor's config-invalid method.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/**
 * Indicates that a TOML configuration file is invalid.
 */
public final class TomlConfigInvalidNotification implements INotification<TomlConfigInvalidNotification> {

	private final ResourceReference tomlFileReference;

	/**
	 * Text explaining why the file is invalid; never null once constructed.
	 */
	private final String message;

	public TomlConfigInvalidNotification(ResourceReference tomlFileReference, String message) {
		this.tomlFileReference = Objects.requireNonNull(tomlFileReference);
		// The message takes part in equals and hashCode, so the same file reported with two
		// different messages yields two distinct notifications rather than a duplicate.
		this.message = Objects.requireNonNull(message);
	}

	public ResourceReference getTomlFileReference() {
		return tomlFileReference;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		visitor.reportTomlConfigInvalid(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TomlConfigInvalidNotification)) {
			return false;
		}
		TomlConfigInvalidNotification other = (TomlConfigInvalidNotification) obj;
		if (Objects.equals(tomlFileReference, other.tomlFileReference) && Objects.equals(message, other.message)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, keeping the two consistent.
		return Objects.hash(tomlFileReference, message);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
