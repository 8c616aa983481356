package com.melnevo.ide.eclipse;

import com.melnevo.ide.MelnevoIDEActivator;

/** The UI settings of the plug-in, as edited on the Melnevo preference page. */
public interface IUiPreferences {

	/** Preference key of the automatic pre-commit analysis switch. */
	String AUTOMATIC_PRE_COMMIT_ANALYSIS_KEY = "com.melnevo.ide.eclipse.preferences.automaticPreCommitAnalysis";

	/** Returns the preferences backed by the plug-in's preference store. */
	static IUiPreferences getInstance() {
		return () -> MelnevoIDEActivator.getDefault().getPreferenceStore()
				.getBoolean(AUTOMATIC_PRE_COMMIT_ANALYSIS_KEY);
	}

	/** Whether changed files are analysed as pre-commit on the server when findings are fetched. */
	boolean isAutomaticPreCommitAnalysisEnabled();
}
