/*
 * Methods for reading, editing and writing back a list of scheduled commands; UnixCrontab keeps
 * edits in memory until update installs them.
 */
package ca.pelvirex.task.schedule.cron;

import ca.pelvirex.task.schedule.OccurrenceSpecification;
import ca.pelvirex.task.schedule.ScheduledCommand;

import java.io.IOException;
import java.util.List;

public interface Crontab {

	public abstract ScheduledCommand add(OccurrenceSpecification when, String cmd);

	public abstract void clear();

	public abstract List<ScheduledCommand> getTasks();

	public abstract void remove(int pos);

	public abstract boolean remove(ScheduledCommand task);

	public abstract void update() throws IOException;

}
