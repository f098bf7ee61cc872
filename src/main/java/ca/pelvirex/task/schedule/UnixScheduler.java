/*
 * Backs Scheduler with the Unix at and cron facilities. A plain Date, or a spec holding a date,
 * goes to the at queue from AtManager, and any other spec becomes an entry in the Crontab from
 * CronManager. Tasks are turned into command lines through TaskRunner before scheduling, and
 * listed commands are mapped back to tasks the same way. After a crontab add, or after a crontab
 * removal that succeeded, update is called, and an IOException from it is rethrown as a
 * RuntimeException.
 */
package ca.pelvirex.task.schedule;

import ca.pelvirex.task.Task;
import ca.pelvirex.task.TaskRunner;
import ca.pelvirex.task.schedule.at.AtManager;
import ca.pelvirex.task.schedule.cron.CronManager;
import ca.pelvirex.task.schedule.cron.Crontab;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UnixScheduler implements Scheduler {

	/**
	 * Get the scheduled command lines.
	 */
	@Override
	public List<ScheduledCommand> getScheduledCommands() {
		List<ScheduledCommand> results = new ArrayList<ScheduledCommand>();
		List<ScheduledCommand> tasks = AtManager.getAt().getTasks();
		// At entries come first, then cron ones; a null list from either source is skipped rather
		// than failing.
		if (tasks != null) results.addAll(tasks);
		tasks = CronManager.getCron().getTasks();
		if (tasks != null) results.addAll(tasks);
		return results;
	}

	/**
	 * Get the scheduled tasks.
	 */
	@Override
	public List<ScheduledTask> getScheduledTasks() {
		List<ScheduledCommand> cmds = getScheduledCommands();
		List<ScheduledTask> tasks = new ArrayList<ScheduledTask>();
		for(ScheduledCommand scmd : cmds) {
			String cmd = scmd.getCommand();
			Task task = TaskRunner.getTaskForCommand(cmd);
			// Commands that TaskRunner maps to no task are left out, so this list can be shorter
			// than the command list.
			if(task != null) {
				tasks.add(new ScheduledTask(scmd.getWhen(), task));
			}
		}
		return tasks;

	}
	
	@Override
	public void schedule(Date when, String cmd) {
		AtManager.getAt().schedule(when, cmd);
	}
	
	@Override
	public void schedule(Date when, Task task) {
		String cmd = TaskRunner.getTaskCommand(task);
		schedule(when, cmd);
	}

	@Override
	public void schedule(OccurrenceSpecification when, String cmd) {
		if(when == null) {
			throw new NullPointerException("Expected OccurrenceSpecification!");
		}
		// A date takes precedence: any cron fields also set on the spec are ignored here.
		if(when.getDate() != null) {
			AtManager.getAt().schedule(when.getDate(), cmd);
		} else {
			Crontab cron = CronManager.getCron();
			cron.add(when, cmd);
			try {
				// The entry has already been passed to add before update runs, so it is in the
				// Crontab object even when update throws.
				cron.update();
			} catch (IOException e) {
				throw new RuntimeException("Error updating cron", e);
			}
		}
	}

	@Override
	public void schedule(OccurrenceSpecification when, Task task) {
		schedule(when, TaskRunner.getTaskCommand(task));
	}
	
	@Override
	public boolean unschedule(Date when, String command) {
		// Wrapping the date in a spec sends it down the at branch of the spec-based unschedule.
		return unschedule(new OccurrenceSpecification(when), command);
	}

	@Override
	public boolean unschedule(Date when, Task task) {
		return unschedule(new OccurrenceSpecification(when), task);
	}

	@Override
	public boolean unschedule(OccurrenceSpecification when, String command) {
		boolean removed = false;
		if(when.getDate() != null) {
			removed = AtManager.getAt().remove(when.getDate(), command);
		} else {
			Crontab cron = CronManager.getCron();
			ScheduledCommand st = new ScheduledCommand(when, command);
			removed = cron.remove(st);
			// update runs only after a match was removed, so a miss triggers no update.
			if(removed) {
				try {
					cron.update();
				} catch (IOException e) {
					throw new RuntimeException("Error updating cron", e);
				}
			}
		}
		return removed;
	}

	@Override
	public boolean unschedule(OccurrenceSpecification when, Task task) {
		List<ScheduledCommand> cmds = getScheduledCommands();
		for(ScheduledCommand scmd : cmds) {
			String cmd = scmd.getCommand();
			// Only the first command that belongs to the task is tried, with the given spec. Its
			// result is returned and no later match is checked.
			if(TaskRunner.isCommandForTask(cmd, task)) {
				return unschedule(when, cmd);
			}
		}
		return false;
	}

}
