/*
 * Event carrying a task together with a name and a description, each fixed at construction.
 */
package ca.pelvirex.task;

import ca.pelvirex.java.notify.event.Event;

public class TaskNameChangeEvent extends Event {
	
	final public Task task;
	final public String name;
	final public String desc;
	
	public TaskNameChangeEvent( Task task, String name, String desc ) {
		this.task = task;
		this.name = name;
		this.desc = desc;
	}
	
}
