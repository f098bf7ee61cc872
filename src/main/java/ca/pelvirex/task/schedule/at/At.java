/*
 * Operations on one-off jobs: list them, schedule a command for a time, and remove a matching job.
 */
package ca.pelvirex.task.schedule.at;

import ca.pelvirex.task.schedule.ScheduledCommand;

import java.util.Date;
import java.util.List;

public interface At {

	public abstract List<ScheduledCommand> getTasks();

	public abstract boolean remove(Date when, String cmd);

	public abstract ScheduledCommand schedule(Date when, String cmd);

}
