/*
 * Opens the local file of a finding in an editor and moves the caret to the start of the finding's
 * first primary line. execute resolves the finding's file URI to workspace files, opens the first
 * match and hands the editor to jumpToLine, which turns the 1-based line into a document offset.
 * If no workspace file matches, nothing opens and no dialog appears. AdaptingHandler ties the
 * handler to selections that can be adapted to a finding.
 */
package com.melnevo.ide.eclipse.findings.handlers;

import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.eclipse.util.handlers.AdaptingSelectionHandlerBase;

import java.net.URI;

import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/** Opens the respective editor with a given finding. */
public class OpenFindingInEditorHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	@Execute
	public void execute(@Named("org.eclipse.ui.selection") IdeFinding finding, IWorkbenchPage page,
			@Optional Shell activeShell) {
		LOGGER.traceEntry(null, finding, page);

		URI fileUri = finding.getLocalResource().toUri();
		IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(fileUri);

		// A location reachable through several workspace resources yields several files, and only
		// the first one is opened.
		if (files.length > 0) {
			try {
				IEditorPart editor = IDE.openEditor(page, files[0]);
				jumpToLine(editor, finding.getPrimaryLineRange().getFirstLine());
			} catch (PartInitException e) {
				LOGGER.catching(e);
				MessageDialog.openError(activeShell, "Error", "Failed to open editor.");
			}
		}

		LOGGER.traceExit();
	}

	private static void jumpToLine(IEditorPart editor, int lineNumber) {
		// Editors that are not text editors stay open without any caret move.
		if (!(editor instanceof ITextEditor)) {
			return;
		}

		ITextEditor textEditor = (ITextEditor) editor;
		IDocument document = textEditor.getDocumentProvider().getDocument(editor.getEditorInput());

		try {
			int start = document.getLineOffset(lineNumber - 1);
			textEditor.selectAndReveal(start, 0);
		} catch (BadLocationException | NumberFormatException e) {
			// A line past the end of the document is only logged, and the editor stays open at its
			// default position.
			LOGGER.catching(e);
		}
	}

	/** Adapter to associate the handler with selections adaptable to a finding. */
	public static class AdaptingHandler extends AdaptingSelectionHandlerBase<IdeFinding> {

		public AdaptingHandler() {
			super(OpenFindingInEditorHandler.class, IdeFinding.class);
		}
	}
}
