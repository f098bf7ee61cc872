/*
 * Forwards every call to another TaskLogger, prefixing message text on the write methods and
 * passing reads, the error count, close and isDebugEnabled through unchanged. Wrappers nest with
 * the outer prefix nearest the message: prefix a around prefix b turns warn("m") into "b: a: m" at
 * the innermost logger.
 */
package ca.pelvirex.task.log;

import ca.pelvirex.java.collection.SubList;
import ca.pelvirex.task.TaskLogItem;

import java.util.List;

public class TaskLoggerWrapper implements TaskLogger {

	private TaskLogger	wrapped;
	private String		prefix;

	public TaskLoggerWrapper(TaskLogger wrapped) {
		this.wrapped = wrapped;
		this.prefix = "";
	}

	public TaskLoggerWrapper(String prefix, TaskLogger wrapped) {
		this(wrapped);
		// The stored prefix gets ": " appended, so prefix copy turns warn("disk full") into "copy:
		// disk full"; the one-argument form leaves messages unchanged.
		this.prefix = prefix + ": ";
	}

	@Override
	public void close() {
		wrapped.close();
	}

	@Override
	public void error(String msg) {
		wrapped.error(prefix + msg);
	}

	@Override
	public void error(String msg, Throwable t) {
		wrapped.error(prefix + msg, t);
	}

	@Override
	public List<TaskLogItem> getLog() {
		return wrapped.getLog();
	}

	@Override
	public SubList<TaskLogItem> getLog(int starting, int spanning, TaskLogItem.Level threshold) {
		return wrapped.getLog(starting, spanning, threshold);
	}

	@Override
	public List<TaskLogItem> getLog(TaskLogItem.Level level) {
		return wrapped.getLog(level);
	}

	@Override
	public int getNumErrors() {
		return wrapped.getNumErrors();
	}

	@Override
	public void info(String msg) {
		wrapped.info(prefix + msg);
	}

	@Override
	public void info(String msg, Throwable t) {
		wrapped.info(prefix + msg, t);
	}

	@Override
	public void log(TaskLogItem e) {
		// Builds a new item with the prefixed message instead of changing the caller's item; task,
		// location, level and throwable carry over.
		TaskLogItem n = new TaskLogItem(e.getTask(), e.getWhere(), prefix + e.getMessage(), e.getLevel(), e.getThrowable());
		wrapped.log(n);
	}

	@Override
	public void profile(String msg) {
		wrapped.profile(prefix + msg);
	}

	@Override
	public void warn(String msg) {
		wrapped.warn(prefix + msg);
	}

	@Override
	public void warn(String msg, Throwable t) {
		wrapped.warn(prefix + msg, t);
	}

	@Override
	public void debug(String msg) {
		wrapped.debug(prefix+msg);
	}

	@Override
	public void debug(String msg, Throwable t) {
		wrapped.debug(prefix+msg, t);
	}

	@Override
	public boolean isDebugEnabled() {
		return wrapped.isDebugEnabled();
	}

}
