/*
 * Schedules each TaskBase as an Eclipse Job named after the task. The job's run calls task.execute
 * on a job worker thread, and cancelling the job, for example from the progress view, is forwarded
 * to task.cancel.
 */
package com.melnevo.ide.eclipse.plugin.services;

import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.plugin.services.TaskBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/** Runs each task as an Eclipse {@link Job}; obvious tasks are user jobs, cancelling the job cancels the task. */
public class EclipseTaskExecutor implements ITaskExecutor {

	private static final Logger LOGGER = LogManager.getLogger(EclipseTaskExecutor.class);

	@Override
	public void execute(TaskBase task) {
		LOGGER.traceEntry(null, task);
		Job job = new Job(task.getName()) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				task.execute();
				// The monitor is never passed to the task, so a cancellation reaches it only
				// through canceling; the job reports CANCEL whenever a cancel was requested by the
				// end of execute, even if the work finished.
				if (task.isCancelRequested()) {
					return Status.CANCEL_STATUS;
				}
				return Status.OK_STATUS;
			}

			@Override
			protected void canceling() {
				task.cancel();
			}
		};
		// Only OBVIOUS tasks become user jobs; all other tasks run as non-user jobs.
		job.setUser(task.getVisibility() == ETaskVisibility.OBVIOUS);
		job.schedule();
		LOGGER.traceExit();
	}
}
