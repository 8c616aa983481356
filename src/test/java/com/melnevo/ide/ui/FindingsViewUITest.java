/*
 * Checks the findings view against the data the base class serves. Each project's .melnevo.toml
 * maps it to path r of server project p. Selecting a file or folder in the Project Explorer turns
 * its findings into markers, which the view then lists, and copies in two projects each get
 * markers of their own. A finding selected under a category yields its marker, opening a finding
 * moves the caret to its line, and only a forced refresh gets past the cache.
 */
package com.melnevo.ide.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.eclipse.findings.handlers.OpenFindingInEditorHandler;
import com.melnevo.ide.findings.FindingsMarkerUtils;
import com.melnevo.ide.findings.view.FindingsMarkerView;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.views.markers.MarkerItem;
import org.junit.jupiter.api.Test;

class FindingsViewUITest extends MelnevoUITestBase {

	private static IProject project(String name) throws Exception {
		// Every project has the same files, and the server data holds M1 for A.txt, M2 for B.txt
		// and M3 for C.txt.
		return project(name, new String[0], ".melnevo.toml", "a/A.txt", "a/b/B.txt", "C.txt");
	}

	@Test
	void selectedFileGetsItsFindingsAsMarkers() throws Exception {
		IProject project = project("file");
		select(project.getFile("a/A.txt"));
		assertMarkers(project, "A.txt:2:2:1000:M1");
		assertListed("M1");
	}

	@Test
	void selectedFolderGetsTheFindingsOfTheFilesBelow() throws Exception {
		IProject project = project("folder");
		select(project.getFolder("a"));
		// A folder covers files at any depth, so B.txt in a/b is included and C.txt, outside a, is
		// not.
		assertMarkers(project, "A.txt:2:2:1000:M1,B.txt:3:1:2000:M2");
		assertListed("M1,M2");
	}

	@Test
	void copyInAnotherProjectGetsItsOwnMarkers() throws Exception {
		IProject first = project("firstCopy");
		IProject copy = project("secondCopy");
		select(first.getFile("a/A.txt"));
		assertMarkers(first, "A.txt:2:2:1000:M1");
		select(copy.getFile("a/A.txt"));
		assertMarkers(copy, "A.txt:2:2:1000:M1");
	}

	/** Asserts the messages of the findings the view lists, sorted, once they are as expected or 20 s have passed. */
	private static void assertListed(String expected) throws Exception {
		Tree list = ((TreeViewer) view.getSite().getSelectionProvider()).getTree();
		// Item texts are sorted and joined with commas, so expected must list the messages in sort
		// order, as in M1,M2.
		Check listed = () -> Arrays.stream(list.getItems()).map(TreeItem::getText).sorted()
				.collect(Collectors.joining(",")).equals(expected);
		waitFor(listed);
		assertTrue(listed.holds(), Arrays.toString(list.getItems()));
	}

	@Test
	void findingSelectedInACategoryIsTheSelectedMarker() throws Exception {
		IMarker marker = ResourcesPlugin.getWorkspace().getRoot().createMarker(FindingsMarkerUtils.MARKER_TYPE);
		// The first path element has no marker, like a category node, so the marker must come from
		// the last element.
		MarkerItem category = new MarkerItem() {
		};
		MarkerItem finding = new MarkerItem() {
			@Override
			public IMarker getMarker() {
				return marker;
			}
		};
		view.selectionChanged(view, new TreeSelection(new TreePath(new Object[] { category, finding })));
		// Deleted before the selection is read, so the result is the marker object the view kept
		// and doesn't rely on it still existing.
		marker.delete();
		assertEquals(List.of(marker), view.getSelectedMarkersFromView());
	}

	@Test
	void openInEditorPutsTheCaretOnTheFindingsLine() throws Exception {
		IFile file = project("open").getFile("a/b/B.txt");
		select(file);
		assertMarkers(file, "B.txt:3:1:2000:M2");
		IdeFinding finding = Adapters.adapt(file.findMarkers(FindingsMarkerUtils.MARKER_TYPE, false, 0)[0],
				IdeFinding.class);
		new OpenFindingInEditorHandler().execute(finding, page, null);
		ITextEditor editor = (ITextEditor) page.getActiveEditor();
		assertEquals(file, editor.getEditorInput().getAdapter(IFile.class));
		assertEquals(2, ((ITextSelection) editor.getSelectionProvider().getSelection()).getStartLine());
	}

	@Test
	void forcedRefreshBypassesTheCache() throws Exception {
		IFile file = project("force").getFile("C.txt");
		select(file);
		assertMarkers(file, "C.txt:2:1:3000:M3");
		// "dTpr": user "u" with access key "k"
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/api/projects/p/findings/3/flag"))
				.header("Authorization", "Basic dTpr").POST(BodyPublishers.ofString("{\"flag\":\"TOLERATED\"}"))
				.build(), BodyHandlers.discarding());
		// A plain refresh rebuilds the markers with new ids, which the wait below uses to tell old
		// markers from new.
		long oldMarker = file.findMarkers(FindingsMarkerUtils.MARKER_TYPE, false, 0)[0].getId();
		FindingsMarkerView.refreshView(file);
		// The markers are replaced in a batch that this thread may read halfway, with none there.
		waitFor(() -> Arrays.stream(file.findMarkers(FindingsMarkerUtils.MARKER_TYPE, false, 0))
				.anyMatch(marker -> marker.getId() != oldMarker));
		// After the plain refresh M3 is still shown though it has just been flagged as tolerated.
		assertMarkers(file, "C.txt:2:1:3000:M3");
		// The server leaves flagged findings out unless includeFlagged is set, so after a forced
		// refresh no marker remains.
		view.forceRefresh();
		assertMarkers(file, "");
	}
}
