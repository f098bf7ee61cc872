/*
 * Tests TaskRunner from the command line: it runs an ExecTask given by --params, by an --xml file
 * or by --key of a stored task, and it builds a shell command for a task that can be read back
 * into that task and run. run always adds --class ExecTask and --listener-class FinishedTasks, and
 * learns of the end through the listener's queue.
 */
package ca.pelvirex.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.util.PropertiesUtil;

import java.io.File;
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
		/**
		 * Static, because TaskRunner is given only the class name and the test never holds the
		 * listener it uses.
		 */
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
		// Waits up to 20 seconds for a finish event; null means none came.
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
		// The text after "cmd=" is the command; the log holds "executing: echo hello world" and
		// then the output.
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
		// update stores the task so --key can find it; the key is passed as its string form.
		byKey.update();
		task = run("--key", "" + byKey.getKey());
		assertEquals("key", task.getName());
		assertTrue(messages(task).contains("from key"));
	}

	@Test
	public void taskCommandOfACallersClassReadsBackAndRuns() throws Exception {
		// Saved here and restored in finally, as later tests read the same shared value.
		String classPath = PropertiesUtil.CLASS_PATH;
		// The jar by its path, then the caller's classes.
		PropertiesUtil.CLASS_PATH = new File("../../pelvirex-task.jar").getCanonicalPath() + File.pathSeparator
				+ new File(OwnTask.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		try {
			OwnTask task = new OwnTask();
			// The command must start TaskRunner with the task's own class and an --xml file.
			String cmd = TaskRunner.getTaskCommand(task);
			assertTrue(cmd, cmd.contains(" ca.pelvirex.task.TaskRunner --class " + OwnTask.class.getName() + " --xml "));

			OwnTask read = (OwnTask) TaskRunner.getTaskForCommand(cmd);
			assertEquals("own", read.getName());
			assertTrue(TaskRunner.isCommandForTask(cmd, task));
			// The same command does not belong to a different task.
			assertFalse(TaskRunner.isCommandForTask(cmd, new ExecTask("echo other")));
			// A parameter without "=" gives no task.
			assertNull(TaskRunner.getTaskForCommand(cmd.replaceAll(" --xml .*", " --params cmd")));

			// Runs the command through sh with stderr merged; exit 0 and the echoed text show it
			// ran outside the test.
			Process run = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
			String out = new String(run.getInputStream().readAllBytes());
			assertEquals(out, 0, run.waitFor());
			assertTrue(out, out.contains("own class"));
		} finally {
			PropertiesUtil.CLASS_PATH = classPath;
		}
	}
}

/** A caller's own task class, outside pelvirex-task.jar; a top-level name stays whole in the shell. */
class OwnTask extends ExecTask {
	public OwnTask() {
		super(new String[] { "echo", "own class" }, "own", "runs later");
	}
}
