// Replacement of the framework class ca.pelvirex.java.run.SimpleRunner, written for this project.
package ca.pelvirex.java.run;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs an external command. Output is kept, handed line by line to a listener, or, when neither
 * was asked for, sent to this process's own output.
 */
public class SimpleRunner {
	private static final Logger log = Logger.getLogger(SimpleRunner.class);

	public interface RunListener {
		enum Source { STD_OUT, STD_ERR }

		void onReadLine(SimpleRunner runner, Source source, String line);

		void onStart(SimpleRunner runner);

		void onFinish(SimpleRunner runner, int exitStatus);
	}

	private final String[] cmd;
	private boolean capture;
	private RunListener listener;
	private boolean verbose;
	private final StringBuffer output = new StringBuffer();
	private final List<Thread> readers = new ArrayList<Thread>();
	private Process process;

	/**
	 * A one-element array is one command line, split on white space; a longer one is the argument
	 * vector.
	 */
	public SimpleRunner(String[] cmd) {
		this.cmd = cmd.length == 1 ? cmd[0].trim().split("\\s+") : cmd;
	}

	/**
	 * Keeps standard output and error for getCapturedOutput().
	 */
	public void captureOutput() {
		capture = true;
	}

	public void captureOutput(RunListener listener) {
		this.listener = listener;
	}

	public void setVerbose() {
		verbose = true;
	}

	public String getCapturedOutput() {
		return output.toString();
	}

	/**
	 * Standard input stays a pipe for the caller to write to (and close).
	 */
	public Process start() throws IOException {
		if (verbose) {
			log.info("Running: " + String.join(" ", cmd));
		}
		ProcessBuilder builder = new ProcessBuilder(cmd);
		boolean read = capture || listener != null;
		if (!read) {
			builder.redirectOutput(Redirect.INHERIT);
			builder.redirectError(Redirect.INHERIT);
		}
		process = builder.start();
		if (listener != null) {
			listener.onStart(this);
		}
		if (read) {
			readLines(process.getInputStream(), RunListener.Source.STD_OUT);
			readLines(process.getErrorStream(), RunListener.Source.STD_ERR);
		}
		return process;
	}

	private void readLines(InputStream stream, RunListener.Source source) {
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
				String line;
				while ((line = in.readLine()) != null) {
					if (capture) {
						output.append(line).append('\n');
					}
					if (listener != null) {
						listener.onReadLine(this, source, line);
					}
				}
			} catch (IOException e) {
				log.warn("Error reading " + source + " of: " + String.join(" ", cmd), e);
			}
		});
		reader.start();
		readers.add(reader);
	}

	/**
	 * Returns the exit status once the process has ended and its output is read.
	 */
	public int waitFor() throws InterruptedException {
		int exit = process.waitFor();
		for (Thread reader : readers) {
			reader.join();
		}
		if (verbose) {
			log.info("Exited with " + exit + ": " + String.join(" ", cmd));
		}
		if (listener != null) {
			listener.onFinish(this, exit);
		}
		return exit;
	}

	public int exec() throws IOException, InterruptedException {
		start();
		return waitFor();
	}

	public void execAssert() throws IOException, InterruptedException {
		start();
		waitForAssert();
	}

	/**
	 * Throws IOException, with the exit status and any captured output, on a non-zero exit.
	 */
	public void waitForAssert() throws IOException, InterruptedException {
		int exit = waitFor();
		if (exit != 0) {
			throw new IOException("Exited with " + exit + ": " + String.join(" ", cmd)
					+ (capture ? "\n" + output : ""));
		}
	}
}
