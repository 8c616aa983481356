package com.melnevo.ide.commons.client.exceptions;

/** The server does not know the project. */
public class ProjectNotFoundException extends ApiExceptionBase {

	public ProjectNotFoundException(String projectId) {
		super("Project not found: " + projectId, null);
	}
}
