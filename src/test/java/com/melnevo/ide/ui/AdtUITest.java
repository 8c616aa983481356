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

	private static void configure(int syncTimeoutSeconds) throws Exception {
		AdtProjectSettings.save(file.getProject(),
				new AdtMelnevoConfig(true, URI.create(url), "abap", syncTimeoutSeconds));
	}

	private static void sync(int timeoutSeconds) throws Exception {
		configure(timeoutSeconds);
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
}
