/*
 * Carries the URIs that failed to open and hands itself to the visitor's reportFailedOpenUris.
 * Equality and hash code depend only on that list, in its order.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Indicates that URIs could not be opened in the browser.
 */
public final class FailedOpenUrisNotification implements INotification<FailedOpenUrisNotification> {

	private final List<URI> failedUris;

	public FailedOpenUrisNotification(List<URI> failedUris) {
		// List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
		// alter the notification. It throws NullPointerException for a null list or any null
		// element.
		this.failedUris = List.copyOf(failedUris);
	}

	/** The failed URIs, separated by commas. */
	public String getFailedUrisFormatted() {
		// Each URI is rendered with its toString and the results are joined by a comma and a
		// space, so two URIs a and b give "a, b".
		return failedUris.stream().map(URI::toString).collect(Collectors.joining(", "));
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		visitor.reportFailedOpenUris(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FailedOpenUrisNotification)) {
			return false;
		}
		FailedOpenUrisNotification other = (FailedOpenUrisNotification) obj;
		// List equality compares element by element in order, so the same URIs in a different
		// order make different notifications.
		return Objects.equals(failedUris, other.failedUris);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(failedUris);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
