package com.melnevo.ide.commons.client;

/** A call on a service client that may throw a checked exception. */
@FunctionalInterface
public interface IServiceCallFunction<C, T, E extends Exception> {

	/** Calls the client and returns the result. */
	T apply(C client) throws E;
}
