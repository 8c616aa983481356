/*
 * Shared setup for the UI tests. Before each test class it starts a MelnevoServerStandIn on a free
 * port with DATA, points the plug-in's preferences at it with user u and key k, and opens the
 * findings view. Subclasses then create projects over temporary folders, select resources in the
 * Project Explorer, and poll while dispatching UI events until the markers read back as expected.
 * startServer must run before project, because project writes url into each .melnevo.toml.
 */
package com.melnevo.ide.ui;

import static com.melnevo.ide.eclipse.servers.services.EclipseMelnevoServerManager.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.findings.FindingsMarkerUtils;
import com.melnevo.ide.findings.view.FindingsMarkerView;
import com.melnevo.stubs.server.MelnevoServerStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Starts the server stand-in on small data, configures it as the plug-in's server and opens the findings view. */
abstract class MelnevoUITestBase {

	/**
	 * Project p keeps its files under r/, to match path = r in the .toml written by project.
	 * Project abap has the sapSystemId that the sync calls need, and sapSyncPolls makes each sync
	 * report synchronizing for three polls.
	 */
	private static final String DATA = """
			{"version":"6.9.0","users":{"u":"k"},"sapSyncPolls":3,"projects":{
			"p":{"defaultBranch":"main","branches":{"main":{"files":["r/a/A.txt","r/a/b/B.txt","r/C.txt"],"findings":[
			{"id":"1","assessment":"RED","message":"M1","typeId":"t","path":"r/a/A.txt","lines":[2,2],"born":1000},
			{"id":"2","assessment":"YELLOW","message":"M2","typeId":"t","path":"r/a/b/B.txt","lines":[3,4],"born":2000},
			{"id":"3","assessment":"YELLOW","message":"M3","typeId":"t","path":"r/C.txt","lines":[2,2],"born":3000}]}}},
			"abap":{"defaultBranch":"main","sapSystemId":"S","branches":{"main":{"files":["src/zcl_demo.clas.abap"],
			"findings":[{"id":"4","assessment":"RED","message":"M4","typeId":"t","path":"src/zcl_demo.clas.abap",
			"lines":[2,2],"born":4000}]}}}}}""";

	static MelnevoServerStandIn server;
	static String url;
	static IWorkbenchPage page;
	static FindingsMarkerView view;
	/**
	 * readAndDispatch only works on this display's UI thread, so the tests must run there.
	 */
	static final Display display = PlatformUI.getWorkbench().getDisplay();

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the server pick a free port, read back through getPort.
		server = MelnevoServerStandIn.start(0, Files.writeString(Files.createTempFile("data", ".json"), DATA));
		url = "http://127.0.0.1:" + server.getPort();
		IPreferenceStore store = MelnevoIDEActivator.getDefault().getPreferenceStore();
		store.setValue(SERVER_URL_KEY, url);
		store.setValue(USERNAME_KEY, "u");
		store.setValue(ACCESS_KEY_KEY, "k");
		store.setValue(SERVER_ENABLED_KEY, true);
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		view = (FindingsMarkerView) page.showView("com.melnevo.ide.findingsView");
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/** A project in a new folder outside any Git repository, holding the files (each with five lines). */
	static IProject project(String name, String[] natures, String... files) throws Exception {
		Path folder = Files.createTempDirectory(name);
		for (String file : files) {
			Path path = folder.resolve(file);
			Files.createDirectories(path.getParent());
			Files.writeString(path, file.endsWith(".toml") ? "server = \"" + url + "\"\nproject = \"p\"\npath = \"r\""
					: "1\n2\n3\n4\n5\n");
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		IProjectDescription description = project.getWorkspace().newProjectDescription(name);
		description.setLocationURI(folder.toUri());
		description.setNatureIds(natures);
		project.create(description, null);
		project.open(null);
		// Refreshes so that the files written through java.nio show up as workspace resources.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return project;
	}

	/** Selects the resource in the Project Explorer. */
	static void select(IResource resource) throws Exception {
		ISetSelectionTarget explorer = (ISetSelectionTarget) page.showView(IPageLayout.ID_PROJECT_EXPLORER);
		// Drains the queued UI events of the newly shown view before the selection is set.
		while (display.readAndDispatch()) {
		}
		explorer.selectReveal(new StructuredSelection(resource));
	}

	/** The finding markers at and below the resource as "file:line:severity:introduction:message", sorted. */
	static String markers(IResource resource) throws Exception {
		// With DEPTH_INFINITE a project or folder also yields the markers of the files below it,
		// and false leaves out marker subtypes.
		return Arrays.stream(resource.findMarkers(FindingsMarkerUtils.MARKER_TYPE, false, IResource.DEPTH_INFINITE))
				.map(m -> m.getResource().getName() + ":" + m.getAttribute("lineNumber", 0) + ":"
						+ m.getAttribute("severity", 0) + ":" + m.getAttribute("introductionTimestamp", "") + ":"
						+ m.getAttribute("message", ""))
				.sorted().collect(Collectors.joining(","));
	}

	/** Asserts the finding markers of the resource once they are as expected or 20 s have passed. */
	static void assertMarkers(IResource resource, String expected) throws Exception {
		waitFor(() -> markers(resource).equals(expected));
		// Reads the markers again so that a timed-out wait fails showing their last actual value.
		assertEquals(expected, markers(resource));
	}

	/** Runs the event loop until the check holds, for at most 20 s. */
	static void waitFor(Check check) throws Exception {
		// Waits by dispatching UI events so work queued on the display can run, sleeping 20 ms
		// only when no event was waiting.
		for (long end = System.currentTimeMillis() + 20_000; !check.holds() && System.currentTimeMillis() < end;) {
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}

	/** A condition to wait for. */
	interface Check {
		/**
		 * May throw, so a check can call findMarkers, which throws CoreException.
		 */
		boolean holds() throws Exception;
	}
}
