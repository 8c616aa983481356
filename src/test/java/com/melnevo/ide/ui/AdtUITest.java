/*
 * Checks findings for a workspace project with the ADT nature, whose settings AdtProjectSettings
 * stores with the server URL, server project abap and a sync timeout in seconds. The tests cover
 * four cases. A selected file gets its marker. A sync run with MelnevoSapSyncTask is followed by
 * the findings. A sync that times out still fetches them and opens a dialog titled Timeout.
 * Enabling the project through the view's Open properties button fetches the selected file.
 */
package com.melnevo.ide.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.ide.client.AdtMelnevoConfig;
import com.melnevo.ide.client.AdtProjectSettings;
import com.melnevo.ide.commons.findings.tasks.MelnevoSapSyncTask;
import com.melnevo.ide.eclipse.model.ResourceReferences;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.findings.FindingsMarkerUtils;

import java.net.URI;

import org.conqat.ide.commons.ui.adt.AdtUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** An ABAP project: its file is mapped through the server's project mappings; the SAP sync precedes a fetch. */
class AdtUITest extends MelnevoUITestBase {

	private static final String FINDING = "zcl_demo.clas.abap:2:2:4000:M4";
	private static IFile file;

	@BeforeAll
	static void createProject() throws Exception {
		file = project("abap", new String[] { AdtUtils.ADT_NATURE_ID }, "zcl_demo.clas.abap")
				.getFile("zcl_demo.clas.abap");
	}

	@BeforeEach
	void removeMarkers() {
		FindingsMarkerUtils.removeAllMarkers(file.getProject());
	}

	/**
	 * The first argument enables the project; the last test saves it false to begin disabled.
	 */
	private static void configure(int syncTimeoutSeconds) throws Exception {
		AdtProjectSettings.save(file.getProject(),
				new AdtMelnevoConfig(true, URI.create(url), "abap", syncTimeoutSeconds));
	}

	private static void sync(int timeoutSeconds) throws Exception {
		configure(timeoutSeconds);
		// The timeout goes both into the stored settings and to the task itself.
		new MelnevoSapSyncTask(EclipseServiceRegistry.getInstance(), ResourceReferences.fromIResource(file).get(),
				timeoutSeconds).execute();
	}

	@Test
	void selectedFileGetsItsFindings() throws Exception {
		configure(30);
		select(file);
		assertMarkers(file, FINDING);
	}

	@Test
	void syncThatEndsIsFollowedByAFetch() throws Exception {
		sync(30);
		assertEquals(FINDING, markers(file));
	}

	@Test
	void syncTimeoutIsReportedAndFindingsAreStillFetched() throws Exception {
		// The server answers synchronizing for the first three polls (sapSyncPolls in the data),
		// so a 1 s timeout can run out before the sync ends.
		sync(1);
		assertEquals(FINDING, markers(file));
		boolean[] closed = { false };
		// The notification opens its dialog asynchronously; this runs in the dialog's event loop.
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				if (shell.getText().equals("Timeout")) {
					shell.close();
					closed[0] = true;
				}
			}
		});
		waitFor(() -> closed[0]);
		assertTrue(closed[0], "no timeout dialog");
	}

	@Test
	void enablingTheProjectFromTheViewFetchesTheSelectedFile() throws Exception {
		// Disabled at first, so the view offers the Open properties button, which the waitFor
		// below looks for.
		AdtProjectSettings.save(file.getProject(), new AdtMelnevoConfig(false, URI.create(url), "abap", 30));
		select(file.getProject());
		select(file);
		Composite viewArea = page.getWorkbenchWindow().getShell();
		waitFor(() -> button(viewArea, "Open properties") != null);
		// What the user sets on the properties page, which is closed from its own event loop.
		configure(30);
		// The timer fires inside the properties dialog's event loop, because the button press
		// below does not return until the dialog is closed.
		display.timerExec(100, () -> {
			for (Shell shell : display.getShells()) {
				if (shell.getText().startsWith("Properties for")) {
					shell.close();
				}
			}
		});
		button(viewArea, "Open properties").notifyListeners(SWT.Selection, null);
		assertMarkers(file, FINDING);
	}

	/** The visible button with the text below the parent, or null. */
	private static Button button(Composite parent, String text) {
		// Depth first: a matching child is returned before anything below it, and an earlier
		// sibling's subtree is searched before later siblings.
		for (Control child : parent.getChildren()) {
			if (child instanceof Button button && button.getText().equals(text) && button.isVisible()) {
				return button;
			}
			Button below = child instanceof Composite composite ? button(composite, text) : null;
			if (below != null) {
				return below;
			}
		}
		return null;
	}
}
