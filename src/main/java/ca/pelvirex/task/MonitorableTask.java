/*
 * Task whose progress and remaining time can be queried, with -1 constants marking unknown
 * progress and no ETA.
 */
package ca.pelvirex.task;

public interface MonitorableTask extends Task {
	public static final int PROGRESS_UNKNOWN = -1;
	public static final long ETA_NEVER = -1;

	long getETA();

	double getProgress();
}
