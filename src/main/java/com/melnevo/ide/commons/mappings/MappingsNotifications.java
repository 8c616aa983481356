/*
 * Picks, by the concrete subclass of a mapping exception, the notification that reports it to the
 * user, and copies over what that notification needs: the mapping root, the affected local
 * resource, or the invalid config file with the exception's message. It holds no state; a caller
 * passes in an exception caught from a mapping service and gets back a notification ready to be
 * dispatched to a visitor.
 */
package com.melnevo.ide.commons.mappings;

import com.melnevo.ide.commons.mappings.exceptions.MappingExceptionBase;
import com.melnevo.ide.commons.mappings.exceptions.NoMappingFoundException;
import com.melnevo.ide.commons.mappings.exceptions.NoMelnevoProjectConfiguredException;
import com.melnevo.ide.commons.mappings.exceptions.NoMelnevoServerConfiguredException;
import com.melnevo.ide.commons.mappings.exceptions.ResourceNotMelnevoEnabledException;
import com.melnevo.ide.commons.mappings.exceptions.TomlConfigInvalidException;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.impl.NoMappingFoundNotification;
import com.melnevo.ide.commons.notification.impl.NoMelnevoProjectConfiguredNotification;
import com.melnevo.ide.commons.notification.impl.NoMelnevoServerConfiguredNotification;
import com.melnevo.ide.commons.notification.impl.ResourceNotMelnevoEnabledNotification;
import com.melnevo.ide.commons.notification.impl.TomlConfigInvalidNotification;

/**
 * Turns mapping exceptions into the notifications that tell the user about them.
 */
public final class MappingsNotifications {

	private MappingsNotifications() {
		// static only
	}

	/** The notification for the given mapping exception. */
	public static INotification<?> fromException(MappingExceptionBase e) {
		// The exception classes checked here are unrelated siblings, so the order of the checks
		// does not change the result.
		if (e instanceof NoMelnevoServerConfiguredException serverException) {
			return new NoMelnevoServerConfiguredNotification(serverException.getMappingRoot());
		}
		if (e instanceof NoMelnevoProjectConfiguredException) {
			return new NoMelnevoProjectConfiguredNotification(e.getResource().getResource());
		}
		if (e instanceof ResourceNotMelnevoEnabledException) {
			return new ResourceNotMelnevoEnabledNotification(e.getResource().getResource());
		}
		if (e instanceof TomlConfigInvalidException tomlException) {
			return new TomlConfigInvalidNotification(tomlException.getTomlFile(), tomlException.getMessage());
		}
		if (e instanceof NoMappingFoundException) {
			return new NoMappingFoundNotification(e.getResource().getResource());
		}
		// Reached for any other subclass, and also for a null argument, because instanceof is
		// false for null; the message then ends in "null".
		throw new IllegalArgumentException("Unknown mapping exception: " + e);
	}

}
