package ca.pelvirex.task;

import ca.pelvirex.java.run.SimpleRunner;
import ca.pelvirex.java.util.TextUtil;

/**
 * Runs an external command as one step and logs its output lines; stop is supported, pause is not.
 */
public class ExecTask extends MonitorableTaskImpl implements SimpleRunner.RunListener {
	private static final long serialVersionUID = 1L;

	protected String[] cmd;
	private transient Process process;
	private boolean dontCaptureOutput = false;
	
	protected ExecTask() {
		super(true, false);
	}

	public ExecTask(String cmd) {
		super(true, false);
		this.cmd = new String[] { cmd };
	}
	
	public ExecTask(String[] cmd, String name, String desc){
		super(true, false);
		this.cmd = cmd;
		this.name = name;
		this.desc = desc;
	}
	
	/**
	 * Must be called before processing starts; output is then neither read nor logged.
	 */
	public void dontCaptureOutput() {
		this.dontCaptureOutput = true;
	}
	
	protected void doProcess() throws Exception {
		startTime = System.currentTimeMillis();
		
		SimpleRunner runner = new SimpleRunner(cmd);
		if(!dontCaptureOutput){
			runner.captureOutput(this);
		}
		
		taskLog.info("executing: " + TextUtil.arrayToString(cmd));
		process = runner.start();
		
		// Blocks this task's thread until the command exits.
		int status = runner.waitFor();
		
		// Check for abnormal exit
		if(status == 0){
			// onFinish fires only on exit status 0 while still running, so a task cancelled during
			// the run skips it.
			if(getState().equals(STATE_RUNNING)) {
				onFinish();
			}
		} else {
			taskLog.warn("Exited with non-zero: " + status);
			// A command killed by cancel or stop keeps the cancelled or stopped state.
			if(getState().equals(STATE_RUNNING)) {
				onFinishWithNonZero(status);
			}
		}
	}
	
	private void onFinishWithNonZero(int exit) {
		setState(STATE_FINISHED_ERROR);
	}
	
	public void onFinish() {
	}
	
	protected void onReadLine(SimpleRunner.RunListener.Source src, String line){
	}

	/**
	 * The process is null if the command has not started yet; otherwise it is destroyed after the
	 * state is set to cancelled, so a refused cancel leaves it running.
	 */
	public void cancel(String reason) {
		super.cancel(reason);
		if(process != null){
			process.destroy();
		}
	}
	
	/**
	 * Ends the command as cancel does.
	 */
	protected void onStop() {
		if(process != null){
			process.destroy();
		}
	}

	protected int doAChunkOfProcessingWithProgress() throws Exception {		
		return 0;
	}

	public void onReadLine(SimpleRunner runner, SimpleRunner.RunListener.Source source, String line) {
		// Standard output lines are logged as info, lines from any other source as warnings, then
		// both are passed to onReadLine(source, line).
		if(source == SimpleRunner.RunListener.Source.STD_OUT){
			taskLog.info(line);
		} else {
			taskLog.warn(line);
		}
		onReadLine(source, line);
	}

	public void onStart(SimpleRunner runner) {}
	public void onFinish(SimpleRunner runner, int exitStatus) {}
}
