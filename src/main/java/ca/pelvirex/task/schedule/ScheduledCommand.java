/*
 * Pairs an OccurrenceSpecification with the command line to run, both for listing entries and for
 * matching entries to remove.
 */
package ca.pelvirex.task.schedule;

public class ScheduledCommand {
	
	private final OccurrenceSpecification when;
	private final String cmd;
	
	public ScheduledCommand(OccurrenceSpecification when, String cmd) {
		this.when = when;
		this.cmd = cmd;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null) return false;
		// The check is on the exact class, so an instance of a subclass never equals a
		// ScheduledCommand even when its fields match.
		if(!obj.getClass().equals(ScheduledCommand.class)) return false;
		ScheduledCommand otask = (ScheduledCommand)obj;
		return cmd.equals(otask.cmd) && when.equals(otask.when);
	}
	
	public String getCommand() {
		return cmd;
	}
	
	public OccurrenceSpecification getWhen() {
		return when;
	}
	
	@Override
	public String toString() {
		return when+" "+cmd;
	}

}
