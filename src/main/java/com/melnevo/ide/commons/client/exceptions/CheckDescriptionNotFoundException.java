package com.melnevo.ide.commons.client.exceptions;

/** The server has no description of the check. */
public class CheckDescriptionNotFoundException extends ApiExceptionBase {

	public CheckDescriptionNotFoundException(String checkId) {
		super("No description of check " + checkId, null);
	}
}
