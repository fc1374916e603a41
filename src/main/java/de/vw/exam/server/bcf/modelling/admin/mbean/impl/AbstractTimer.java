/*
 * Base for EJB beans that start per-model tasks from a one-shot container timer. createTimer fills
 * a schedule and arms a non-persistent timer whose info is the schedule's model id. cancelTimer
 * finds that timer again by that id, marks the tasks cancelled and cancels it.
 */
package de.vw.exam.server.bcf.modelling.admin.mbean.impl;

import de.vw.exam.server.bcf.modelling.admin.schedule.Schedule;
import de.vw.exam.server.bcf.modelling.admin.schedule.Task;
import de.vw.exam.server.bcf.modelling.admin.schedule.TaskState;

import java.util.Date;
import java.util.List;

import javax.ejb.SessionContext;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;

public abstract class AbstractTimer {

	protected <T extends Task> void createTimer(final Date startDate, final Schedule<T> schedule, final List<T> tasks,
			final SessionContext ctx) {

		// Leftover tasks are dropped first, so the new list never mixes with old entries.
		if (!schedule.isEmpty()) {
			schedule.clearTasks();
		}

		try {
			schedule.addTasks(tasks);

			// timer persistence is not required
			final TimerConfig timerConfig = new TimerConfig(schedule.getModelId(), false);

			// create single action timer to start task
			ctx.getTimerService().createSingleActionTimer(startDate, timerConfig);
		} catch (final RuntimeException e) {
			// On failure the schedule is emptied, so it holds no tasks that no timer would start.
			schedule.clearTasks();
			throw e;
		}
	}

	protected <T extends Task> void cancelTimer(final String modelId, final Schedule<T> schedule,
			final SessionContext ctx) {

		for (final Timer timer : ctx.getTimerService().getTimers()) {
			// The info is cast to String, which holds for timers armed by createTimer.
			final String timerModelId = (String) timer.getInfo();

			if (!modelId.equals(timerModelId)) {
				continue;
			}

			// A timer within one second of firing counts as already running and is left alone.
			if (timer.getTimeRemaining() <= 1000) {
				throw new RuntimeException("Task of model " + modelId + " is already running!");
			}

			schedule.setTaskStatus(null, TaskState.CANCELLED, null);

			timer.cancel();
			return;
		}

		// Reached only when no timer carries this model id.
		throw new RuntimeException("Scheduled task of model " + modelId + " not found!");
	}
}
