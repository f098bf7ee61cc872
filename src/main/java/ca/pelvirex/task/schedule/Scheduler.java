/*
 * Contract for listing, adding and removing scheduled work. The work is given either as a raw
 * command line or as a Task, and is timed by a single Date or by an OccurrenceSpecification.
 */
package ca.pelvirex.task.schedule;

import ca.pelvirex.task.Task;

import java.util.Date;
import java.util.List;

public interface Scheduler {
	
	/**
	 * Get the scheduled command lines.
	 */
	public List<ScheduledCommand> getScheduledCommands();
	
	/**
	 * Get the scheduled tasks.
	 */
	public List<ScheduledTask> getScheduledTasks();	

	public void schedule(Date when, String cmd);

	public void schedule(Date when, Task task);
	
	public void schedule(OccurrenceSpecification when, String cmd);
	
	public void schedule(OccurrenceSpecification when, Task task);	
	
	/**
	 * Each unschedule returns a boolean; UnixScheduler passes on the result of the at or crontab
	 * removal.
	 */
	public boolean unschedule(Date when, String command);
	
	public boolean unschedule(Date when, Task task);
	
	public boolean unschedule(OccurrenceSpecification when, String command);
	
	public boolean unschedule(OccurrenceSpecification when, Task task);

}
