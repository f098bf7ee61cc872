/*
 * Tests scheduling against the machine's own crontab and at queue: cron specifications are parsed,
 * described and written back, and commands, tasks and job schedules are scheduled, listed and
 * unscheduled through SchedulerMaster. bin/run_job runs a stored job from lib jars. Because the
 * tests change the real crontab and the default locale, setup saves both and teardown restores
 * them.
 */
package ca.pelvirex.task.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.repository.Repo;
import ca.pelvirex.security.user.User;
import ca.pelvirex.task.ExecTask;
import ca.pelvirex.task.Task;
import ca.pelvirex.task.job.Job;
import ca.pelvirex.task.job.JobSchedule;
import ca.pelvirex.task.schedule.cron.CronManager;
import ca.pelvirex.util.PropertiesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScheduleTest {
	/**
	 * Null when crontab -l failed, for example with no crontab; teardown then removes the crontab
	 * with -r.
	 */
	private static String savedCrontab;
	private static Locale savedLocale = Locale.getDefault();

	/**
	 * The machine's crontab is put back as it was after these tests. They run in another language
	 * than atq's English.
	 */
	@BeforeClass
	public static void saveCrontab() throws Exception {
		Locale.setDefault(Locale.GERMANY);
		Process list = new ProcessBuilder("crontab", "-l").start();
		String text = new String(list.getInputStream().readAllBytes());
		savedCrontab = list.waitFor() == 0 ? text : null;
	}

	@AfterClass
	public static void restoreCrontab() throws Exception {
		Locale.setDefault(savedLocale);
		// With "-" crontab reads the saved text from standard input; closing the stream ends that
		// input.
		Process restore = new ProcessBuilder("crontab", savedCrontab == null ? "-r" : "-").start();
		if (savedCrontab != null) restore.getOutputStream().write(savedCrontab.getBytes());
		restore.getOutputStream().close();
		restore.waitFor();
	}

	/** A caller's job: touches job-ran in the working directory. */
	public static class TouchJob implements Job {
		/**
		 * The name doubles as the key.
		 */
		private String name = "touch";

		public boolean canBeRun() { return true; }
		public Task createTask() { return new ExecTask("touch job-ran"); }
		public Object getKey() { return name; }
		public boolean isTransient() { return false; }
		public void update() { }
		public String getDescription() { return "touches job-ran"; }
		public String getName() { return name; }
		public List<String> getWarnings() { return new ArrayList<String>(); }
		public void setDescription(String description) { }
		public void setName(String name) { this.name = name; }
	}

	@Test
	public void cronSpecsAreReadDescribedAndWrittenBack() throws Exception {
		// Fields are minute, hour, day of month, month and weekday: 03:00 on the first of June.
		OccurrenceSpecification june = new OccurrenceSpecification("0 3 1 6 *");
		assertTrue(june.getDescription(), june.getDescription().endsWith(" month: June"));
		// Written back tab-separated, with a trailing tab.
		assertEquals("0\t3\t1\t6\t*\t", june.toString());
		// Hour first, then minute: (3, 0) is 03:00, matching "0 3" in the text.
		OccurrenceSpecification set = new OccurrenceSpecification(3, 0);
		set.setDayOfMonth(1);
		set.setMonth(OccurrenceSpecification.Month.June);
		assertEquals(june, set);
		// Runs of spaces and tabs separate fields alike.
		assertEquals(june, new OccurrenceSpecification("0  3\t\t1 6 *"));

		OccurrenceSpecification months = new OccurrenceSpecification("0 3 * 1,12 *");
		assertEquals("0\t3\t*\t1,12\t*\t", months.toString());
		assertEquals(months, new OccurrenceSpecification(months.toString()));
		assertNotEquals(june, months);
		// A step in the month field, index 3, is written back as given.
		assertEquals("*/2", new OccurrenceSpecification("0 0 1 */2 *").toString().split("\t")[3]);

		Date date = new Date();
		// Two specs from the same instant are equal; one minute later they differ.
		assertEquals(new OccurrenceSpecification(date), new OccurrenceSpecification(new Date(date.getTime())));
		assertNotEquals(new OccurrenceSpecification(date), new OccurrenceSpecification(new Date(date.getTime() + 60000)));

		File file = new File("crontab-test");
		Files.writeString(file.toPath(), "# m h dom mon dow command\n0 3 1 6 *\techo june\n0 3 * * mon echo by name\n*/15 * * * * echo often\n");
		// A line this parser cannot read is dropped, the rest stay.
		assertTrue(CronManager.getCron(file).remove(new ScheduledCommand(set, "echo june")));
	}

	private static boolean listed(String cmd) {
		for (ScheduledCommand scheduled : SchedulerMaster.getInstance().getScheduledCommands()) {
			if (scheduled.getCommand().equals(cmd)) return true;
		}
		return false;
	}

	@Test
	public void commandsAreScheduledListedAndUnscheduled() throws Exception {
		Scheduler scheduler = SchedulerMaster.getInstance();
		// 04:17 on Sundays in June.
		OccurrenceSpecification spec = new OccurrenceSpecification("17 4 * 6 0");
		// A date with seconds: at keeps whole minutes.
		Date date = new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000 + 37000);
		// The spec goes to cron; the two dates go to at, in the same minute about 30 days ahead.
		scheduler.schedule(spec, "echo by spec");
		scheduler.schedule(date, "echo by date");
		scheduler.schedule(date, "echo same minute");
		assertTrue(scheduler.getScheduledCommands().contains(new ScheduledCommand(spec, "echo by spec")));
		List<String> atCommands = new ArrayList<String>();
		for (ScheduledCommand scheduled : scheduler.getScheduledCommands()) {
			atCommands.add(scheduled.getCommand());
		}
		// Keeps the two at commands in the order the scheduler lists them.
		atCommands.retainAll(List.of("echo by date", "echo same minute"));
		assertEquals(2, atCommands.size());

		assertTrue(scheduler.unschedule(spec, "echo by spec"));
		// Of two commands at the same minute, the one named goes, though at lists it first.
		assertTrue(scheduler.unschedule(date, atCommands.get(0)));
		assertTrue(listed(atCommands.get(1)));
		assertTrue(scheduler.unschedule(date, atCommands.get(1)));
		assertFalse(listed("echo by spec"));
		assertFalse(listed("echo by date"));
		assertFalse(listed("echo same minute"));
	}

	@Test
	public void taskScheduledByDateComesBack() {
		String classPath = PropertiesUtil.CLASS_PATH;
		// The bare jar name is in force only inside this try.
		PropertiesUtil.CLASS_PATH = "pelvirex-task.jar";
		try {
			Scheduler scheduler = SchedulerMaster.getInstance();
			ExecTask task = new ExecTask(new String[] { "echo", "scheduled" }, "scheduled", "runs at a date");
			Date date = new Date(System.currentTimeMillis() + 31L * 24 * 3600 * 1000);
			scheduler.schedule(date, task);
			ScheduledTask found = null;
			for (ScheduledTask scheduled : scheduler.getScheduledTasks()) {
				if (scheduled.getTask().getKey().equals(task.getKey())) found = scheduled;
			}
			assertEquals("scheduled", found.getTask().getName());
			// Compared in whole minutes, since at drops seconds.
			assertEquals(date.getTime() / 60000, found.getWhen().getDate().getTime() / 60000);
			assertTrue(scheduler.unschedule(date, task));
		} finally {
			PropertiesUtil.CLASS_PATH = classPath;
		}
	}

	@Test
	public void jobSchedulesAreScheduledAndRun() throws Exception {
		// 01:05 every day, owned by alice.
		JobSchedule schedule = new JobSchedule(new TouchJob(), new OccurrenceSpecification("5 1 * * *"), new User("alice", "alice@localhost"));
		Object key = Repo.add(schedule).getKey();
		// The crontab line changes into the working directory, then runs bin/run_job with the
		// stored key.
		String cmd = "cd \"" + new File(".").getCanonicalPath() + "\"; bin/run_job " + key;
		schedule.schedule();
		assertTrue(listed(cmd));
		assertTrue(schedule.unschedule());
		assertFalse(listed(cmd));

		// The caller's job classes come from lib/*.jar.
		new File("lib").mkdirs();
		// Packs the test classes into lib/tests.jar so run_job can load TouchJob.
		Path classes = new File("../test-classes").toPath();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File("lib", "tests.jar")));
				Stream<Path> files = Files.walk(classes)) {
			// The cast lets for-each walk the stream; entry names are paths relative to the
			// classes directory.
			for (Path path : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				jar.putNextEntry(new JarEntry(classes.relativize(path).toString()));
				jar.write(Files.readAllBytes(path));
			}
		}
		File ran = new File("job-ran");
		// Deleted first, so an existing file afterwards proves this run touched it.
		ran.delete();
		// Runs the script with the key, output shown on the console; it must exit 0.
		Process run = new ProcessBuilder(new File("../../bin/run_job").getCanonicalPath(), "" + key).inheritIO().start();
		assertEquals(0, run.waitFor());
		assertTrue(ran.exists());
	}
}
