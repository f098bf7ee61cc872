package ca.pelvirex.task;

/**
 * Task that can be retried up to getMaxTries times, each attempt stamped with its next try time.
 */
public interface ReprocessableTask extends Task {
	/**
	 * Set time to this value to retry ASAP
	 */
	public static final long ASAP = -1;

	int getMaxTries();
	long getRetryInterval();
	int getTryCount();
	long getTryTime();

	void stampRetry();
}
