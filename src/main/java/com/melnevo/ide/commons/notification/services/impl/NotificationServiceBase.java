package com.melnevo.ide.commons.notification.services.impl;

import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.impl.ENotificationVisibility;
import com.melnevo.ide.commons.notification.impl.INotificationVisitor;
import com.melnevo.ide.commons.notification.services.INotificationService;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base of the IDE notification services: chooses a visibility from cause and severity, drops notifications
 * implied by an earlier one of the same burst, and dispatches the rest to the visitor methods of the subclass.
 */
public abstract class NotificationServiceBase implements INotificationService, INotificationVisitor {

	private static final Logger LOGGER = LogManager.getLogger(NotificationServiceBase.class);

	/** A report more than this long after the previous one starts a new burst. */
	private static final long BURST_GAP_NANOS = TimeUnit.SECONDS.toNanos(5);

	private final Supplier<ImplyingNotificationMemory> memoryFactory;

	/** The memory of the current burst; null before the first report. */
	private @Nullable ImplyingNotificationMemory memory;

	private long lastReportNanos;

	protected NotificationServiceBase(Supplier<ImplyingNotificationMemory> memoryFactory) {
		this.memoryFactory = Objects.requireNonNull(memoryFactory);
	}

	@Override
	public synchronized void reportNotification(ENotificationCause cause, ENotificationSeverity severity,
			INotification<?> notification) {
		LOGGER.traceEntry(null, cause, severity, notification);

		long now = System.nanoTime();
		ImplyingNotificationMemory currentMemory = memory;
		if (currentMemory == null || now - lastReportNanos > BURST_GAP_NANOS) {
			currentMemory = memoryFactory.get();
			memory = currentMemory;
		}
		lastReportNanos = now;

		if (currentMemory.isImplied(notification)) {
			LOGGER.debug("Not reporting {}: implied by an earlier notification", notification);
		} else {
			currentMemory.remember(notification);
			notification.accept(this, severity, toVisibility(cause, severity));
		}
		LOGGER.traceExit();
	}

	/** DIRECT is always obtrusive; INDIRECT errors are unobtrusive and INDIRECT warnings subtle. */
	private static ENotificationVisibility toVisibility(ENotificationCause cause, ENotificationSeverity severity) {
		switch (cause) {
		case DIRECT:
			return ENotificationVisibility.OBTRUSIVE;
		case INDIRECT:
			if (severity == ENotificationSeverity.ERROR) {
				return ENotificationVisibility.UNOBTRUSIVE;
			}
			return ENotificationVisibility.SUBTLE;
		default:
			throw new IllegalArgumentException(cause.name());
		}
	}

}
