/*
 * Reports notifications through the service from EclipseServiceRegistry and checks how each is
 * surfaced. A direct error opens a dialog whose toggle stores a do-not-show-again preference. An
 * indirect error opens a popup shell without blocking, and an indirect warning goes to the
 * platform log. New shells are found by comparing against the shells open before the report, and
 * spin keeps the event loop turning so queued UI work can run.
 */
package com.melnevo.ide.eclipse.notification.services;

import static org.junit.jupiter.api.Assertions.*;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ServerDisabledNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** Dialogs, popups and log entries of the Eclipse notification service. */
class NotificationsUITest {

	private final INotificationService service =
			EclipseServiceRegistry.getInstance().getService(INotificationService.class);
	/**
	 * Display.getCurrent is null off the UI thread, so these tests must run on it.
	 */
	private final Display display = Display.getCurrent();
	private final URI server = URI.create("http://127.0.0.1:1");

	/**
	 * Dispatches UI events until done holds or millis have passed, and sleeps 20 ms whenever no
	 * event was waiting so the loop doesn't busy-wait.
	 */
	private void spin(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}

	/**
	 * The first visible shell that was not already open when before was taken, or null.
	 */
	private Shell newShell(Set<Shell> before) {
		return Stream.of(display.getShells()).filter(shell -> !before.contains(shell) && shell.isVisible())
				.findFirst().orElse(null);
	}

	@Test
	void directNotificationOpensDialogThatCanBeSilenced() throws Exception {
		Set<Shell> before = Set.of(display.getShells());
		List<Shell> dialogs = new ArrayList<>();
		// An array, so that the timer's anonymous Runnable can see the test lower the value to 0,
		// which stops the rescheduling.
		long[] end = { System.currentTimeMillis() + 10_000 };
		// A dialog blocks in its own event loop: answer it from there, until this test ends.
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				Shell shell = newShell(before);
				if (shell != null && shell.getData() instanceof MessageDialogWithToggle dialog) {
					dialogs.add(shell);
					dialog.setToggleState(true);
					// Pressing the default button with the toggle set closes the dialog and, as
					// the assertion checks, stores ALWAYS under the preference key.
					shell.getDefaultButton().notifyListeners(SWT.Selection, null);
				}
				if (System.currentTimeMillis() < end[0]) {
					display.timerExec(100, this);
				}
			}
		});
		service.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
				new ServerDisabledNotification(server));
		spin(() -> !dialogs.isEmpty(), 5_000);
		assertEquals(MessageDialogWithToggle.ALWAYS, MelnevoIDEActivator.getDefault().getPreferenceStore()
				.getString("com.melnevo.ide.eclipse.preferences.dontShowDialogForServerDisabledNotificationAgain"));

		// A different server URI makes this a new notification, and with the preference stored no
		// second dialog may open, so after a full second the count is still one.
		service.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
				new ServerDisabledNotification(server.resolve("/2")));
		spin(() -> false, 1_000);
		end[0] = 0;
		assertEquals(1, dialogs.size());
	}

	@Test
	void indirectErrorShowsPopupWithoutBlocking() throws Exception {
		Set<Shell> before = Set.of(display.getShells());
		service.reportNotification(ENotificationCause.INDIRECT, ENotificationSeverity.ERROR,
				new ProjectNotFoundNotification(server, "popup"));
		spin(() -> newShell(before) != null, 20_000);
		newShell(before).close();
	}

	@Test
	void indirectWarningIsLogged() {
		List<String> logged = new ArrayList<>();
		ILogListener listener = (status, plugin) -> logged.add(status.getSeverity() + " " + status.getPlugin() + " "
				+ status.getMessage());
		// The listener is removed right after the report, so only entries logged during
		// reportNotification itself are seen.
		Platform.addLogListener(listener);
		service.reportNotification(ENotificationCause.INDIRECT, ENotificationSeverity.WARNING,
				new ProjectNotFoundNotification(server, "log"));
		Platform.removeLogListener(listener);
		assertTrue(logged.stream()
				.anyMatch(entry -> entry.startsWith(IStatus.WARNING + " com.melnevo.ide Unknown Melnevo Project:")));
	}
}
