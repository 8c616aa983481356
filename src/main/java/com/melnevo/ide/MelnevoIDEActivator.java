package com.melnevo.ide;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/** The activator of the Melnevo plug-in; it gives access to the plug-in's preference store. */
public class MelnevoIDEActivator extends AbstractUIPlugin {

	private static MelnevoIDEActivator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/** Returns the shared instance, or null when the plug-in is not started. */
	public static MelnevoIDEActivator getDefault() {
		return plugin;
	}
}
