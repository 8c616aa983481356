/*
 * Shows a two-column form for one project's Melnevo settings and writes them back on OK.
 * createContents builds a checkbox, two text fields and a spinner, then fills them from
 * AdtProjectSettings.load for the project that the page's element adapts to; without stored
 * settings the widgets keep their blank or default values. performOk reads the same four widget
 * fields, builds an AdtMelnevoConfig and saves it.
 */
package com.melnevo.ide.properties;

import com.melnevo.ide.client.AdtMelnevoConfig;
import com.melnevo.ide.client.AdtProjectSettings;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;
import org.osgi.service.prefs.BackingStoreException;

/** Project property page editing the Melnevo settings of an ADT project (see {@link AdtProjectSettings}). */
public class MelnevoResourceMappingPropertyPage extends PropertyPage {

	private static final Logger LOGGER = LogManager.getLogger(MelnevoResourceMappingPropertyPage.class);

	private Button enabledButton;

	private Text serverText;

	private Text projectText;

	private Spinner sapSyncTimeoutSpinner;

	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		// The checkbox spans both columns, so the label and field pairs below stay aligned.
		enabledButton = new Button(composite, SWT.CHECK);
		enabledButton.setText("Enable Melnevo");
		enabledButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		new Label(composite, SWT.NONE).setText("Server URL:");
		serverText = new Text(composite, SWT.BORDER);
		serverText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(composite, SWT.NONE).setText("Project ID:");
		projectText = new Text(composite, SWT.BORDER);
		projectText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(composite, SWT.NONE).setText("SAP sync timeout (seconds):");
		sapSyncTimeoutSpinner = new Spinner(composite, SWT.BORDER);
		// Arguments are selection, minimum 1, maximum 3600, no decimal digits, step 1 and page
		// step 10.
		sapSyncTimeoutSpinner.setValues(AdtProjectSettings.DEFAULT_SAP_SYNC_TIMEOUT, 1, 3600, 0, 1, 10);

		AdtMelnevoConfig config = AdtProjectSettings.load(getProject());
		if (config != null) {
			enabledButton.setSelection(config.isMelnevoEnabled());
			serverText.setText(config.getMelnevoServerUri().toString());
			// A missing project ID leaves the field empty; performOk turns an empty field back
			// into null.
			if (config.getMelnevoProject() != null) {
				projectText.setText(config.getMelnevoProject());
			}
			sapSyncTimeoutSpinner.setSelection(config.getMelnevoSapSyncTimeout());
		}
		return composite;
	}

	@Override
	public boolean performOk() {
		URI server;
		try {
			// Surrounding whitespace is trimmed first; text that still fails to parse, such as a
			// URL with an inner space, keeps the page open with the message.
			server = new URI(serverText.getText().trim());
		} catch (URISyntaxException e) {
			setErrorMessage("The server URL is not valid: " + e.getMessage());
			return false;
		}
		String project = projectText.getText().trim();
		AdtMelnevoConfig config = new AdtMelnevoConfig(enabledButton.getSelection(), server,
				project.isEmpty() ? null : project, sapSyncTimeoutSpinner.getSelection());
		try {
			AdtProjectSettings.save(getProject(), config);
		} catch (BackingStoreException e) {
			LOGGER.catching(e);
			setErrorMessage("The settings could not be saved: " + e.getMessage());
			return false;
		}
		// Clears a message left by an earlier failed attempt.
		setErrorMessage(null);
		return true;
	}

	private IProject getProject() {
		return Adapters.adapt(getElement(), IProject.class);
	}
}
