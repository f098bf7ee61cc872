/*
 * Drives the Unix at tools as external processes to schedule, list and remove one-off commands.
 * getAtq runs atq and parses each line into a job id and a run time, and parseCommand runs at -c
 * for one id to recover its command text. getTasks and remove build on both; schedule pipes the
 * command into at, and remove hands the chosen id to atrm. Every public method first resolves the
 * three program paths through validate, which caches them in fields.
 */
package ca.pelvirex.task.schedule.at;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.run.SimpleRunner;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.task.schedule.OccurrenceSpecification;
import ca.pelvirex.task.schedule.ScheduledCommand;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class UnixAt implements At {
	/**
	 * Candidate locations for each tool, searched in order by validate; the first one that exists
	 * on disk is used.
	 */
	private static final String[] ATQ_LOCS = {//
	"/bin/atq", "/usr/bin/atq", "/usr/local/bin/atq" //
	};
	private static final String[] AT_LOCS = {//
	"/bin/at", "/usr/bin/at", "/usr/local/bin/at" //
	};
	private static final String[] ATRM_LOCS = {//
	"/bin/atrm", "/usr/bin/atrm", "/usr/local/bin/atrm" //
	};
	private static final Logger log = LogManager.declareLogger();
	/**
	 * Matches the date part of an atq line: day name, month name, day, time, and four-digit year,
	 * with the English names that atq writes.
	 */
	private static final SimpleDateFormat SDF_SCHED = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);

	/**
	 * Resolved tool paths, null until validate finds them; once all three are set, validate does
	 * no further lookups.
	 */
	private File atqLoc;
	private File atrmLoc;
	private File atLoc;

	public UnixAt() {

	}

	/**
	 * Result of one atq run as two parallel lists: ids.get(i) is the job whose run time is
	 * dates.get(i). Both grow together, and only for lines whose date parsed.
	 */
	public class Atq {
		public List<Integer> ids = new ArrayList<Integer>();
		public List<Date> dates = new ArrayList<Date>();
	}

	private Atq getAtq() {
		validate();
		Atq atq = new Atq();

		SimpleRunner cmdRunner = new SimpleRunner(new String[] { atqLoc.getAbsolutePath() });
		try {
			cmdRunner.captureOutput();
			cmdRunner.setVerbose();
			cmdRunner.execAssert();
		} catch (IOException e) {
			throw new RuntimeException("Error running cmd", e);
		} catch (InterruptedException e) {
			throw new RuntimeException("Error running cmd", e);
		}
		String result = cmdRunner.getCapturedOutput();

		log.info("Read atq: " + result);
		// Empty output splits into a single empty line, which has no tab and is only logged as
		// unparsable.
		String[] lines = result.split("\n");
		for (String line : lines) {
			String curr = line;
			int pos = curr.indexOf("\t");
			if (pos == -1) {
				log.warn("Unparsable atq line: " + line);
			} else {
				// The job id is the text before the first tab. After it, the last two
				// space-separated words (the queue and the user in atq output) are stripped below,
				// and the rest goes to SDF_SCHED.
				Integer id = Integer.parseInt(curr.substring(0, pos));
				curr = curr.substring(pos).trim();
				pos = curr.lastIndexOf(" ");
				if (pos == -1) {
					log.warn("Unparsable atq line: " + line);
				} else {
					curr = curr.substring(0, pos).trim();
					pos = curr.lastIndexOf(" ");
					if (pos == -1) {
						log.warn("Unparsable atq line: " + line);
					} else {
						// Rest is the date
						curr = curr.substring(0, pos).trim();
						try {
							// A date that fails to parse drops the whole line, id included, so the
							// two lists stay paired.
							Date date = SDF_SCHED.parse(curr);
							atq.ids.add(id);
							atq.dates.add(date);
						} catch (ParseException e) {
							log.warn("Unparsable date: " + curr + " in atq line: " + line);
						}
					}
				}
			}
		}

		return atq;
	}

	@Override
	public List<ScheduledCommand> getTasks() {
		Atq atq = getAtq();
		// commands gets exactly one entry per id, either the parsed text or "-error-", so index i
		// still lines up with atq.dates in the loop below.
		List<String> commands = new ArrayList<String>();
		for (Integer id : atq.ids) {
			try {
				commands.add(parseCommand(id));
			} catch (Exception e) {
				log.warn("Error parsing command for atq -c " + id);
				commands.add("-error-");
			}
		}

		List<ScheduledCommand> tasks = new ArrayList<ScheduledCommand>();
		for (int i = 0; i < commands.size(); i++) {
			tasks.add(new ScheduledCommand(new OccurrenceSpecification(atq.dates.get(i)), commands.get(i)));
		}
		return tasks;
	}

	/**
	 * Runs at -c for one job and returns the command part of its script, trimmed; remove compares
	 * this against the trimmed cmd.
	 */
	private String parseCommand(Integer id) throws IOException, InterruptedException {
		// at -c _COMMAND NUM_
		String[] cmd = { atLoc.getAbsolutePath(), "-c", id + "" };
		SimpleRunner cmdRunner = new SimpleRunner(cmd);
		cmdRunner.captureOutput();
		cmdRunner.setVerbose();
		cmdRunner.execAssert();
		String result = cmdRunner.getCapturedOutput();

		// Remove the job environment setup that precedes the command

		int pos = result.indexOf("exit 1");
		// at -c prints the job's environment setup, ending in a block that holds exit 1 and closes
		// with a brace; the text after that first closing brace is the command. Without "exit 1",
		// the whole output is returned trimmed.
		if (pos > -1) {
			result = result.substring(pos);
			pos = result.indexOf("}");
			if (pos > -1) {
				result = result.substring(pos + 1);
			}
		}
		result = result.trim();
		if (log.isDebugEnabled()) {
			log.debug("id: " + id + " command: " + result);
		}
		return result;
	}

	@Override
	public boolean remove(Date when, String cmd) {
		Atq atq = getAtq();
		Integer id = null;
		// The time is matched to the whole minute, as schedule keeps it, and cmd to the command that
		// at -c prints. If several such jobs are listed, the last one is removed.
		for (int i = 0; i < atq.ids.size(); i++) {
			Date date = atq.dates.get(i);
			try {
				// Dividing epoch milliseconds by 60000 compares whole minutes, so times 30 s and
				// 59 s past the same minute both match. The && short-circuits, so at -c runs only
				// for jobs whose minute matches.
				if (when.getTime() / 60000 == date.getTime() / 60000 && cmd.trim().equals(parseCommand(atq.ids.get(i)))) {
					id = atq.ids.get(i);
				}
			} catch (IOException e) {
				throw new RuntimeException("Error performing", e);
			} catch (InterruptedException e) {
				throw new RuntimeException("Error performing", e);
			}
		}
		if (id == null) {
			log.warn("No at line found with date: " + SDF_SCHED.format(when));
			return false;
		}

		// atrm takes the job id. Its IO and interrupt errors become RuntimeExceptions, so true is
		// returned only after atrm completes without a thrown exception.
		SimpleRunner cmdRunner = new SimpleRunner(new String[] { atrmLoc.getAbsolutePath(), id + "" });
		try {
			cmdRunner.setVerbose();
			cmdRunner.execAssert();
		} catch (IOException e) {
			throw new RuntimeException("Error performing", e);
		} catch (InterruptedException e) {
			throw new RuntimeException("Error performing", e);
		}
		return true;
	}

	@Override
	public ScheduledCommand schedule(Date when, String cmd) {
		validate();

		// Minute resolution in the default time zone. Seconds are dropped; remove matches whole
		// minutes.
		String whenStr = new SimpleDateFormat("HH:mm MM/dd/yy").format(when);
		// at receives the time as one argument and reads the job text from stdin.
		SimpleRunner cmdRunner = new SimpleRunner(new String[] { atLoc.getAbsolutePath(), whenStr });
		try {
			cmdRunner.setVerbose();
			Process p = cmdRunner.start();
			// Closing stdin ends the job text, and at reads its commands up to that end, so
			// waitForAssert comes after close.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(p.getOutputStream()));
			out.println(cmd);
			out.flush();
			out.close();

			cmdRunner.waitForAssert();
			log.info("Scheduled cmd: " + cmd + " to run at: " + when + " via at");
		} catch (InterruptedException e) {
			throw new RuntimeException("Error performing", e);
		} catch (IOException e) {
			throw new RuntimeException("Error performing", e);
		}

		// The returned task holds the requested time with its seconds, not the minute that at was
		// given.
		return new ScheduledCommand(new OccurrenceSpecification(when), cmd);
	}

	/**
	 * Runs the lookup while any of atq, at and atrm is not found. In each list, the first existing
	 * path wins.
	 */
	private void validate() {
		if (atqLoc == null || atLoc == null || atrmLoc == null) {
			for (int i = 0; i < ATQ_LOCS.length; i++) {
				String loc = ATQ_LOCS[i];
				if (new File(loc).exists()) {
					atqLoc = new File(loc);
					break;
				}
			}
			// The first missing tool aborts the lookup; tools already found stay in their fields.
			if (atqLoc == null) {
				throw new RuntimeException("Could not find atq as any of: " + TextUtil.arrayToCSV(ATQ_LOCS));
			}

			for (int i = 0; i < AT_LOCS.length; i++) {
				String loc = AT_LOCS[i];
				if (new File(loc).exists()) {
					atLoc = new File(loc);
					break;
				}
			}
			if (atLoc == null) {
				throw new RuntimeException("Could not find at as any of: " + TextUtil.arrayToCSV(AT_LOCS));
			}

			for (int i = 0; i < ATRM_LOCS.length; i++) {
				String loc = ATRM_LOCS[i];
				if (new File(loc).exists()) {
					atrmLoc = new File(loc);
					break;
				}
			}
			if (atrmLoc == null) {
				throw new RuntimeException("Could not find atrm as any of: " + TextUtil.arrayToCSV(ATRM_LOCS));
			}

		}
	}
}
