package ca.pelvirex.task.schedule;

import ca.pelvirex.task.Task;

public class ScheduledTask {
	
	/**
	 * Built by UnixScheduler.getScheduledTasks for each command that maps to a task.
	 */
	public ScheduledTask(OccurrenceSpecification when, Task task) {
		
	}

}
