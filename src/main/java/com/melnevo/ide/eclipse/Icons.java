package com.melnevo.ide.eclipse;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;

/** Images shipped in the bundle's icons folder. */
public final class Icons {

	/** The Melnevo icon shown in notification popups. */
	public static final ImageDescriptor MELNEVO_NOTIFICATION_ICON = ResourceLocator
			.imageDescriptorFromBundle(Icons.class, "icons/melnevo.png").orElseThrow();

	private Icons() {
	}
}
