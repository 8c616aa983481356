package com.melnevo.ide;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/** Eclipse UI helpers of the plug-in. */
public final class EclipseUtils {

	private EclipseUtils() {
	}

	/** Opens the Melnevo property page on the project and blocks until the dialog is closed. */
	public static void openMelnevoProjectPreferencePage(IProject project) {
		PreferencesUtil.createPropertyDialogOn(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
				project, "com.melnevo.ide.properties.MelnevoResourceMappingPropertyPage", null, null).open();
	}
}
