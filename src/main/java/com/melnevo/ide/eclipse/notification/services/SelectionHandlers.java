package com.melnevo.ide.eclipse.notification.services;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.FailedOpenUrisNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.eclipse.model.ProjectUtils;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.List;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Link handlers for the notification dialogs and popups. The opened dialogs are parented to the
 * workbench's modal dialog shell, not to the (self-closing) popup.
 */
/* package */ final class SelectionHandlers {

	private static final Logger LOGGER = LogManager.getLogger(SelectionHandlers.class);

	private SelectionHandlers() {
	}

	/** Opens the given property page on the project containing the resource, if there is one. */
	static Consumer<SelectionEvent> openingProjectProperties(ResourceReference resource, String propertyPageId) {
		return event -> ProjectUtils.getContainingIdeProject(resource).ifPresent(
				project -> PreferencesUtil.createPropertyDialogOn(getShell(), project, propertyPageId, null, null)
						.open());
	}

	/** Opens the workbench preferences on the given page. */
	static Consumer<SelectionEvent> openingPreferences(String preferencePageId) {
		return event -> PreferencesUtil.createPreferenceDialogOn(getShell(), preferencePageId, null, null).open();
	}

	/** Opens the URI in the external browser; a failure is reported as FailedOpenUrisNotification. */
	static Consumer<SelectionEvent> openingBrowser(URI uri) {
		return event -> {
			try {
				PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(uri.toURL());
			} catch (PartInitException | MalformedURLException e) {
				LOGGER.catching(e);
				EclipseServiceRegistry.getInstance().getService(INotificationService.class).reportNotification(
						ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
						new FailedOpenUrisNotification(List.of(uri)));
			}
		};
	}

	private static Shell getShell() {
		return PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
	}
}
