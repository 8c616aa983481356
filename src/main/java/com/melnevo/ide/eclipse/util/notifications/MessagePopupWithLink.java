package com.melnevo.ide.eclipse.util.notifications;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.notifications.NotificationPopup;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * A notification popup with a title, a message and a link below it. It does not block, and it
 * fades in and closes by itself after a few seconds.
 */
public final class MessagePopupWithLink {

	/** Width in pixels at which a message wraps. */
	private static final int MESSAGE_WIDTH = 360;

	private MessagePopupWithLink() {
	}

	/**
	 * Shows the popup on the UI thread of {@code display} and returns at once. The title shows the
	 * JFace message image of {@code kind} (a {@link MessageDialog} kind). {@code linkText} marks the
	 * link with {@code <a>...</a>}; selecting it calls {@code linkListener}.
	 */
	public static void show(int kind, Display display, String title, String message, String linkText,
			SelectionListener linkListener) {
		NotificationPopup.forDisplay(display).title(title, true).titleImage(JFaceResources.getImage(imageKey(kind)))
				.content(parent -> {
					Composite composite = new Composite(parent, SWT.NONE);
					GridLayoutFactory.fillDefaults().applyTo(composite);
					messageLabel(composite, message);
					Link link = new Link(composite, SWT.NONE);
					link.setText(linkText);
					link.addSelectionListener(linkListener);
					return composite;
				}).fadeIn(true).open();
	}

	/** A label that wraps the message to the popup's width. */
	static Label messageLabel(Composite parent, String message) {
		Label label = new Label(parent, SWT.WRAP);
		label.setText(message);
		GridDataFactory.fillDefaults().grab(true, false).hint(MESSAGE_WIDTH, SWT.DEFAULT).applyTo(label);
		return label;
	}

	private static String imageKey(int kind) {
		switch (kind) {
		case MessageDialog.ERROR:
			return Dialog.DLG_IMG_MESSAGE_ERROR;
		case MessageDialog.WARNING:
			return Dialog.DLG_IMG_MESSAGE_WARNING;
		default:
			return Dialog.DLG_IMG_MESSAGE_INFO;
		}
	}
}
