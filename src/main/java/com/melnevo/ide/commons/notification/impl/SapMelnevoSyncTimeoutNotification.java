/*
 * Immutable notification carrying only the id of a SAP system whose sync with Melnevo took too
 * long; accept routes it to the visitor's timeout method, and equality depends on that id alone.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/**
 * Indicates that a SAP system reporting to Melnevo took too long to perform a sync
 */
public final class SapMelnevoSyncTimeoutNotification implements INotification<SapMelnevoSyncTimeoutNotification> {

	private final String sapSystemId;

	public SapMelnevoSyncTimeoutNotification(String sapSystemId) {
		// No null check is made here, so a null id is stored; equals and hashCode go through
		// Objects, which accept null and treat two null ids as equal.
		this.sapSystemId = sapSystemId;
	}

	public String getSapSystemId() {
		return sapSystemId;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		visitor.reportSapMelnevoSyncTimeout(visibility, severity, this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SapMelnevoSyncTimeoutNotification)) {
			return false;
		}
		SapMelnevoSyncTimeoutNotification other = (SapMelnevoSyncTimeoutNotification) obj;
		return Objects.equals(sapSystemId, other.sapSystemId);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(sapSystemId);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
