/*
 * Event carrying the task that ended; TaskImpl.run sends it from its finally block after
 * finishTime is set, whatever the final state.
 */
package ca.pelvirex.task;

import ca.pelvirex.java.notify.event.Event;

public class TaskFinishEvent extends Event {
	public final Task task;

	public TaskFinishEvent(Task task){
		this.task = task;
	}
}
