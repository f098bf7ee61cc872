/*
 * Records a task's messages in two places: a log4j Logger named after the task's class, and XML
 * TaskLogItem entries in one file per task under logs/tasks, relative to the working directory.
 * Every write method builds a TaskLogItem and passes it to log(TaskLogItem), which opens the file
 * writer on first use and flushes after each entry, so the read methods see everything written so
 * far. ItemIterator streams the file lazily, getLog() drains that iterator into a list, and the
 * paged getLog rescans the file on its own.
 */
package ca.pelvirex.task.log;

import ca.pelvirex.java.collection.ArraySubList;
import ca.pelvirex.java.collection.SubList;
import ca.pelvirex.java.throwable.NotImplementedException;
import ca.pelvirex.java.util.StackUtil;
import ca.pelvirex.task.Task;
import ca.pelvirex.task.TaskLogItem;
import ca.pelvirex.util.NotSupportedError;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.io.TransformerError;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class FileLogger implements TaskLogger {

	/**
	 * Keeps at most one parsed item buffered: hasNext() fills the buffer and next() hands it over
	 * and empties it, so calling next() without a true hasNext() returns null. Lines outside item
	 * blocks are ignored.
	 */
	public class ItemIterator implements Iterator<TaskLogItem> {

		private final File			tlf;
		private BufferedReader	in;
		private TaskLogItem			item;

		/**
		 * A missing file, or one that fails to open, leaves in null, so hasNext() answers false
		 * instead of failing.
		 */
		public ItemIterator() {
			tlf = getTaskLogFile();
			if (!tlf.exists()) {
				log.warn(
						"No task log found: " + tlf.getAbsolutePath());
				return;
			}
			// The reader stays open until hasNext() reaches the end; it reads items from it lazily.
			try {
				in = new BufferedReader(new FileReader(tlf));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean hasNext() {
			// Checked on every call, so a file removed partway through ends the iteration.
			if (!tlf.exists()) {
				log.warn(
						"No task log found: " + tlf.getAbsolutePath());
				return false;
			}
			if (item != null)
				return true;
			// The reader was not opened, or is closed at the end of the file.
			if (in == null)
				return false;
			try {
				String read = in.readLine();
				// Reads until one item parses or the file ends; a block that fails to parse is
				// logged and skipped, and the scan goes on.
				while (read != null && item == null) {
					if (read.startsWith("<task-log-item>")) {
						String txml = read;
						read = in.readLine();
						// A file cut off inside an item ends with that item left out.
						while (read != null && !read.startsWith("</task-log-item>")) {
							txml += "\n" + read;
							read = in.readLine();
						}
						if (read == null)
							break;
						txml += read;
						try {
							item = (TaskLogItem) new ClassTransformer(
									TaskLogItem.class).from(txml);
						} catch (TransformerError e) {
							log.warn("Error creating task log item from: "
									+ txml, e);
						}
					}
					// After a parsed block the closing line is the last one read, so the next call
					// resumes just after it.
					if (item == null)
						read = in.readLine();
				}
				if (item == null) {
					in.close();
					in = null;
				}
			} catch (IOException e) {
				throw new RuntimeException(
						"IOException reading: " + tlf.getAbsolutePath(), e);
			}
			return item != null;
		}

		@Override
		public TaskLogItem next() {
			TaskLogItem next = item;
			item = null;
			return next;
		}

		@Override
		public void remove() {
			throw new NotSupportedError();
		}

	}

	/**
	 * Per instance, so each FileLogger prints the debug-off notice at most once.
	 */
	private transient boolean	debugOffMsgShown	= false;
	private final Logger	log;
	private final Task			task;
	/**
	 * Counts only error() calls; items given straight to log() with an ERROR level are not
	 * counted.
	 */
	private transient int		numErrors;
	private transient PrintWriter	taskOut;

	public FileLogger(Task task) {
		this.numErrors = 0;
		this.log = Logger.getLogger(task.getClass());
		this.task = task;
	}

	@Override
	public void close() {
		// A logger that has written nothing has no writer to close, and opens none.
		if (taskOut != null)
			taskOut.close();
	}

	@Override
	public void error(String msg) {
		numErrors++;
		log.error(msg);
		// The location string comes from StackUtil applied to an exception created here, and is
		// stored with the item.
		String where = StackUtil.getStackLine(new RuntimeException(), 1);
		log(new TaskLogItem(task, where, msg, TaskLogItem.Level.ERROR, null));
	}

	@Override
	public void error(String msg, Throwable t) {
		numErrors++;
		log.error(msg, t);
		String where = StackUtil.getStackLine(new RuntimeException(), 1);
		log(new TaskLogItem(task, where, msg, TaskLogItem.Level.ERROR, t));
	}

	@Override
	public List<TaskLogItem> getLog() {
		// Each call reads and parses the whole file again.
		List<TaskLogItem> items = new ArrayList<TaskLogItem>();
		Iterator<TaskLogItem> itemI = getLogIterator();
		while (itemI.hasNext())
			items.add(itemI.next());
		return items; 
	}

	@Override
	public SubList<TaskLogItem> getLog(int starting, int spanning,
			TaskLogItem.Level threshold) {
		ArraySubList<TaskLogItem> results = new ArraySubList<TaskLogItem>(starting, -1);
		// A null threshold becomes INFO, so the level filter below always applies.
		if (threshold == null) {
			threshold = TaskLogItem.Level.INFO;
		}
		boolean odd = false;
		File tlf = getTaskLogFile();
		if (tlf.exists()) {
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(tlf));
				String read = in.readLine();
				int curr = 0;
				while (read != null) {
					while (true) {
						// This prefix test lacks the closing bracket, so an opening tag with
						// attributes also starts a block here, unlike in ItemIterator.
						if (read.startsWith("<task-log-item")) {
							odd = !odd;
							String txml = read;
							read = in.readLine();
							while (read != null && !read.startsWith("</task-log-item>")) {
								txml += "\n" + read;
								read = in.readLine();
							}
							if (read == null)
								break;
							txml += read;
							log.info(
									"curr: " + curr + " spanning: " + spanning
											+ " starting: " + starting);
							// Items before starting or past the window are counted without
							// parsing; items inside are counted only if they parse and pass the
							// threshold, and spanning -1 leaves the window open. Example: starting
							// 2, spanning 3, seven items where only the third fails the threshold:
							// the first two take curr to 2, the third is dropped with curr still
							// 2, the next three are returned taking it to 5, and the last takes it
							// to 6, the superset size.
							if (curr < starting
									|| (curr >= starting + spanning && spanning != -1)) {
								curr++;
							} else {
								try {
									TaskLogItem tli = (TaskLogItem) new ClassTransformer(
											TaskLogItem.class).from(txml);
									// Levels compare by enum ordinal, so an item passes when its
									// level is declared no earlier than the threshold.
									if (threshold == null
											|| tli.getLevel().ordinal() >= threshold
											.ordinal()) {
										results.add(tli);
										curr++;
									}
								} catch (TransformerError e) {
									log.warn(
											"Error creating task log item from: "
													+ txml,
											e);
								}
							}
							// Leaving the inner loop after each item lets the outer loop record
							// the running count.
							read = in.readLine();
							break;
						} else {
							read = in.readLine();
						}
						if (read == null)
							break;
					}
					results.setSupersetSize(curr);
					if (read == null)
						break;
				}
			} catch (IOException e) {
				throw new RuntimeException(
						"IOException reading: " + tlf.getAbsolutePath(), e);
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
		return results;
	}

	@Override
	public List<TaskLogItem> getLog(TaskLogItem.Level level) {
		throw new NotImplementedException();
	}
	
	public Iterator<TaskLogItem> getLogIterator() {
		return new ItemIterator();
	}

	@Override
	public int getNumErrors() {
		return numErrors;
	}

	File getTaskLogFile() {
		// Example: a task of class a.B with key x/y logs to logs/tasks/a.B:x-y.log; replacing the
		// slash keeps the key from adding directory levels.
		String fname = task.getClass().getName() + ":" + task.getKey();
		fname = fname.replace("/", "-");
		File taskLogFile = new File(
				"logs/tasks/" + fname + ".log");
		// Readers call this too, so reading can also create logs/tasks.
		if (!taskLogFile.exists()) {
			taskLogFile.getParentFile().mkdirs();
		}
		return taskLogFile;
	}

	private PrintWriter getTaskOut() {
		if (taskOut == null) {
			File taskLogFile = getTaskLogFile();
			try {
				// FileWriter without append empties an existing file, so the first write of a new
				// FileLogger discards items left there for the same task.
				taskOut = new PrintWriter(
						new BufferedWriter(new FileWriter(taskLogFile)));
			} catch (IOException e) {
				log.warn("Error getting task log file: "
						+ taskLogFile.getAbsolutePath()
						+ ".  Logging to System.err.  *Log will not be saved*",
						e);
				// Items written after this fallback go to standard error, and the read methods
				// will not find them.
				taskOut = new PrintWriter(new OutputStreamWriter(System.err));
			}
		}
		return taskOut;
	}

	@Override
	public void info(String msg) {
		log.info(msg);
		String where = StackUtil.getStackLine(new RuntimeException(), 1);
		TaskLogItem e = new TaskLogItem(task, where, msg, TaskLogItem.Level.INFO, null);
		log(e);
	}

	@Override
	public void info(String msg, Throwable t) {
		log.info(msg, t);
		String where = StackUtil.getStackLine(new RuntimeException(), 1);
		TaskLogItem e = new TaskLogItem(task, where, msg, TaskLogItem.Level.INFO, t);
		log(e);
	}

	@Override
	public boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	@Override
	public void log(TaskLogItem e) {
		String xml;
		try {
			// A serialization failure is logged through log4j and the item is dropped.
			xml = new ClassTransformer(e).toString(true);
			getTaskOut().println(xml);
			getTaskOut().flush();
		} catch (TransformerError e1) {
			log.warn("Error saving task: " + e, e1);
		}
	}

	/**
	 * Unlike debug(), a call while debug is off prints a one-time notice saying how to enable it.
	 */
	public void logDebug(String msg) {
		if (log.isDebugEnabled()) {
			log.debug(msg);
			String where = StackUtil.getStackLine(new RuntimeException(), 1);
			TaskLogItem e = new TaskLogItem(task, where, msg, TaskLogItem.Level.DEBUG, null);
			log(e);
		} else {
			if (!debugOffMsgShown)
				logDebugOffMsg();
		}
	}

	public void logDebug(String msg, Throwable t) {
		if (log.isDebugEnabled()) {
			log.debug(msg, t);
			String where = StackUtil.getStackLine(new RuntimeException(), 1);
			TaskLogItem e = new TaskLogItem(task, where, msg, TaskLogItem.Level.DEBUG, t);
			log(e);
		} else {
			if (!debugOffMsgShown)
				logDebugOffMsg();
		}
	}

	private void logDebugOffMsg() {
		log.info("Debug logging is off.  Enable debug logging for: "
				+ Task.class.getPackage().getName() + " to log debug messages.");
		debugOffMsgShown = true;
	}

	@Override
	public void profile(String msg) {
		String where = StackUtil.getStackLine(new RuntimeException(), 1);
		TaskLogItem e = new TaskLogItem(task, where, msg, TaskLogItem.Level.PROFILE, null);
		// Profile items always reach the file; log4j sees them only at debug level.
		if (log.isDebugEnabled()) {
			log.debug("PROFILE: " + msg);
		}
		log(e);
	}

	@Override
	public void warn(String msg) {
		log.warn(msg);
		String where = StackUtil.getStackLine(new RuntimeException(), 1);
		TaskLogItem e = new TaskLogItem(task, where, msg, TaskLogItem.Level.WARN, null);
		log(e);
	}

	@Override
	public void warn(String msg, Throwable t) {
		log.warn(msg, t);
		String where = StackUtil.getStackLine(new RuntimeException(), 1);
		TaskLogItem e = new TaskLogItem(task, where, msg, TaskLogItem.Level.WARN, t);
		log(e);
	}

	@Override
	public void debug(String msg) {
		if(log.isDebugEnabled()) {
			log.debug(msg);
			String where = StackUtil.getStackLine(new RuntimeException(), 1);
			TaskLogItem e = new TaskLogItem(task, where, msg, TaskLogItem.Level.DEBUG, null);
			log(e);
		}
	}

	@Override
	public void debug(String msg, Throwable t) {
		if(log.isDebugEnabled()) {
			log.debug(msg,t);
			String where = StackUtil.getStackLine(new RuntimeException(), 1);
			TaskLogItem e = new TaskLogItem(task, where, msg, TaskLogItem.Level.DEBUG, t);
			log(e);
		}
	}	

}
