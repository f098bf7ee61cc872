/*
 * Sent on the message bus before a task starts; dontRun vetoes the start only for administrators
 * or the task's instigator.
 */
package ca.pelvirex.task;

import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.util.StackUtil;
import ca.pelvirex.security.Security;

public class TaskStartEvent extends Event {
	
	public Task task;
	boolean dontRun = false;
	String stack;
	String reason;
	
	public TaskStartEvent( Task task ) {
		this.task = task;
	}

	public void dontRun( String reason ) {
		if (Security.isAdministratorUser() || Security.getCurrentUser().equals(task.getInstigator())) {
			dontRun = true;
		}
		// Stack and reason are recorded even when the veto is not honoured.
		this.stack = StackUtil.getStackTrace();
		this.reason = reason;
	}
	
}
