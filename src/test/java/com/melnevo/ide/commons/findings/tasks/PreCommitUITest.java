/*
 * Runs findings fetches for workspace files against a local server started from data.json, the way
 * the findings view runs them. setUp points the plugin's server preferences at that server and
 * creates a project whose .melnevo.toml maps it to remote project demo under src. Each test
 * creates files and calls fetch. fetch submits a FetchFindingsTask through the registry's task
 * executor and pumps the display until one of this class's IFindingsListener callbacks completes
 * the shared result future. The project field is shared by setUp, create and tearDown, and one
 * test swaps it for a second project.
 */
package com.melnevo.ide.commons.findings.tasks;

import static org.junit.jupiter.api.Assertions.*;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.eclipse.model.ResourceReferences;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.eclipse.servers.services.EclipseMelnevoServerManager;
import com.melnevo.ide.findings.FindingsMarkerUtils;
import com.melnevo.stubs.server.MelnevoServerStandIn;

import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pre-commit fetches of workspace files against the server stand-in, run as the findings view runs them. */
class PreCommitUITest implements IFindingsListener {

	/**
	 * fetch replaces this before it starts each task, and the listener callbacks complete it. Only
	 * the first completion counts, because CompletableFuture.complete ignores later calls.
	 */
	private CompletableFuture<Object> result;
	private MelnevoServerStandIn server;
	private String url;
	private IProject project;

	@BeforeEach
	void setUp(@TempDir Path dir) throws Exception {
		// Port 0 lets the server choose a free port, which getPort reads back. The
		// maxPreCommitFileSize of 60 is what the size test depends on: 61 characters is one over.
		server = MelnevoServerStandIn.start(0, Files.writeString(dir.resolve("data.json"), """
				{"version": "6.9.0", "users": {"admin": "secret"}, "maxPreCommitFileSize": 60, "projects":
				 {"demo": {"defaultBranch": "main", "branches": {"main": {}}}}}"""));
		url = "http://127.0.0.1:" + server.getPort();
		// Sets the URL, user, access key and enabled flag in the plugin's preference store, so the
		// server manager reaches this server. Each key is set on its own, so the map's iteration
		// order does not matter. This also sets the enabled flag back to true for each test after
		// disabledServerFailsTheFetch.
		Map.of(EclipseMelnevoServerManager.SERVER_URL_KEY, url, EclipseMelnevoServerManager.USERNAME_KEY, "admin",
				EclipseMelnevoServerManager.ACCESS_KEY_KEY, "secret", EclipseMelnevoServerManager.SERVER_ENABLED_KEY,
				"true").forEach(MelnevoIDEActivator.getDefault().getPreferenceStore()::setValue);
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("precommit");
		// A project must exist and be open before files can be created in it.
		project.create(null);
		project.open(null);
		// Maps the project root to remote project demo with base path src, so A.java in the
		// project becomes src/A.java on the server.
		create(".melnevo.toml", "server = \"" + url + "\"\nproject = \"demo\"\npath = \"src\"\n");
	}

	@AfterEach
	void tearDown() throws Exception {
		// Deletes the project with force set, so it is removed even if the workspace is out of
		// sync with the disk.
		project.delete(true, null);
		server.stop();
	}

	private IFile create(String name, String content) throws Exception {
		IFile file = project.getFile(name);
		// Force is true and keepHistory is false. The call fails if the file already exists.
		file.create(content.getBytes(), true, false, null);
		return file;
	}

