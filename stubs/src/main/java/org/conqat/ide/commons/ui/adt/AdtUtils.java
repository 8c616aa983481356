// Stand-in for the ConQAT IDE commons library's class of the same name: a plain substitute written
// for this project so that it builds and runs without that library. It is not that library's code.
package org.conqat.ide.commons.ui.adt;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

/**
 * Tells ADT (ABAP) projects and their logon state (stand-in). A project is an ADT project when it
 * is open and has the nature {@link #ADT_NATURE_ID}. It counts as logged on unless its persistent
 * property {@code com.melnevo.stubs:loggedOff} is {@code "true"}.
 */
public final class AdtUtils {

	/** The nature id of the stand-in ADT projects (declared in the stubs bundle's plugin.xml). */
	public static final String ADT_NATURE_ID = "com.melnevo.stubs.adtnature";

	private static final QualifiedName LOGGED_OFF = new QualifiedName("com.melnevo.stubs", "loggedOff");

	private AdtUtils() {
	}

	/** Whether the project is open and has the ADT nature; null gives false. */
	public static boolean isAdtProject(@Nullable IProject project) {
		try {
			return project != null && project.isOpen() && project.hasNature(ADT_NATURE_ID);
		} catch (CoreException e) {
			return false;
		}
	}

	/** Whether the resource's project is an ADT project. */
	public static boolean isAdtResource(IResource resource) {
		return isAdtProject(resource.getProject());
	}

	/** Whether the project is logged on; a closed or missing project is not. */
	public static boolean isAdtProjectConnected(IProject project) {
		try {
			return !"true".equals(project.getPersistentProperty(LOGGED_OFF));
		} catch (CoreException e) {
			return false;
		}
	}
}
