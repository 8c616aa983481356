package com.melnevo.ide.client;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/** Loads and saves the {@link AdtMelnevoConfig} of a project in the project's preferences. */
public final class AdtProjectSettings {

	/** Preference node of the settings in the project scope. */
	private static final String NODE = "com.melnevo.ide";

	private static final String ENABLED_KEY = "melnevoEnabled";

	private static final String SERVER_KEY = "melnevoServer";

	private static final String PROJECT_KEY = "melnevoProject";

	private static final String SAP_SYNC_TIMEOUT_KEY = "melnevoSapSyncTimeout";

	/** Seconds used when no timeout is stored. */
	public static final int DEFAULT_SAP_SYNC_TIMEOUT = 60;

	private AdtProjectSettings() {
	}

	/**
	 * The project's settings; disabled ones when none are stored, and null when the project is not
	 * accessible, so its settings cannot be read.
	 */
	public static @Nullable AdtMelnevoConfig load(IProject project) {
		if (!project.isAccessible()) {
			return null;
		}
		Preferences node = new ProjectScope(project).getNode(NODE);
		return new AdtMelnevoConfig(node.getBoolean(ENABLED_KEY, false), URI.create(node.get(SERVER_KEY, "")),
				node.get(PROJECT_KEY, null), node.getInt(SAP_SYNC_TIMEOUT_KEY, DEFAULT_SAP_SYNC_TIMEOUT));
	}

	/** Stores the settings in the project's preferences and flushes them to disk. */
	public static void save(IProject project, AdtMelnevoConfig config) throws BackingStoreException {
		Preferences node = new ProjectScope(project).getNode(NODE);
		node.putBoolean(ENABLED_KEY, config.isMelnevoEnabled());
		node.put(SERVER_KEY, config.getMelnevoServerUri().toString());
		if (config.getMelnevoProject() == null) {
			node.remove(PROJECT_KEY);
		} else {
			node.put(PROJECT_KEY, config.getMelnevoProject());
		}
		node.putInt(SAP_SYNC_TIMEOUT_KEY, config.getMelnevoSapSyncTimeout());
		node.flush();
	}
}
