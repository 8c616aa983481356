package com.melnevo.ide.commons.client.exceptions;

import org.checkerframework.checker.nullness.qual.Nullable;

/** A call to the Melnevo server failed. */
public abstract class ApiExceptionBase extends Exception {

	protected ApiExceptionBase(String message, @Nullable Throwable cause) {
		super(message, cause);
	}
}
