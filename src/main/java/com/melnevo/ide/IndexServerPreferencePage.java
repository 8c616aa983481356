/*
 * Lets the user edit the server URL, user name, access key, server switch and automatic pre-commit
 * switch, all kept in the plug-in's preference store. The workbench calls init first, which binds
 * that store, then createFieldEditors, which lays each label beside its control in a grid. On OK
 * the field editors write their values, and then any open findings view is asked to refresh its
 * message.
 */
package com.melnevo.ide;

import com.melnevo.ide.eclipse.IUiPreferences;
import com.melnevo.ide.eclipse.servers.services.EclipseMelnevoServerManager;
import com.melnevo.ide.findings.view.FindingsMarkerView;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/** The Melnevo preference page: the server (URL, user name, access key, enabled) and automatic pre-commit analysis. */
public class IndexServerPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public IndexServerPreferencePage() {
		// GRID lays out each editor's label and control in columns, so the five editors line up.
		super(GRID);
	}

	@Override
	public void init(IWorkbench workbench) {
		// Must run before the field editors load, because they read and write their keys through
		// this store; getDefault is null while the plug-in is stopped.
		setPreferenceStore(MelnevoIDEActivator.getDefault().getPreferenceStore());
		setDescription("The Melnevo server to fetch findings from.");
	}

	@Override
	protected void createFieldEditors() {
		addField(new StringFieldEditor(EclipseMelnevoServerManager.SERVER_URL_KEY, "Server URL:",
				getFieldEditorParent()));
		addField(new StringFieldEditor(EclipseMelnevoServerManager.USERNAME_KEY, "User name:",
				getFieldEditorParent()));
		StringFieldEditor accessKeyEditor = new StringFieldEditor(EclipseMelnevoServerManager.ACCESS_KEY_KEY,
				"Access key:", getFieldEditorParent());
		// Only masks the typed key on screen with '*'; the stored value is the plain text the user
		// entered.
		accessKeyEditor.getTextControl(getFieldEditorParent()).setEchoChar('*');
		addField(accessKeyEditor);
		addField(new BooleanFieldEditor(EclipseMelnevoServerManager.SERVER_ENABLED_KEY, "Server enabled",
				getFieldEditorParent()));
		addField(new BooleanFieldEditor(IUiPreferences.AUTOMATIC_PRE_COMMIT_ANALYSIS_KEY,
				"Automatic pre-commit analysis", getFieldEditorParent()));
	}

	@Override
	public boolean performOk() {
		// The store is written first, so the findings view reads the new settings when it updates
		// its message.
		boolean ok = super.performOk();
		// An open findings view shows or hides its "no servers" message.
		FindingsMarkerView.changeView(FindingsMarkerView::updateDisplayedMessage);
		return ok;
	}
}
