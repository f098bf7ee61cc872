/*
 * Pairs an OccurrenceSpecification with the Task that UnixScheduler resolves from a scheduled
 * command line through TaskRunner.
 */
package ca.pelvirex.task.schedule;

import ca.pelvirex.task.Task;

public class ScheduledTask {
	
	private final OccurrenceSpecification when;
	private final Task task;

	public ScheduledTask(OccurrenceSpecification when, Task task) {
		this.when = when;
		this.task = task;
	}

	public OccurrenceSpecification getWhen() {
		return when;
	}

	public Task getTask() {
		return task;
	}

}
