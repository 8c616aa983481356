package com.melnevo.ide.eclipse.util.ui;

import java.util.Optional;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/** Access to parts of the active workbench page; to be called on the UI thread. */
public final class WorkbenchUtils {

	private WorkbenchUtils() {
	}

	/** The active part of the active page, if any. */
	public static Optional<IWorkbenchPart> getActiveWorkbenchPart() {
		return getActivePage().map(IWorkbenchPage::getActivePart);
	}

	/** The view with the given id if it is open in the active page. */
	public static Optional<IViewPart> getViewPart(String viewId) {
		return getActivePage().map(page -> page.findView(viewId));
	}

	private static Optional<IWorkbenchPage> getActivePage() {
		return Optional.ofNullable(PlatformUI.getWorkbench().getActiveWorkbenchWindow())
				.map(IWorkbenchWindow::getActivePage);
	}
}
