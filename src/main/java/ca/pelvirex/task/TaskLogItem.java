/*
 * One task log entry, fixed at construction. It records the creating thread's name, the time, a
 * source location, the message and the level. When a Throwable is given, its stack trace is also
 * kept as text.
 */
package ca.pelvirex.task;

import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.util.StackUtil;

public class TaskLogItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Declared from least to most severe; TaskHTMLCreator colors only INFO, WARN and ERROR.
	 */
	public static enum Level {
		DEBUG,
		PROFILE,
		INFO,
		WARN, ERROR
	}

	private long when;

	@XMLIgnore
	private Task task;
	private String where;
	private String msg;
	private String stack;
	private Level level;

	private String thread;

	private transient Throwable throwable;

	protected TaskLogItem() {
	}

	public TaskLogItem(Task task, String where, String msg, Level level) {			
		this(task, where, msg, level, null);
	}

	public TaskLogItem(Task task, String where, String msg, Level level,
			Throwable t) {
		this();
		this.thread = Thread.currentThread().getName();
		this.when = System.currentTimeMillis();
		this.where = where;
		this.task = task;
		this.msg = msg;

		this.throwable = t;
		if(t != null){
			// A null stack means no Throwable was given.
			this.stack = StackUtil.getStackTrace(t);
		}
		this.level = level;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public Level getLevel() {
		return level;
	}

	public String getMessage() {
		return msg;
	}

	public String getStack() {
		return stack;
	}

	public Task getTask() {
		return task;
	}

	public long getWhen() {
		return when;
	}

	public String getWhere() {
		return where;
	}
}
