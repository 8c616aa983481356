/*
 * Turns each kind of notification from the shared notification layer into an Eclipse modal dialog,
 * a non-modal popup or a platform log entry. Each report method builds a preference key, a title,
 * a message and, for some kinds, a link text with a selection handler, then passes them to one of
 * the two notify overloads, which choose the output by visibility. Dialog and popup work is
 * wrapped in a Consumer<Display> and handed to DisplayUtils.asyncExec. The only state shared
 * across calls is the preference store, which holds one "don't show again" flag per notification
 * kind. Severity is mapped to a dialog kind, a popup icon or a status severity, and only WARNING
 * and ERROR are mapped.
 */
package com.melnevo.ide.eclipse.notification.services;

import static org.eclipse.swt.events.SelectionListener.widgetSelectedAdapter;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ApiNotSupportedNotification;
import com.melnevo.ide.commons.notification.impl.CheckDescriptionNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ConnectionFailureNotification;
import com.melnevo.ide.commons.notification.impl.ENotificationVisibility;
import com.melnevo.ide.commons.notification.impl.FailedOpenUrisNotification;
import com.melnevo.ide.commons.notification.impl.HigherServerVersionNotification;
import com.melnevo.ide.commons.notification.impl.NoMappingFoundNotification;
import com.melnevo.ide.commons.notification.impl.NoMelnevoProjectConfiguredNotification;
import com.melnevo.ide.commons.notification.impl.NoMelnevoServerConfiguredNotification;
import com.melnevo.ide.commons.notification.impl.PreCommitProblemNotification;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ProxyConnectionFailureNotification;
import com.melnevo.ide.commons.notification.impl.ResourceNotMelnevoEnabledNotification;
import com.melnevo.ide.commons.notification.impl.ResourceNotUnderVersionControlNotification;
import com.melnevo.ide.commons.notification.impl.SapMelnevoSyncTimeoutNotification;
import com.melnevo.ide.commons.notification.impl.ServerDisabledNotification;
import com.melnevo.ide.commons.notification.impl.ServerUrlNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.SslCertificateProblemNotification;
import com.melnevo.ide.commons.notification.impl.MelnevoBranchNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.TomlConfigInvalidNotification;
import com.melnevo.ide.commons.notification.impl.UnsupportedTypeNotification;
import com.melnevo.ide.commons.notification.services.impl.ImplyingNotificationMemory;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;
import com.melnevo.ide.commons.notification.services.impl.VerifyIdeConfigurationNotificationsUnsupported;
import com.melnevo.ide.eclipse.Icons;
import com.melnevo.ide.eclipse.model.ProjectUtils;
import com.melnevo.ide.eclipse.util.dialogs.MessageDialogWithLinkAndToggle;
import com.melnevo.ide.eclipse.util.notifications.MessagePopup;
import com.melnevo.ide.eclipse.util.notifications.MessagePopupWithLink;
import com.melnevo.ide.eclipse.util.swt.DisplayUtils;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.conqat.ide.commons.ui.adt.AdtUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Notification service implementation for the Eclipse IDE.
 */
