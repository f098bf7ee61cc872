/*
 * Per-task logging: level-specific writes with or without a Throwable, a raw TaskLogItem write, an
 * error count, and reads of the stored items as a full list or a paged, level-filtered SubList.
 * FileLogger keeps items in a file; TaskLoggerWrapper prefixes messages and forwards.
 */
package ca.pelvirex.task.log;

import ca.pelvirex.java.collection.SubList;
import ca.pelvirex.task.TaskLogItem;

import java.util.List;

public interface TaskLogger {

	public void close();

	public void error(String msg);

	public void error(String msg, Throwable t);

	public List<TaskLogItem> getLog();

	public SubList<TaskLogItem> getLog(int starting, int spanning, TaskLogItem.Level threshold);

	public List<TaskLogItem> getLog(TaskLogItem.Level level);

	public int getNumErrors();

	public void info(String msg);

	public void info(String msg, Throwable t);

	public void debug(String msg);
	
	public void debug(String msg, Throwable t);
	
	public boolean isDebugEnabled();

	public void log(TaskLogItem e);

	public void profile(String msg);

	public void warn(String msg);

	public void warn(String msg, Throwable t);

}
