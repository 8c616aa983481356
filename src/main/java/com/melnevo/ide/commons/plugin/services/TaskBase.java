package com.melnevo.ide.commons.plugin.services;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Base class of tasks run by an {@link ITaskExecutor}. A task counts as cancelled when its parent is. */
public abstract class TaskBase {

	private final @Nullable TaskBase parent;
	private final String name;
	private final ETaskVisibility visibility;
	private volatile boolean cancelRequested = false;

	protected TaskBase(@Nullable TaskBase parent, String name, ETaskVisibility visibility) {
		this.parent = parent;
		this.name = Objects.requireNonNull(name);
		this.visibility = Objects.requireNonNull(visibility);
	}

	public String getName() {
		return name;
	}

	public ETaskVisibility getVisibility() {
		return visibility;
	}

	/** Requests cancellation; the task checks {@link #isCancelRequested()} itself. */
	public void cancel() {
		cancelRequested = true;
	}

	/** Whether this task or its parent was asked to cancel. */
	public boolean isCancelRequested() {
		return cancelRequested || (parent != null && parent.isCancelRequested());
	}

	/** Does the work of the task. */
	protected abstract void run();

	/** Runs the task; called by executors. */
	public final void execute() {
		run();
	}
}
