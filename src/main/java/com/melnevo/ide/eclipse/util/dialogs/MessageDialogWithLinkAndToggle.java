package com.melnevo.ide.eclipse.util.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * A {@link MessageDialogWithToggle} whose message area also holds a link below the message.
 */
public class MessageDialogWithLinkAndToggle extends MessageDialogWithToggle {

	private final String linkText;

	private final SelectionListener linkListener;

	private MessageDialogWithLinkAndToggle(Shell parent, String title, String message, int kind,
			String toggleMessage, boolean toggleState, String linkText, SelectionListener linkListener) {
		super(parent, title, null, message, kind, new String[] { IDialogConstants.OK_LABEL }, 0, toggleMessage,
				toggleState);
		this.linkText = linkText;
		this.linkListener = linkListener;
	}

	/**
	 * Opens the dialog and blocks until it is closed. The dialog has a single OK button, as
	 * {@link #WARNING} and {@link #ERROR} dialogs do; confirming with the toggle ticked stores
	 * {@link #ALWAYS} under {@code key} in {@code store}. Of {@code style} only {@link SWT#SHEET}
	 * is used, as in {@link MessageDialogWithToggle#open}. {@code linkText} marks the link with
	 * {@code <a>...</a>}; selecting it calls {@code linkListener}.
	 */
	public static MessageDialogWithLinkAndToggle open(int kind, Shell parent, String title, String message,
			int style, String toggleMessage, boolean toggleState, IPreferenceStore store, String key,
			String linkText, SelectionListener linkListener) {
		MessageDialogWithLinkAndToggle dialog = new MessageDialogWithLinkAndToggle(parent, title, message, kind,
				toggleMessage, toggleState, linkText, linkListener);
		dialog.setShellStyle(dialog.getShellStyle() | (style & SWT.SHEET));
		dialog.setPrefStore(store);
		dialog.setPrefKey(key);
		dialog.open();
		return dialog;
	}

	@Override
	protected Control createMessageArea(Composite composite) {
		super.createMessageArea(composite);
		// The area has two columns (image, message): an empty cell puts the link under the message.
		new Label(composite, SWT.NONE);
		Link link = new Link(composite, SWT.NONE);
		link.setText(linkText);
		link.addSelectionListener(linkListener);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false)
				.hint(getMinimumMessageWidth(), SWT.DEFAULT).applyTo(link);
		return composite;
	}
}
