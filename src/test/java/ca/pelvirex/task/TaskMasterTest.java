/*
 * Drives TaskMaster and the task lifecycle: encuing and per-user visibility, waiting, cancelling
 * and stopping, validation, start-event vetoes, retries ending in a critical failure, pausing a
 * chunked task and cleanup of stored tasks left running. Ownership and permission checks depend on
 * the calling thread's user, so most calls go through as, which runs them on a SecureThread for
 * the given user. waitUntil polls a condition because tasks run on their own threads.
 */
package ca.pelvirex.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.security.user.SecureThread;
import ca.pelvirex.security.user.User;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class TaskMasterTest {
	static final User alice = new User("alice", "alice@localhost");
	static final User bob = new User("bob", "bob@localhost");
	/**
	 * The third argument is a role; with "taskAdmin" this user sees tasks owned by others.
	 */
	static final User admin = new User("root", "root@localhost", "taskAdmin");

	/** Runs the call as the user and gives its result. */
	static <T> T as(User user, Callable<T> call) throws Exception {
		// The call runs on another thread; its result or throwable is parked here, and the join
		// below makes it visible before it is read.
		AtomicReference<Object> result = new AtomicReference<Object>();
		Thread thread = new SecureThread(user, () -> {
			try {
				result.set(call.call());
			} catch (Throwable e) {
				result.set(e);
			}
		});
		thread.start();
		thread.join();
		// An exception thrown inside the call, such as the SecurityException expected when bob
		// cancels, is rethrown on the caller's thread.
		if (result.get() instanceof Exception) throw (Exception) result.get();
		@SuppressWarnings("unchecked") T t = (T) result.get();
		return t;
	}

	static void waitUntil(Callable<Boolean> done) throws Exception {
		// Polls up to 200 times at 50 ms, about 10 seconds, then asserts the condition once more.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue("in time", done.call());
	}

	@Test
	public void encuedTasksRunAndAreTracked() throws Exception {
		ExecTask one = as(alice, () -> new ExecTask("echo one"));
		ExecTask fails = as(alice, () -> new ExecTask("false"));
		ExecTask sleeps = as(alice, () -> new ExecTask("sleep 2"));
		for (Task task : new Task[] { one, fails, sleeps }) {
			// encue returns the key of the task it accepted.
			Object key = as(alice, () -> TaskMaster.encue(task));
			assertEquals(task.getKey(), key);
		}
		assertSame(sleeps, as(alice, () -> TaskMaster.getTask(ExecTask.class, sleeps.getKey())));
		assertTrue(as(admin, () -> TaskMaster.getTasks()).contains(sleeps));
		assertTrue(as(alice, () -> TaskMaster.getTasks()).contains(sleeps));
		// bob is neither owner nor admin, so alice's task is hidden from him.
		assertFalse(as(bob, () -> TaskMaster.getTasks()).contains(sleeps));

		one.waitFor(10000);
		fails.waitFor(10000);
		assertEquals(Task.STATE_FINISHED, one.getState());
		// Item 0 is the "executing: ..." line, so item 1 is the command's first output line.
		assertEquals("one", one.getLogger().getLog().get(1).getMessage());
		assertEquals(Task.STATE_FINISHED_ERROR, fails.getState());
		// "false" exits with status 1, which is logged as the task's error.
		assertEquals("Exited with non-zero: 1", fails.getLogger().getLog().get(1).getMessage());
	}

	/** Waits until the task's command has been started. */
	static void started(ExecTask task) throws Exception {
		// The first log item appears as the command starts; the extra 300 ms lets the process get
		// under way.
		waitUntil(() -> !task.getLogger().getLog().isEmpty());
		Thread.sleep(300);
	}

	@Test
	public void waitForWaitsForItsOwnTask() throws Exception {
		ExecTask longer = new ExecTask("sleep 1.5");
		longer.process();
		// A shorter task finishing on its own thread must not wake waitFor on the longer one, so
		// waitFor(800) takes at least 800 ms.
		new ExecTask("sleep 0.1").process();
		long start = System.currentTimeMillis();
		longer.waitFor(800);
		assertTrue(System.currentTimeMillis() - start >= 800);
		assertTrue(longer.isRunning());

		new ExecTask("sleep 0.1").process();
		longer.waitFor();
		assertEquals(Task.STATE_FINISHED, longer.getState());
	}

	@Test
	public void cancelledOrStoppedCommandKeepsItsStateAndARefusedCancelLeavesItRunning() throws Exception {
		ExecTask cancelled = as(alice, () -> new ExecTask("sleep 30"));
		as(alice, () -> cancelled.process());
		started(cancelled);
		try {
			// bob does not own the task, so cancel must throw; the task must still be running 500
			// ms later.
			as(bob, () -> { cancelled.cancel("by bob"); return null; });
			fail("bob cancelled alice's task");
		} catch (SecurityException expected) {
		}
		cancelled.waitFor(500);
		assertTrue(cancelled.isRunning());
		as(alice, () -> { cancelled.cancel("by alice"); return null; });
		cancelled.waitFor(10000);
		assertEquals(Task.STATE_CANCELLED, cancelled.getState());

		ExecTask stopped = new ExecTask("sleep 30");
		stopped.process();
		started(stopped);
		// stop, unlike cancel, leaves the task in its stopped state.
		stopped.stop();
		stopped.waitFor(10000);
		assertTrue(stopped.isStopped());
	}

	@Test
	public void endedTaskLeavesItsOwnersList() throws Exception {
		ExecTask task = as(bob, () -> new ExecTask("sleep 30"));
		as(bob, () -> TaskMaster.encue(task));
		started(task);
		// A user with the "admin" role may cancel bob's task, and the ended task must then leave
		// bob's list.
		as(new User("root", "root@localhost", "admin"), () -> { task.cancel("by root"); return null; });
		assertTrue(task.isCancelled());
		assertFalse(as(bob, () -> TaskMaster.getTasks()).contains(task));
	}

	@Test
	public void invalidTaskIsNotRun() throws Exception {
		ExecTask task = new ExecTask("echo invalid") {
			public void validate() throws InvalidTaskException {
				throw new InvalidTaskException("not valid");
			}
		};
		// A validate that throws makes encue return null and the task is never started.
		assertNull(TaskMaster.encue(task));
		assertTrue(task.isUnstarted());
	}

	@Test
	public void onlyTheInstigatorsVetoCounts() throws Exception {
		Map<Task, User> vetoes = new ConcurrentHashMap<Task, User>();
		// For each TaskStartEvent of a task in vetoes, calls dontRun as the mapped user; returning
		// true lets other listeners see the event too.
		MessageBus.addListener((notifier, event) -> {
			TaskStartEvent start = event instanceof TaskStartEvent ? (TaskStartEvent) event : null;
			if (start != null && vetoes.containsKey(start.task)) {
				try {
					as(vetoes.get(start.task), () -> { start.dontRun("vetoed"); return null; });
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			return true;
		});
		ExecTask byAlice = as(alice, () -> new ExecTask("echo vetoed"));
		vetoes.put(byAlice, alice);
		// alice both instigated and vetoed, so encue returns null and the task ends cancelled.
		assertNull(as(alice, () -> TaskMaster.encue(byAlice)));
		assertTrue(byAlice.isCancelled());

		ExecTask byBob = as(alice, () -> new ExecTask("echo not vetoed"));
		// bob vetoes a task alice instigated; the veto is ignored and the task runs to the end.
		vetoes.put(byBob, bob);
		assertEquals(byBob.getKey(), as(alice, () -> TaskMaster.encue(byBob)));
		byBob.waitFor(10000);
		assertEquals(Task.STATE_FINISHED, byBob.getState());
	}

	static class FailingTask extends ReprocessableTaskImpl {
		/**
		 * Vector, as run times are added on the task thread and read on the test thread.
		 */
		transient List<Long> runs = new Vector<Long>();

		protected void doProcess() throws Throwable {
			runs.add(System.currentTimeMillis());
			throw new IllegalStateException("fails");
		}
	}

	@Test
	public void failingTaskIsRetriedThenFails() throws Exception {
		List<Task> critical = new Vector<Task>();
		// Replaces the shared instance so a critical failure is recorded instead of handled.
		TaskMaster.instance = new TaskMaster() {
			protected void onCriticalFailure(Task task, Throwable e) {
				critical.add(task);
			}
		};
		FailingTask task = new FailingTask();
		task.setRetryInterval(400);
		TaskMaster.encue(task);
		waitUntil(() -> !critical.isEmpty());
		// Every allowed try runs, and consecutive tries are at least the 400 ms retry interval
		// apart.
		assertEquals(task.getMaxTries(), task.runs.size());
		for (int i = 1; i < task.runs.size(); i++) {
			assertTrue(task.runs.get(i) - task.runs.get(i - 1) >= 400);
		}
		assertSame(task, critical.get(0));
	}

	static class CountingTask extends MonitorableTaskImpl {
		CountingTask() {
			super(true, true);
		}

		protected int doAChunkOfProcessingWithProgress() throws Exception {
			Thread.sleep(20);
			// Adds one per 20 ms chunk, so a full 100 would take about 2 s; the stop below must
			// come before that.
			return progress + 1;
		}

		protected void doResume() {
		}
	}

	@Test
	public void stopPauseAndResumeHoldTheChunkLoop() throws Exception {
		CountingTask task = new CountingTask();
		Thread thread = task.process();
		waitUntil(() -> task.getProgress() >= 5);
		// While chunks advance, the ETA is positive; while paused it must be ETA_NEVER.
		assertTrue(task.getETA() > 0);

		task.pause();
		// Two samples 600 ms apart must match, showing no chunk runs while paused.
		Thread.sleep(600);
		double held = task.getProgress();
		Thread.sleep(600);
		assertEquals(held, task.getProgress(), 0);
		assertEquals(MonitorableTask.ETA_NEVER, task.getETA());

		task.resume();
		waitUntil(() -> task.getProgress() > held);
		task.stop();
		thread.join(2000);
		assertFalse(thread.isAlive());
		assertTrue(task.isStopped());
		assertTrue(task.getProgress() < 100);
	}

	@Test
	public void startCancelsStoredTasksLeftRunning() throws Exception {
		ExecTask task = new ExecTask("echo left running");
		// Stores the task as if it had been left running, then a new TaskMaster must mark the
		// stored copy cancelled.
		task.setState(Task.STATE_RUNNING);
		task.update();
		new TaskMaster();
		waitUntil(() -> ((Task) JSQLQuery.getByKeyQuery(ExecTask.class, task.getKey()).getObject()).isCancelled());
	}
}
