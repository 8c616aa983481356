/*
 * Drives a recording subclass of NotificationServiceBase through reportNotification. The tests
 * check that the visibility passed on depends on cause and severity, that repeated equal
 * notifications get through once, and that a notification related to one already shown is dropped.
 * The subclass records the visibility only in the two report methods these tests reach and leaves
 * the rest empty.
 */
package com.melnevo.ide.commons.notification.services.impl;

import static com.melnevo.ide.commons.notification.ENotificationCause.*;
import static com.melnevo.ide.commons.notification.ENotificationSeverity.*;
import static com.melnevo.ide.commons.notification.impl.ENotificationVisibility.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.*;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NotificationServiceBaseTest {

	/**
	 * JUnit creates a new test instance per test method, so each test starts with an empty
	 * recording.
	 */
	private final RecordingService service = new RecordingService();

	@Test
	void choosesVisibilityFromCauseAndSeverity() {
		service.reportNotification(DIRECT, WARNING, new ServerUrlNotFoundNotification(URI.create("http://a")));
		service.reportNotification(INDIRECT, ERROR, new ServerUrlNotFoundNotification(URI.create("http://b")));
		service.reportNotification(INDIRECT, WARNING, new ServerUrlNotFoundNotification(URI.create("http://c")));

		// Worked mapping: DIRECT with WARNING gives OBTRUSIVE, INDIRECT with ERROR gives
		// UNOBTRUSIVE, and INDIRECT with WARNING gives SUBTLE. The list keeps the call order.
		assertEquals(List.of(OBTRUSIVE, UNOBTRUSIVE, SUBTLE), service.shown);
	}

	@Test
	void reportsBurstOfEqualNotificationsOnce() {
		// The same notification for the same URL is reported three times in a row.
		for (int i = 0; i < 3; i++) {
			service.reportNotification(DIRECT, ERROR, new ServerUrlNotFoundNotification(URI.create("http://a")));
		}

		// Only one of the three reaches reportServerUrlNotFound.
		assertEquals(1, service.shown.size());
	}

	@Test
	void suppressesImpliedNotification() {
		// A file inside /p comes first, then the folder /p itself.
		service.reportNotification(DIRECT, ERROR,
				new ResourceNotUnderVersionControlNotification(ResourceReference.forFile(Path.of("/p/A.java"))));
		service.reportNotification(DIRECT, ERROR,
				new ResourceNotUnderVersionControlNotification(ResourceReference.forFolder(Path.of("/p"))));

		// Only one of the two notifications reaches the report method, so the other counts as
		// implied.
		assertEquals(1, service.shown.size());
	}

	/** Records the visibility of each notification shown. */
	private static class RecordingService extends NotificationServiceBase
			implements VerifyIdeConfigurationNotificationsUnsupported {

		/**
		 * Holds visibilities in the order the report methods were called.
		 */
		private final List<ENotificationVisibility> shown = new ArrayList<>();

		RecordingService() {
			// The base class gets a factory for ImplyingNotificationMemory, not an instance of it.
			super(ImplyingNotificationMemory::new);
		}

		/**
		 * The remaining report methods stay empty because no test sends their notification types.
		 */
		@Override public void reportNoMelnevoServerConfigured(ENotificationVisibility v, ENotificationSeverity s, NoMelnevoServerConfiguredNotification n) {}
		@Override public void reportNoMelnevoProjectConfigured(ENotificationVisibility v, ENotificationSeverity s, NoMelnevoProjectConfiguredNotification n) {}
		@Override public void reportPreCommitProblem(ENotificationVisibility v, ENotificationSeverity s, PreCommitProblemNotification n) {}
		/**
		 * Records the visibility for the first two tests.
		 */
		@Override public void reportServerUrlNotFound(ENotificationVisibility v, ENotificationSeverity s, ServerUrlNotFoundNotification n) { shown.add(v); }
		@Override public void reportServerDisabled(ENotificationVisibility v, ENotificationSeverity s, ServerDisabledNotification n) {}
		@Override public void reportConnectionFailure(ENotificationVisibility v, ENotificationSeverity s, ConnectionFailureNotification n) {}
		@Override public void reportApiNotSupported(ENotificationVisibility v, ENotificationSeverity s, ApiNotSupportedNotification n) {}
		@Override public void reportHigherServerVersion(ENotificationVisibility v, ENotificationSeverity s, HigherServerVersionNotification n) {}
		@Override public void reportProjectNotFound(ENotificationVisibility v, ENotificationSeverity s, ProjectNotFoundNotification n) {}
		@Override public void reportMelnevoBranchNotFound(ENotificationVisibility v, ENotificationSeverity s, MelnevoBranchNotFoundNotification n) {}
		@Override public void reportResourceNotMelnevoEnabled(ENotificationVisibility v, ENotificationSeverity s, ResourceNotMelnevoEnabledNotification n) {}
		@Override public void reportNoMappingFound(ENotificationVisibility v, ENotificationSeverity s, NoMappingFoundNotification n) {}
		@Override public void reportTomlConfigInvalid(ENotificationVisibility v, ENotificationSeverity s, TomlConfigInvalidNotification n) {}
		@Override public void reportFailedOpenUris(ENotificationVisibility v, ENotificationSeverity s, FailedOpenUrisNotification n) {}
		@Override public void reportCheckDescriptionNotFound(ENotificationVisibility v, ENotificationSeverity s, CheckDescriptionNotFoundNotification n) {}
		@Override public void reportSapMelnevoSyncTimeout(ENotificationVisibility v, ENotificationSeverity s, SapMelnevoSyncTimeoutNotification n) {}
		@Override public void reportSslCertificateProblem(ENotificationVisibility v, ENotificationSeverity s, SslCertificateProblemNotification n) {}
		/**
		 * Records the visibility for the implication test.
		 */
		@Override public void reportResourceNotUnderVersionControl(ENotificationVisibility v, ENotificationSeverity s, ResourceNotUnderVersionControlNotification n) { shown.add(v); }
		@Override public void reportResourceHasUnsupportedType(ENotificationVisibility v, ENotificationSeverity s, UnsupportedTypeNotification n) {}
		@Override public void reportProxyConnectionFailure(ENotificationVisibility v, ENotificationSeverity s, ProxyConnectionFailureNotification n) {}
	}
}
