package com.melnevo.ide.commons.plugin.services;

/** A service that runs tasks. */
public interface ITaskExecutor {

	/** Schedules the task; it runs through {@link TaskBase#execute()}. */
	void execute(TaskBase task);
}
