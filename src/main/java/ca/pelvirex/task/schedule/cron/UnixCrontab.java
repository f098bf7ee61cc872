/*
 * Keeps the user's crontab as an in-memory list of ScheduledCommand entries, parsed from crontab
 * -l output or from a given file. add, clear and both remove methods change only that list; update
 * writes every entry through its toString into crontab -, replacing the installed crontab.
 * getTasks re-reads the installed crontab and replaces the list, even for an instance built from a
 * file, so calling it before update drops unsaved edits.
 */
package ca.pelvirex.task.schedule.cron;

import ca.pelvirex.java.run.SimpleRunner;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.task.schedule.OccurrenceSpecification;
import ca.pelvirex.task.schedule.ScheduledCommand;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UnixCrontab implements Crontab {

	private static final Logger log = Logger.getLogger(UnixCrontab.class);

	/**
	 * Working list that add, clear and remove edit and that update writes; getTasks replaces it
	 * with a fresh parse.
	 */
	private List<ScheduledCommand> tasks = new ArrayList<ScheduledCommand>();

	/**
	 * Reads the installed crontab right away, registering an empty one if crontab -l exits with 1.
	 */
	UnixCrontab() throws ParseException {
		getTasks();
	}

	/**
	 * Parses the file once; later getTasks calls read crontab -l instead.
	 */
	public UnixCrontab(File file) {
		tasks = parse(load(file));
	}

	@Override
	public ScheduledCommand add(OccurrenceSpecification when, String cmd) {
		ScheduledCommand task = new ScheduledCommand(when, cmd);
		tasks.add(task);
		return task;
	}

	@Override
	public void clear() {
		tasks.clear();
	}

	private File getCrontabFile() {
		// The path is relative, so var/crontab lands under the process's working directory; mkdirs
		// creates var first.
		File crontabFile = new File("var/crontab");
		crontabFile.getParentFile().mkdirs();
		return crontabFile;
	}

	@Override
	public List<ScheduledCommand> getTasks() {
		tasks = parse(load());
		return tasks;
	}

	private String load() {
		try {
			SimpleRunner lister = new SimpleRunner(new String[] { "crontab", "-l" });
			lister.captureOutput();

			try {
				int exit = lister.exec();
				// crontab -l exit 1 is taken as "no crontab": a file holding only header comments
				// is written and installed, and an empty string is returned, which gives no tasks.
				if (exit == 0) {
					return lister.getCapturedOutput();
				} else if (exit == 1) {
					// No crontab yet, register an empty one
					File crontabFile = getCrontabFile();
					PrintWriter cout = new PrintWriter(new FileWriter(crontabFile));
					cout.println("# Crontab being managed by: " + getClass().getName());
					cout.println("# m\th\tdom\tmon\tdow\tcommand");
					cout.flush();
					cout.close();

					SimpleRunner proc = new SimpleRunner(new String[] { "crontab", crontabFile.getAbsolutePath() });
					if (proc.exec() != 0) {
						throw new RuntimeException("Error registering crontab");
					}

					return "";
				} else {
					// Any other exit code fails with the captured output attached.
					throw new RuntimeException("Unexpected error getting crontab: " + exit + "\n"
							+ lister.getCapturedOutput());
				}
			} catch (InterruptedException e) {
				// The caller's thread keeps its interrupt, and no crontab is read.
				Thread.currentThread().interrupt();
			}
			// Reached only after an interrupt. This and every exception above, the
			// RuntimeExceptions included, are rewrapped by the catch below as "Error loading
			// crontab".
			throw new RuntimeException("Interrupted while reading the crontab");
		} catch (Exception e) {
			throw new RuntimeException("Error loading crontab", e);
		}
	}

	private String load(File file) {
		try {
			return IOUtil.readFromFile(file);
		} catch (IOException e) {
			throw new RuntimeException("Error reading from: " + file.getAbsolutePath(), e);
		}
	}

	private List<ScheduledCommand> parse(String out) {
		try {
			List<ScheduledCommand> tasks = new ArrayList<ScheduledCommand>();

			BufferedReader in = new BufferedReader(new StringReader(out));
			// num counts every line, comments and blanks too, so it is the 1-based line number
			// carried by ParseException.
			int num = 0;
			String line = in.readLine();
			while (line != null) {
				line = line.trim();
				num++;
				if (line.startsWith("#") || line.length() == 0) {
					// ignore
				} else {
					try {
						// A line that fails to parse is reported on stderr and dropped; the rest
						// of the text is still read.
						ScheduledCommand task = parseLine(line, num);
						if (task != null) {
							tasks.add(task);
						}
					} catch (ParseException e) {
						e.printStackTrace(System.err);
						System.err.println("Error reading line, dropping");
					}
				}
				line = in.readLine();
			}
			return tasks;
		} catch (IOException e) {
			throw new RuntimeException("Error parsing: ", e);
		}
	}

	private ScheduledCommand parseLine(String line, int num) throws ParseException {
		// m h dom mon dow cmd
		// X X X X X X....

		String t = line.replace("\t", " ");
		// Tabs become spaces and runs of spaces collapse to one, so each field is followed by
		// exactly one space; parse has already trimmed the ends.
		t = t.replaceAll(" +", " ");

		// Five spaces are found in turn, and the fifth ends the time spec. For "0  5 * *
		// 1<TAB>echo hi" the text becomes "0 5 * * 1 echo hi": the fifth space is at index 9, the
		// spec is "0 5 * * 1" and the command is "echo hi". A line with only the five fields has
		// four spaces and fails at dow.
		int pos = t.indexOf(" ", 0);
		if (pos == -1) {
			throw new ParseException("Could not find min in: " + line, num);
		}
		pos = t.indexOf(" ", pos + 1);
		if (pos == -1) {
			throw new ParseException("Could not find hr in: " + line, num);
		}
		pos = t.indexOf(" ", pos + 1);
		if (pos == -1) {
			throw new ParseException("Could not find dom in: " + line, num);
		}
		pos = t.indexOf(" ", pos + 1);
		if (pos == -1) {
			throw new ParseException("Could not find mon in: " + line, num);
		}
		pos = t.indexOf(" ", pos + 1);
		if (pos == -1) {
			throw new ParseException("Could not find dow in: " + line, num);
		}

		String cronspec = t.substring(0, pos).trim();
		try {
			OccurrenceSpecification occurence = new OccurrenceSpecification(cronspec);
			String cmd = t.substring(pos).trim();
			ScheduledCommand task = new ScheduledCommand(occurence, cmd);
			System.out.println("added: " + task);
			return task;
		} catch (Exception e) {
			// A time spec that cannot be read, such as a named day, drops the line as parse does.
			throw (ParseException) new ParseException("Error reading from line " + num + ": " + line, num).initCause(e);
		}
	}

	@Override
	public void remove(int pos) {
		// Index into the current list; out-of-range values throw IndexOutOfBoundsException, as
		// ArrayList does.
		tasks.remove(pos);
	}

	@Override
	public boolean remove(ScheduledCommand task) {
		// Matching uses ScheduledCommand equality through the list, and only the first equal entry
		// is removed.
		if (tasks.contains(task)) {
			tasks.remove(task);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		// Shows the installed crontab as crontab -l prints it, not the in-memory list; like load,
		// it may also register an empty crontab.
		return load();
	}

	@Override
	public void update() throws IOException {
		// crontab - installs whatever arrives on stdin, replacing the user's current crontab.
		Process p = Runtime.getRuntime().exec(new String[] { "crontab", "-" });
		InputStream in = new BufferedInputStream(p.getInputStream());
		InputStream err = new BufferedInputStream(p.getErrorStream());
		PrintWriter out = new PrintWriter(new OutputStreamWriter(p.getOutputStream()));
		// An empty list still sends a comment line, so the installed crontab ends up with no jobs.
		if (tasks.isEmpty()) {
			out.println("# empty");
		} else {
			for (ScheduledCommand task : tasks) {
				log.info("Writing: " + task);
				out.println(task);
			}
		}
		out.flush();
		// Closing stdin signals end of input to crontab.
		out.close();

		byte[] buff = new byte[512];
		int read = 0;
		int exit = 0;
		// Poll until the process exits, echoing its output meanwhile
		while (true) {
			try {
				// exitValue throws IllegalThreadStateException while the process runs; each such
				// round copies any available stdout and stderr to this process's own streams.
				exit = p.exitValue();
				break;
			} catch (IllegalThreadStateException e) {
				if (in.available() > 0) {
					read = in.read(buff);
					while (read > 0) {
						System.out.write(buff, 0, read);
						read = in.read(buff);
					}
				}
				if (err.available() > 0) {
					read = err.read(buff);
					while (read > 0) {
						System.err.write(buff, 0, read);
						read = err.read(buff);
					}
				}
			}
		}
		in.close();
		err.close();

		// A non-zero exit becomes an IOException; the in-memory list is unchanged either way.
		if (exit != 0) {
			throw new IOException("Error performing update, exited with: " + exit + ". See log.");
		}
	}
}
