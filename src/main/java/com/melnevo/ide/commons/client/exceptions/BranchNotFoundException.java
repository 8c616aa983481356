/*
 * Thrown when the project lacks a branch; it keeps the branch name apart from the message so
 * callers can read it directly.
 */
package com.melnevo.ide.commons.client.exceptions;

/** The project has no such branch. */
public class BranchNotFoundException extends ApiExceptionBase {

	private final String branch;

	public BranchNotFoundException(String branch) {
		super("Branch not found: " + branch, null);
		this.branch = branch;
	}

	public String getBranch() {
		return branch;
	}
}
