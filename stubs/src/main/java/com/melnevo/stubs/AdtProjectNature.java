// Part of the stand-in for SAP's ABAP Development Tools (ADT): marks stand-in ADT projects. Written
// for this project; it is not SAP's code.
package com.melnevo.stubs;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/** The nature {@code com.melnevo.stubs.adtnature} of stand-in ADT projects; it configures nothing. */
public class AdtProjectNature implements IProjectNature {

	private IProject project;

	@Override
	public void configure() {
	}

	@Override
	public void deconfigure() {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
