package com.melnevo.ide.commons.plugin.services;

/** Thrown when the contents of a resource cannot be read as text. */
public class UnsupportedTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedTypeException(String message, Throwable cause) {
		super(message, cause);
	}
}
