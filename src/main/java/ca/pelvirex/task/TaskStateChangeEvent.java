/*
 * State change event that also names the task whose state changed.
 */
package ca.pelvirex.task;

import ca.pelvirex.java.notify.event.StateChangeEvent;

public class TaskStateChangeEvent extends StateChangeEvent {
	final public Task task;
	
	public TaskStateChangeEvent(Task task,String state) {
		super(state);
		this.task = task;
	}
}
