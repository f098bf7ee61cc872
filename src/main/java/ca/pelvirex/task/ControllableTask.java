/*
 * Extends Task with pause, resume and stop controls; the can* queries report whether each control
 * is allowed now, and the two constants name the extra states these controls set.
 */
package ca.pelvirex.task;

public interface ControllableTask extends Task {
	public static final String STATE_STOPPED = "stopped";
	public static final String STATE_PAUSED = "paused";

	boolean canPause();
	boolean canResume();
	boolean canStop();
	boolean isPaused();
	boolean isStopped();
	void pause() throws UnsupportedOperationException;
	void resume() throws UnsupportedOperationException;
	void stop() throws UnsupportedOperationException;
}
