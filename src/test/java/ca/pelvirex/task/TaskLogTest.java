/*
 * Exercises the task log end to end: items written through a TaskLogger come back from getLog in
 * order, and getLog(start, count, level) narrows them by position and level. Further tests persist
 * a task with update, read it back through JSQLQuery, and check that its stored log survives a
 * close, repeated reads and a half-written item. The last two tests render a task as HTML and ask
 * TaskMaster for stored failed tasks.
 */
package ca.pelvirex.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.task.log.TaskLogger;
import ca.pelvirex.task.log.TaskLoggerWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class TaskLogTest {

	/** A caller's persistent task: TaskMaster stores it when it finishes. */
	public static class StoredExecTask extends ExecTask implements PersistentObject {
		StoredExecTask() {
		}

		StoredExecTask(String cmd) {
			super(cmd);
		}

		public boolean isTransient() {
			return true;
		}
	}

	/**
	 * Flattens items into alternating level and message entries, so one assertEquals against a
	 * List.of checks the whole log at once, e.g. [INFO, "started", WARN, "copy: slow <disk>",
	 * ...].
	 */
	private static List<Object> levelsAndMessages(List<TaskLogItem> items) {
		List<Object> result = new ArrayList<Object>();
		for (TaskLogItem item : items) {
			result.add(item.getLevel());
			result.add(item.getMessage());
		}
		return result;
	}

	@Test
	public void itemsAreWrittenAndReadBack() {
		// The ExecTask only supplies a fresh logger; its command is never run in this test.
		TaskLogger log = new ExecTask("true").getLogger();
		log.info("started");
		// The wrapper puts its name and ": " before each message, giving "copy: slow <disk>"; the
		// angle brackets must read back unchanged.
		new TaskLoggerWrapper("copy", log).warn("slow <disk>");
		log.error("failed", new IllegalStateException("broken\nstate"));
		log.profile("took 3s");
		log.debug("not kept: debug is off");

		List<TaskLogItem> items = log.getLog();
		// Four items are expected from five calls, because the debug message is not kept.
		assertEquals(List.of(TaskLogItem.Level.INFO, "started", TaskLogItem.Level.WARN, "copy: slow <disk>",
				TaskLogItem.Level.ERROR, "failed", TaskLogItem.Level.PROFILE, "took 3s"), levelsAndMessages(items));
		assertNull(items.get(0).getStack());
		// The stack text starts with the exception's own text, embedded newline included.
		assertTrue(items.get(2).getStack().startsWith("java.lang.IllegalStateException: broken\nstate"));
		assertTrue(items.get(2).getWhere().contains("TaskLogTest"));

		// From the second item on, warnings and worse, two of them.
		assertEquals(List.of(TaskLogItem.Level.WARN, "copy: slow <disk>", TaskLogItem.Level.ERROR, "failed"),
				levelsAndMessages(log.getLog(1, 2, TaskLogItem.Level.WARN)));
		// Count -1 with a null level still yields only the WARN and ERROR items from index 1, so
		// the PROFILE item at index 3 is not admitted here.
		assertEquals(List.of(TaskLogItem.Level.WARN, "copy: slow <disk>", TaskLogItem.Level.ERROR, "failed"),
				levelsAndMessages(log.getLog(1, -1, null)));

		// A control character, which XML cannot hold, is replaced and the item still reads back.
		TaskLogger colours = new ExecTask("true").getLogger();
		colours.info("\u001b[31mred\u001b[0m");
		// Each ESC character is replaced by exactly one other character, which the "." in the
		// pattern accepts.
		assertTrue(colours.getLog().get(0).getMessage().matches(".\\[31mred.\\[0m"));
	}

	@Test
	public void storedLogOutlivesACloseReadsAndACutOffItem() throws Exception {
		ExecTask task = new ExecTask("true");
		task.getLogger().info("kept");
		// update stores the task, so it can be read back by key on the next line.
		task.update();
		// The task read back has a new logger, which has written nothing when it is closed.
		((Task) JSQLQuery.getByKeyQuery(ExecTask.class, task.getKey()).getObject()).getLogger().close();
		List<Object> kept = List.of(TaskLogItem.Level.INFO, "kept");
		assertEquals(kept, levelsAndMessages(task.getLogger().getLog()));

		// Counts this process's open file descriptors on Linux; 50 reads must not each leave a
		// file open.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++) {
			task.getLogger().getLog();
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 50);

		// An item cut off at the end of the file is left out.
		File file = new File("logs/tasks/" + ExecTask.class.getName() + ":" + task.getKey() + ".log");
		// Appends an unfinished item with no closing tags to the stored log file.
		Files.write(file.toPath(), "<task-log-item>\n  <message>half".getBytes(), StandardOpenOption.APPEND);
		assertEquals(kept, levelsAndMessages(task.getLogger().getLog()));
		assertEquals(kept, levelsAndMessages(task.getLogger().getLog(0, -1, null)));
	}

	/**
	 * Joins the page's lines with "\n" so a test can search the whole page as one string.
	 */
	private static String page(Task task) throws Exception {
		BufferedReader in = new BufferedReader(new TaskHTMLCreator(task).getHTMLStream());
		return in.lines().collect(Collectors.joining("\n"));
	}

	@Test
	public void pageShowsTheTaskAndItsEscapedLog() throws Exception {
		// Name, description and command output all hold markup; the page must show each one
		// escaped.
		ExecTask task = new ExecTask(new String[] { "echo", "<b>bold</b>" }, "Bold <task>", "prints markup");
		task.processAndWait();
		String html = page(task);
		assertTrue(html, html.contains("Bold &lt;task&gt;"));
		assertTrue(html, html.contains("prints markup"));
		assertTrue(html, html.contains("&lt;b&gt;bold&lt;/b&gt;"));
		assertFalse(html, html.contains("No log items"));

		// A task that never ran has no log items, so its page says so.
		assertTrue(page(new ExecTask("true")).contains("No log items"));
	}

	@Test
	public void recentErrorTasksAreTheStoredFailedOnes() throws Exception {
		// "false" exits non-zero, so only this task should appear among the recent error tasks.
		StoredExecTask failed = new StoredExecTask("false");
		StoredExecTask fine = new StoredExecTask("true");
		TaskMaster.encue(failed);
		TaskMaster.encue(fine);
		failed.waitFor(10000);
		fine.waitFor(10000);

		List<Object> keys = new ArrayList<Object>();
		for (Task task : TaskMaster.getRecentErrorTasks(-1)) {
			keys.add(task.getKey());
		}
		assertTrue(keys.contains(failed.getKey()));
		assertFalse(keys.contains(fine.getKey()));
	}
}
