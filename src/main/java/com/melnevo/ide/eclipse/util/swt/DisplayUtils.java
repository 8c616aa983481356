package com.melnevo.ide.eclipse.util.swt;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/** Helpers for running code on the SWT UI thread. */
public final class DisplayUtils {

	private DisplayUtils() {
	}

	/**
	 * Runs the operation asynchronously on the UI thread, with the workbench's display (or the
	 * default display when no workbench runs).
	 */
	public static void asyncExec(Consumer<Display> operation) {
		Display display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay()
				: Display.getDefault();
		display.asyncExec(() -> operation.accept(display));
	}
}
