/*
 * Keeps retry bookkeeping for a task: a try counter, a fixed maximum of three tries, and the time
 * of the next try, which stampRetry moves one retry interval into the future.
 */
package ca.pelvirex.task;

import ca.pelvirex.security.user.User;

public abstract class ReprocessableTaskImpl extends TaskImpl implements ReprocessableTask {
	private final int maxTries = 3;
	private int tryCount = 0;
	private long retryInterval = 60000L;
	/**
	 * Starts at ASAP (-1), so a new task is due immediately.
	 */
	private long tryTime = ReprocessableTask.ASAP; // Retry ASAP
	
	protected ReprocessableTaskImpl(){
	}
	
	protected ReprocessableTaskImpl(User instigator){
		super(instigator);
	}
	
	public int getMaxTries() {
		return maxTries;
	}

	public long getRetryInterval() {
		return this.retryInterval;
	}

	public int getTryCount() {
		return tryCount;
	}

	public long getTryTime() {
		return tryTime;
	}

	public void incTries() {
		tryCount++;
	}

	public void setRetryInterval(long intervalInMS) {
		this.retryInterval = intervalInMS;
	}

	public void stampRetry() {
		// With the default 60000 ms interval the next try is due one minute from now; the count
		// rises by one on each call.
		incTries();
		tryTime = System.currentTimeMillis() + getRetryInterval();
	}
}
