// Stand-in for the ConQAT IDE commons library's class of the same name: a plain substitute written
// for this project so that it builds and runs without that library. It is not that library's code.
package org.conqat.ide.commons.ui.editor;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorPart;

/** Editor helpers (stand-in). */
public final class EditorUtils {

	private EditorUtils() {
	}

	/** The workspace file of the editor's input, or null if the input is no file. */
	public static @Nullable IFile getEditorFile(IEditorPart editor) {
		return editor.getEditorInput().getAdapter(IFile.class);
	}
}
