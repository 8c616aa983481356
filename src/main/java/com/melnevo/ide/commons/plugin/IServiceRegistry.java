package com.melnevo.ide.commons.plugin;

/** Gives access to the services of the plug-in. */
public interface IServiceRegistry {

	/**
	 * Returns the service registered for the given class.
	 *
	 * @throws IllegalStateException
	 *             if no such service is registered.
	 */
	<T> T getService(Class<T> serviceClass);
}
