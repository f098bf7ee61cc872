package ca.pelvirex.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskRunnerTest {

	/** Given with --listener-class: hands on each task that finishes. */
	public static class FinishedTasks implements Listener {
		static final BlockingQueue<Task> finished = new LinkedBlockingQueue<Task>();

		public boolean onEvent(Object notifier, Event event) {
			if (event instanceof TaskFinishEvent) {
				finished.add(((TaskFinishEvent) event).task);
			}
			return true;
		}
	}

	private static Task run(String... args) throws InterruptedException {
		List<String> all = new ArrayList<String>(Arrays.asList("--class", ExecTask.class.getName(), "--listener-class", FinishedTasks.class.getName()));
		all.addAll(Arrays.asList(args));
		new TaskRunner().start(all.toArray(new String[0]));
		Task task = FinishedTasks.finished.poll(20, TimeUnit.SECONDS);
		assertTrue("the task finished", task != null);
		return task;
	}

	private static List<String> messages(Task task) {
		List<String> msgs = new ArrayList<String>();
		for (TaskLogItem item : task.getLogger().getLog()) {
			msgs.add(item.getMessage());
		}
		return msgs;
	}

	@Test
	public void runsAnExecTaskGivenByParams() throws Exception {
		Task task = run("--params", "cmd=echo hello world");
		assertEquals(Task.STATE_FINISHED, task.getState());
		assertEquals(Arrays.asList("executing: echo hello world", "hello world"), messages(task));
	}

	@Test
	public void runsATaskGivenByXmlOrByKey() throws Exception {
		ExecTask byXml = new ExecTask(new String[] { "echo", "from xml" }, "xml", "given by file");
		// A name that does not exist here is looked for under tasks/torun.
		String file = TaskRunner.getTaskFileName(byXml).substring(TaskRunner.TASKS_DIR.length() + 1);
		Task task = run("--xml", file);
		assertEquals(byXml.getKey(), task.getKey());
		assertTrue(messages(task).contains("from xml"));

		ExecTask byKey = new ExecTask(new String[] { "echo", "from key" }, "key", "given by key");
		byKey.update();
		task = run("--key", "" + byKey.getKey());
		assertEquals("key", task.getName());
		assertTrue(messages(task).contains("from key"));
	}

	@Test
	public void taskCommandReadsBack() {
		String classPath = PropertiesUtil.CLASS_PATH;
		// Under java -jar pelvirex-task.jar the jar is the first classpath entry.
		PropertiesUtil.CLASS_PATH = "pelvirex-task.jar" + PropertiesUtil.PATH_SEPARATOR + "other.jar";
		try {
			ExecTask task = new ExecTask(new String[] { "echo", "later" }, "later", "runs later");
			String cmd = TaskRunner.getTaskCommand(task);
			assertTrue(cmd, cmd.contains(" -jar pelvirex-task.jar --class ca.pelvirex.task.ExecTask --xml "));

			ExecTask read = (ExecTask) TaskRunner.getTaskForCommand(cmd);
			assertEquals("later", read.getName());
			assertEquals(Arrays.asList(task.cmd), Arrays.asList(read.cmd));
			assertTrue(TaskRunner.isCommandForTask(cmd, task));
			assertFalse(TaskRunner.isCommandForTask(cmd, new ExecTask("echo other")));
		} finally {
			PropertiesUtil.CLASS_PATH = classPath;
		}
	}
}
