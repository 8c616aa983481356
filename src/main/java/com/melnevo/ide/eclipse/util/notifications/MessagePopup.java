package com.melnevo.ide.eclipse.util.notifications;

import org.eclipse.jface.notifications.NotificationPopup;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * A notification popup with an icon, a title and a message. It does not block, and it fades in
 * and closes by itself after a few seconds.
 */
public final class MessagePopup {

	private MessagePopup() {
	}

	/**
	 * Shows the popup on the UI thread of {@code display} and returns at once. The {@code kind} (a
	 * {@link org.eclipse.jface.dialogs.MessageDialog} kind) is not drawn again: the given icon
	 * already shows the severity.
	 */
	public static void show(int kind, Display display, ImageDescriptor icon, String title, String message) {
		Image image = icon.createImage(display);
		NotificationPopup popup = NotificationPopup.forDisplay(display).title(title, true).titleImage(image)
				.content(parent -> MessagePopupWithLink.messageLabel(parent, message)).fadeIn(true).build();
		popup.create();
		popup.getShell().addDisposeListener(event -> image.dispose());
		popup.open();
	}
}