	/**
	 * Registers this as a listener, submits a single-file fetch, then waits up to 30 seconds while
	 * dispatching UI events. It returns the success or failure object, or null on timeout, which
	 * then fails the caller's assertInstanceOf. It must run on the UI thread, because
	 * Display.getCurrent returns null on any other thread.
	 */
	private Object fetch(IFile file, boolean usePreCommit) throws Exception {
		result = new CompletableFuture<>();
		var registry = EclipseServiceRegistry.getInstance();
		// The listener is added before the task is submitted, so a fast callback cannot arrive
		// unobserved.
		registry.getService(IFindingFetchStateService.class).addListener(this);
		registry.getService(ITaskExecutor.class).execute(FetchFindingsTask.createFetchTask(registry,
				ENotificationCause.INDIRECT, Set.of(ResourceReferences.fromIResource(file).orElseThrow()),
				usePreCommit));
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 30_000;
		while (!result.isDone() && System.currentTimeMillis() < end) {
			// readAndDispatch returns false when no event is pending; sleeping 20 ms then avoids a
			// busy loop.
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		// Unregisters the listener so that callbacks from later fetches or tests do not reach a
		// future that is already done.
		registry.getService(IFindingFetchStateService.class).removeListener(this);
		return result.getNow(null);
	}

	@Override
	public void onFindingsFetchSucceeded(ResourceReference resource, FindingsFetchSuccess success) {
		result.complete(success);
	}

	@Override
	public void onFindingsFetchFailed(ResourceReference resource, FindingsFetchFailure failure) {
		result.complete(failure);
	}

	@Test
	void changedFileGetsFindingsAndMarkers() throws Exception {
		IFile file = create("A.java", "class A {\n\t// TODO tidy up\n}\n");
		FindingsFetchSuccess success = assertInstanceOf(FindingsFetchSuccess.class, fetch(file, true));
		assertEquals(2, success.getFindings().get(0).getPrimaryLineRange().getFirstLine());
		// Passing false for includeSubtypes and DEPTH_ZERO limits the search to this file's own
		// findings markers.
		IMarker[] markers = file.findMarkers(FindingsMarkerUtils.MARKER_TYPE, false, IResource.DEPTH_ZERO);
		assertEquals(1, markers.length);
		// The default of 0 would show up as a mismatch if the marker had no line attribute.
		assertEquals(2, markers[0].getAttribute(IMarker.LINE_NUMBER, 0));
	}

	@Test
	void fileOverSizeLimitIsSettledWithoutUpload() throws Exception {
		FindingsFetchFailure failure = assertInstanceOf(FindingsFetchFailure.class,
				fetch(create("Big.java", "x".repeat(61)), true));
		assertTrue(failure.getMessage().contains("limit of 60 characters"), failure.getMessage());
		// Reads the branch list with a Basic authorization header. The test takes an unchanged
		// list holding only main as the sign that nothing was uploaded.
		URLConnection branches = new URL(url + "/api/projects/demo/branches").openConnection();
		branches.setRequestProperty("Authorization", "Basic YWRtaW46c2VjcmV0");
		assertEquals("[\"main\"]", new String(branches.getInputStream().readAllBytes()));
	}

	@Test
	void fileThatIsNotTextFailsTheFetch() throws Exception {
		IFile file = project.getFile("Bin.java");
		// 0xC3 is a UTF-8 lead byte that needs a continuation byte. On its own it is not valid
		// UTF-8.
		file.create(new byte[] { (byte) 0xC3 }, true, false, null);
		FindingsFetchFailure failure = assertInstanceOf(FindingsFetchFailure.class, fetch(file, true));
		assertTrue(failure.getMessage().startsWith("Not UTF-8 text"), failure.getMessage());
	}

	@Test
	void copyInAnotherProjectGetsItsOwnFindings() throws Exception {
		String content = "class A {\n\t// TODO tidy up\n}\n";
		// Fetches identical content in the first project, so the second fetch follows a result for
		// the same remote path src/A.java.
		fetch(create("A.java", content), true);
		// Keeps the first project so the finally block can delete it. tearDown deletes whatever
		// project points to, which is now the copy.
		IProject first = project;
		try {
			project = ResourcesPlugin.getWorkspace().getRoot().getProject("precommitCopy");
			project.create(null);
			project.open(null);
			// Copying the TOML gives the second project the same mapping, so both A.java files map
			// to one remote path.
			first.getFile(".melnevo.toml").copy(project.getFile(".melnevo.toml").getFullPath(), true, null);
			IFile copy = create("A.java", content);
			FindingsFetchSuccess success = assertInstanceOf(FindingsFetchSuccess.class, fetch(copy, true));
			// The finding must point at the copy's local file, not at the first project's file,
			// even though both map to the same remote file.
			assertEquals(ResourceReferences.fromIResource(copy).get(), success.getFindings().get(0).getLocalResource());
		} finally {
			first.delete(true, null);
		}
	}

	@Test
	void disabledServerFailsTheFetch() throws Exception {
		IPreferenceStore store = MelnevoIDEActivator.getDefault().getPreferenceStore();
		// setUp sets this flag back to true before the next test.
		store.setValue(EclipseMelnevoServerManager.SERVER_ENABLED_KEY, false);
		// Its notification would otherwise open a dialog that waits for an answer.
		String silenced = "com.melnevo.ide.eclipse.preferences.dontShowDialogForServerDisabledNotificationAgain";
		// Storing ALWAYS under the toggle key means the server-disabled dialog is not shown, so it
		// cannot block the event loop in fetch.
		store.setValue(silenced, MessageDialogWithToggle.ALWAYS);
		IFile file = create("D.java", "class D {}\n");
		try {
			// Both the pre-commit path and the plain fetch must fail with the same server-disabled
			// message.
			for (boolean usePreCommit : new boolean[] { true, false }) {
				FindingsFetchFailure failure = assertInstanceOf(FindingsFetchFailure.class, fetch(file, usePreCommit));
				assertEquals("Melnevo server " + url + " disabled.", failure.getMessage());
			}
		} finally {
			// Resets the toggle so later tests see the default dialog behaviour again.
			store.setToDefault(silenced);
		}
	}
}
