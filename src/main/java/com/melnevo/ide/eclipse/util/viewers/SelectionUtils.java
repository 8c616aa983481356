package com.melnevo.ide.eclipse.util.viewers;

import java.util.Optional;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/** Helpers for JFace selections. */
public final class SelectionUtils {

	private SelectionUtils() {
	}

	/** The element of a structured selection holding exactly one element; else empty. */
	public static Optional<Object> getSingleElement(ISelection selection) {
		if (selection instanceof IStructuredSelection && ((IStructuredSelection) selection).size() == 1) {
			return Optional.ofNullable(((IStructuredSelection) selection).getFirstElement());
		}
		return Optional.empty();
	}
}