public class EclipseNotificationService extends NotificationServiceBase
		implements VerifyIdeConfigurationNotificationsUnsupported {

	/**
	 * Label of the toggle checkbox in every obtrusive dialog. The dialog stores the user's choice
	 * under that notification's own preference key.
	 */
	private static final String DONT_SHOW_DIALOG_AGAIN_MESSAGE = "Don't show this dialog again";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Holds the per-notification suppression flags. showDialog reads it and also hands it to the
	 * dialogs, so the toggle writes to the same store the check reads.
	 */
	private final IPreferenceStore preferenceStore;

	/** Constructor. */
	public EclipseNotificationService() {
		// The production path binds suppression choices to the plugin activator's preference
		// store.
		this(MelnevoIDEActivator.getDefault().getPreferenceStore());
	}

	/** For testing only. Use {@link #EclipseNotificationService()} instead. */
	@VisibleForTesting
	/* package */ EclipseNotificationService(IPreferenceStore preferenceStore) {
		super(ImplyingNotificationMemory::new);
		// Failing here at construction avoids a NullPointerException later in
		// isDontShowDialogAgain, on the first obtrusive notification.
		this.preferenceStore = Objects.requireNonNull(preferenceStore);
	}

	/**
	 * Each report method uses its own preference key, so suppressing one kind of dialog leaves the
	 * others visible. The key string is what the store remembers, so renaming a key makes any
	 * stored choice under the old key stop applying. The mapping root is used both in the message
	 * and as the resource whose project properties the link opens.
	 */
	@Override
	public void reportNoMelnevoServerConfigured(ENotificationVisibility visibility,
			ENotificationSeverity severity, NoMelnevoServerConfiguredNotification notification) {
		// The link text is plain concatenation, not a MessageFormat pattern, so the single quotes
		// around Melnevo appear literally. Only the part inside <a> is the clickable link.
		notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
				".dontShowDialogForNoMelnevoServerNotificationAgain", "No Melnevo Server", MessageFormat.format(
				"No Melnevo server has been set for the project at {0}.",
				notification.getMappingRoot().toDisplayString()), "Configure your project on the <a>'Melnevo'</a> "
				+ "property page.", SelectionHandlers.openingProjectProperties(notification.getMappingRoot(),
				"com.melnevo.ide.properties.MelnevoResourceMappingPropertyPage"));
	}

	/**
	 * Same property page as the server case, but the notification's resource is used both for
	 * display and for locating the project.
	 */
	@Override
	public void reportNoMelnevoProjectConfigured(ENotificationVisibility visibility,
			ENotificationSeverity severity, NoMelnevoProjectConfiguredNotification notification) {
		notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
				".dontShowDialogForNoMelnevoProjectNotificationAgain", "No Melnevo Project", MessageFormat.format(
				"No Melnevo project has been set for the project at {0}.",
				notification.getResource().toDisplayString()), "Configure your project on the <a>'Melnevo'</a> "
				+ "property page.", SelectionHandlers.openingProjectProperties(notification.getResource(),
				"com.melnevo.ide.properties.MelnevoResourceMappingPropertyPage"));
	}

	/**
	 * No link is given, so this goes through the five-argument notify and both dialog and popup
	 * appear without a link.
	 */
	@Override
	public void reportPreCommitProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
			PreCommitProblemNotification notification) {
		notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
				".dontShowDialogForPreCommitProblemNotificationAgain", "Problem During Pre-Commit Analysis",
				notification.getMessage());
	}

	/**
	 * Points to the preference page id also used by the server-disabled and connection-failure
	 * cases.
	 */
	@Override
	public void reportServerUrlNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			ServerUrlNotFoundNotification notification) {
		notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
				".dontShowDialogForServerUrlNotFoundNotificationAgain", "Server Not Found", MessageFormat.format(
				"Melnevo server {0} has not been configured.", notification.getServerUrl()),
				"Configure Melnevo servers on the <a>'Melnevo'</a> preference page.",
				SelectionHandlers.openingPreferences("com.melnevo.ide.IndexServerPreferencePage"));
	}

	@Override
	public void reportServerDisabled(ENotificationVisibility visibility, ENotificationSeverity severity,
			ServerDisabledNotification notification) {
		notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
				".dontShowDialogForServerDisabledNotificationAgain", "Server is Disabled", MessageFormat.format(
				"Melnevo server {0} is disabled.", notification.getServer()),
				"Configure Melnevo servers on the <a>'Melnevo'</a> preference page.",
				SelectionHandlers.openingPreferences("com.melnevo.ide.IndexServerPreferencePage"));
	}

	/**
	 * The notification's message is shown unchanged. Only the link text is fixed.
	 */
	@Override
	public void reportConnectionFailure(ENotificationVisibility visibility, ENotificationSeverity severity,
			ConnectionFailureNotification notification) {
		notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
				".dontShowDialogForConnectionFailureNotificationAgain", "Connection Error",
				notification.getMessage(), "Check Melnevo servers on the <a>'Melnevo'</a> preference page.",
				SelectionHandlers.openingPreferences("com.melnevo.ide.IndexServerPreferencePage"));
	}

	/**
	 * The title embeds the lowest supported version, so dialog titles and log entries vary by
	 * version. The suppression key does not include the version, so one suppression covers all
	 * versions.
	 */
	@Override
	public void reportApiNotSupported(ENotificationVisibility visibility, ENotificationSeverity severity,
			ApiNotSupportedNotification notification) {
		notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
						".dontShowDialogForApiNotSupportedNotificationAgain",
				MessageFormat.format("Service call requires Melnevo server version {0} or higher",
						notification.getLowestSupportedServerVersion()), notification.getMessage());
	}

	@Override
	public void reportHigherServerVersion(ENotificationVisibility visibility, ENotificationSeverity severity,
			HigherServerVersionNotification notification) {
		// Placeholders are filled in order: {0} plugin version, {1} server URL, {2} server
		// version. The angle brackets around {1} are literal text in the pattern.
		notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
				".dontShowDialogForHigherServerVersionNotificationAgain", "Melnevo Plugin Update Recommended",
				MessageFormat.format("The version of the Melnevo Integration plugin ({0}) is lower than the version "
								+ "of your Melnevo server <{1}> ({2}). This may lead to compatibility issues. "
								+ "If possible, please update the plugin.", notification.getPluginVersion(),
						notification.getServerUrl(), notification.getServerVersion()),
				"More information can be found in the <a>plugin documentation</a>.",
				SelectionHandlers.openingBrowser(URI.create("https://vendor.example/get-eclipse")));
	}

	@Override
	public void reportProjectNotFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			ProjectNotFoundNotification notification) {
		// No link. The message names both the server and the project id, in that order.
		notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
						".dontShowDialogForProjectNotFoundNotificationAgain", "Unknown Melnevo Project",
				MessageFormat.format("{0}: The project {1} is not known to the Melnevo server. Please specify "
								+ "an existing project.", notification.getServerUrl(),
						notification.getProjectId()));
	}

	@Override
	public void reportMelnevoBranchNotFound(ENotificationVisibility visibility,
			ENotificationSeverity severity, MelnevoBranchNotFoundNotification notification) {
		// Argument order matters: {0} server URL, {1} branch, {2} project id.
		notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
						".dontShowDialogForMelnevoBranchNotFoundNotificationAgain", "Unknown Melnevo Branch",
				MessageFormat.format("{0}: The branch {1} of the project {2} is not known to the Melnevo server."
								+ " Please publish your branch for Melnevo or check out a branch known to the "
								+ "Melnevo server.", notification.getServerUrl(), notification.getBranch(),
						notification.getProjectId()));
	}

	@Override
	public void reportResourceNotMelnevoEnabled(ENotificationVisibility visibility,
			ENotificationSeverity severity, ResourceNotMelnevoEnabledNotification notification) {
		// The resource is read once and used for both the project lookup and the message.
		ResourceReference resource = notification.getResource();

		// Only resources inside an ADT project get the property page link. All other resources are
		// pointed at the .melnevo.toml lookup instead.
		boolean isAdtResource = ProjectUtils.getContainingIdeProject(resource)
				.filter(AdtUtils::isAdtProject).isPresent();
		// If the resource has no containing IDE project, the Optional is empty and the
		// .melnevo.toml branch is taken. Both branches share one preference key, so suppressing
		// either message suppresses both.
		if (isAdtResource) {
			/* Resource is part of an ADT project */
			notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
							".dontShowDialogForResourceNotMelnevoEnabledNotificationAgain",
					"Melnevo Not Enabled for Project", MessageFormat.format("Melnevo is not enabled for the "
							+ "project of resource {0}.", resource.toDisplayString()),
					"Configure your project on the <a>'Melnevo'</a> property page.",
					SelectionHandlers.openingProjectProperties(resource,
							"com.melnevo.ide.properties.MelnevoResourceMappingPropertyPage"));
		} else {
			// No link is offered here because there is no page to open for a missing file.
			notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
							".dontShowDialogForResourceNotMelnevoEnabledNotificationAgain",
					"No .melnevo.toml Configuration File Found",
					MessageFormat.format("No .melnevo.toml configuration file was found in the path hierarchy"
							+ " of {0}.", resource.toDisplayString()));
		}
	}

	@Override
	public void reportNoMappingFound(ENotificationVisibility visibility, ENotificationSeverity severity,
			NoMappingFoundNotification notification) {
		ResourceReference resource = notification.getResource();

		// Uses the same project property page as the other mapping-related reports.
		notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
						".dontShowDialogForNoMappingFoundNotificationAgain", "No Mapping Found",
				MessageFormat.format("Could not map the local resource {0} to a resource on the"
						+ " Melnevo server.", resource.toDisplayString()), "Configure your project on the "
						+ "<a>'Melnevo'</a> property page.", SelectionHandlers.openingProjectProperties(resource,
						"com.melnevo.ide.properties.MelnevoResourceMappingPropertyPage"));
	}

	@Override
	public void reportTomlConfigInvalid(ENotificationVisibility visibility, ENotificationSeverity severity,
			TomlConfigInvalidNotification notification) {
		// The notification's message is passed as an argument, not as part of the pattern, so any
		// quotes or braces in it are not interpreted by MessageFormat.
		notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
						".dontShowDialogForTomlConfigInvalidNotificationAgain",
				"Melnevo IDE Configuration File Invalid", MessageFormat.format("{0} - Note that the issue may "
						+ "be inherited from a parent configuration file.", notification.getMessage()));
	}

	@Override
	public void reportFailedOpenUris(ENotificationVisibility visibility, ENotificationSeverity severity,
			FailedOpenUrisNotification notification) {
		// Plain concatenation, so the formatted URI list is inserted without MessageFormat quoting
		// rules.
		notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
						".dontShowDialogForFailedOpenUrisNotificationAgain", "Cannot Open Browser",
				"Failed to open the following URIs in your browser: " + notification.getFailedUrisFormatted());
	}

	@Override
	public void reportCheckDescriptionNotFound(ENotificationVisibility visibility,
			ENotificationSeverity severity, CheckDescriptionNotFoundNotification notification) {
		// In a MessageFormat pattern, doubled single quotes yield one literal quote. For check id
		// abc this gives "No check description found for type ID 'abc'".
		notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
						".dontShowDialogForCheckDescriptionNotFoundNotificationAgain", "Check Description Not Found",
				MessageFormat.format("No check description found for type ID ''{0}''", notification.getCheckId()));
	}

	@Override
	public void reportSapMelnevoSyncTimeout(ENotificationVisibility visibility, ENotificationSeverity severity,
			SapMelnevoSyncTimeoutNotification notification) {
		// The SAP system id is the only detail given, and no link is offered.
		notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
				".dontShowDialogForSapMelnevoSyncTimeoutNotificationAgain", "Timeout",
				MessageFormat.format("Timeout while updating the SAP system: {0}", notification.getSapSystemId()));
	}

	@Override
	public void reportSslCertificateProblem(ENotificationVisibility visibility, ENotificationSeverity severity,
			SslCertificateProblemNotification notification) {
		// The certificate problem text comes from the notification unchanged.
		notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
						".dontShowDialogForSslCertificateProblemNotificationAgain", "SSL Certificate Problem",
				notification.getMessage());
	}

	@Override
	public void reportResourceNotUnderVersionControl(ENotificationVisibility visibility,
			ENotificationSeverity severity, ResourceNotUnderVersionControlNotification notification) {
		// Shows the resource's display string, with no link.
		notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
						".dontShowDialogForResourceNotUnderVersionControlNotificationAgain", "Not Under Version Control",
				MessageFormat.format("The resource {0} is not under version control.",
						notification.getResource().toDisplayString()));
	}

	@Override
	public void reportResourceHasUnsupportedType(ENotificationVisibility visibility,
			ENotificationSeverity severity, UnsupportedTypeNotification notification) {
		// Shows the resource's display string, with no link.
		notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
						".dontShowDialogForResourceHasUnsupportedTypeNotificationAgain", "Unknown File Type",
				MessageFormat.format("The resource {0} has an unknown file type, which is not supported",
						notification.getResource().toDisplayString()));
	}

	@Override
	public void reportProxyConnectionFailure(ENotificationVisibility visibility,
			ENotificationSeverity severity, ProxyConnectionFailureNotification notification) {
		// The proxy failure text comes from the notification unchanged.
		notify(visibility, severity, "com.melnevo.ide.eclipse.preferences" +
				".dontShowDialogForReportProxyConnectionFailureNotificationAgain", "Proxy Connection Failure",
				notification.getMessage());
	}

	/**
	 * Dispatches by visibility. SUBTLE drops the link because a log entry cannot carry one. A null
	 * visibility fails the three comparisons and throws a NullPointerException at
	 * visibility.name(). Any other constant throws an IllegalArgumentException.
	 */
	private void notify(ENotificationVisibility visibility, ENotificationSeverity severity,
			String dontShowDialogAgainPreferenceKey, String title, String message, String linkText,
			Consumer<SelectionEvent> linkHandler) {
		if (visibility == ENotificationVisibility.OBTRUSIVE) {
			showDialog(severity, preferenceStore, dontShowDialogAgainPreferenceKey, title, message, linkText, linkHandler);
		} else if (visibility == ENotificationVisibility.UNOBTRUSIVE) {
			showPopup(severity, title, message, linkText, linkHandler);
		} else if (visibility == ENotificationVisibility.SUBTLE) {
			showLogMessage(severity, title, message);
		} else {
			throw new IllegalArgumentException(visibility.name());
		}
	}

	/**
	 * Passes null link text and handler, so showDialog and showPopup fall back to their link-free
	 * variants.
	 */
	private void notify(ENotificationVisibility visibility, ENotificationSeverity severity,
			String dontShowDialogAgainPreferenceKey, String title, String message) {
		if (visibility == ENotificationVisibility.OBTRUSIVE) {
			showDialog(severity, preferenceStore, dontShowDialogAgainPreferenceKey, title, message, null, null);
		} else if (visibility == ENotificationVisibility.UNOBTRUSIVE) {
			showPopup(severity, title, message, null, null);
		} else if (visibility == ENotificationVisibility.SUBTLE) {
			showLogMessage(severity, title, message);
		} else {
			throw new IllegalArgumentException(visibility.name());
		}
	}

	private static void showDialog(ENotificationSeverity severity, IPreferenceStore preferenceStore,
			String dontShowDialogAgainPreferenceKey, String title, String message, @Nullable String linkText,
			@Nullable Consumer<SelectionEvent> linkHandler) {
		// Suppression is checked in the calling thread when the report is made, not when the
		// dialog opens. Two reports made before the user ticks the toggle are both queued and both
		// shown.
		if (isDontShowDialogAgain(preferenceStore, dontShowDialogAgainPreferenceKey)) {
			LOGGER.debug("Not showing dialog again upon user request for this notification: {}", title);
			return;
		}

		Consumer<Display> displayOperation;
		// A link is shown only when both text and handler are non-null. If either is missing, the
		// plain toggle dialog is used.
		if (linkText != null && linkHandler != null) {
			// The toggle starts unchecked (false), and the dialog receives the store and key so
			// that checking the toggle records the choice.
			displayOperation = display -> MessageDialogWithLinkAndToggle.open(toDialogKind(severity),
					display.getActiveShell(), title, message, SWT.NONE, DONT_SHOW_DIALOG_AGAIN_MESSAGE,
					false, preferenceStore, dontShowDialogAgainPreferenceKey, linkText,
					widgetSelectedAdapter(linkHandler));
		} else {
			displayOperation = display -> MessageDialogWithToggle.open(toDialogKind(severity),
					display.getActiveShell(), title, message, DONT_SHOW_DIALOG_AGAIN_MESSAGE,
					false, preferenceStore, dontShowDialogAgainPreferenceKey, SWT.NONE);
		}
		// Severity is mapped inside the queued operation, so an unmapped severity throws when that
		// operation runs, not in the report method.
		DisplayUtils.asyncExec(displayOperation);
	}

	private static void showPopup(ENotificationSeverity severity, String title, String message,
			@Nullable String linkText, @Nullable Consumer<SelectionEvent> linkSelectionListener) {
		Consumer<Display> displayOperation;
		// Popups have no toggle and skip the suppression check, so UNOBTRUSIVE notifications
		// appear every time whatever the stored preference.
		if (linkText != null && linkSelectionListener != null) {
			displayOperation = display -> MessagePopupWithLink.show(toDialogKind(severity), display,
					title, message, linkText, widgetSelectedAdapter(linkSelectionListener));
		} else {
			// Only the link-free popup gets the decorated icon from toPopupIcon. The link popup
			// receives just the dialog kind.
			displayOperation = display -> MessagePopup.show(toDialogKind(severity), display,
					toPopupIcon(severity), title, message);
		}
		DisplayUtils.asyncExec(displayOperation);
	}

	private static void showLogMessage(ENotificationSeverity severity, String title, String message) {
		// The bundle's symbolic name becomes the status plugin id. FrameworkUtil.getBundle returns
		// null when the class is not loaded from an OSGi bundle, so this path needs a running OSGi
		// framework.
		Bundle bundle = FrameworkUtil.getBundle(EclipseNotificationService.class);
		// Title and message are joined with ": ", for example title "Timeout" and message "Timeout
		// while updating the SAP system: X" give "Timeout: Timeout while updating the SAP system:
		// X".
		Status status = new Status(toStatusSeverity(severity), bundle.getSymbolicName(),
				title + ": " + message);
		Platform.getLog(bundle).log(status);
	}

	private static boolean isDontShowDialogAgain(IPreferenceStore preferenceStore,
			String dontShowDialogAgainPreferenceKey) {
		// Only the exact value MessageDialogWithToggle.ALWAYS suppresses the dialog. Any other
		// stored value, including an unset key, lets it show. Calling equals on the constant keeps
		// this from throwing if getString returns null.
		return MessageDialogWithToggle.ALWAYS.equals(preferenceStore.getString(dontShowDialogAgainPreferenceKey));
	}

	/**
	 * Shared by dialogs and popups. WARNING and ERROR map to the matching MessageDialog kinds, and
	 * any other severity throws.
	 */
	private static int toDialogKind(ENotificationSeverity severity) {
		switch (severity) {
		case WARNING:
			return MessageDialog.WARNING;
		case ERROR:
			return MessageDialog.ERROR;
		default:
			throw new IllegalArgumentException(severity.name());
		}
	}

	/**
	 * The Melnevo notification icon, with the field warning or error decoration overlaid in the
	 * bottom-right corner.
	 */
	private static ImageDescriptor toPopupIcon(ENotificationSeverity severity) {
		// Needs a running workbench. It is called from inside the queued popup operation, so it
		// runs when that operation runs.
		ISharedImages sharedImages = PlatformUI.getWorkbench().getService(ISharedImages.class);
		switch (severity) {
		case WARNING:
			// The shared field-decoration image is overlaid on the notification icon's
			// bottom-right corner. The ERROR case differs only in which decoration image it uses.
			return new DecorationOverlayIcon(Icons.MELNEVO_NOTIFICATION_ICON,
					sharedImages.getImageDescriptor(ISharedImages.IMG_DEC_FIELD_WARNING),
					IDecoration.BOTTOM_RIGHT);
		case ERROR:
			return new DecorationOverlayIcon(Icons.MELNEVO_NOTIFICATION_ICON,
					sharedImages.getImageDescriptor(ISharedImages.IMG_DEC_FIELD_ERROR),
					IDecoration.BOTTOM_RIGHT);
		default:
			throw new IllegalArgumentException(severity.name());
		}
	}

	/**
	 * Maps severity for the platform log used by SUBTLE notifications. WARNING and ERROR map to
	 * the matching IStatus levels, and any other severity throws in the caller's thread.
	 */
	private static int toStatusSeverity(ENotificationSeverity severity) {
		switch (severity) {
		case WARNING:
			return IStatus.WARNING;
		case ERROR:
			return IStatus.ERROR;
		default:
			throw new IllegalArgumentException(severity.name());
		}
	}

}
