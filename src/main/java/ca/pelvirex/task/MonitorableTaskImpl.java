/*
 * Adds progress tracking to controllable tasks. Each chunk reports a percentage, and that value
 * decides whether doProcess continues. getETA projects the remaining time from the running time so
 * far.
 */
package ca.pelvirex.task;

import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.security.user.User;

public abstract class MonitorableTaskImpl extends ControllableTaskImpl implements MonitorableTask {
	@JSQLFieldMapping.JSQLIgnore
	protected int progress = MonitorableTask.PROGRESS_UNKNOWN;

	protected MonitorableTaskImpl(){
	}

	protected MonitorableTaskImpl(boolean stopSupported, boolean suspendSupported){
		super(stopSupported, suspendSupported);
	}

	protected MonitorableTaskImpl(User instigator, boolean stopSupported, boolean suspendSupported){
		super(instigator, stopSupported, suspendSupported);
	}

	/**
	 * A result of 100 or more ends the loop; for example 40 keeps going, while 100 ends doProcess,
	 * and run then marks the task finished.
	 */
	protected final boolean doAChunkOfProcessing() throws Exception {
		progress = doAChunkOfProcessingWithProgress();
		return progress < 100;
	}

	protected abstract int doAChunkOfProcessingWithProgress() throws Exception;

	protected void onStart(){
		progress = 0;
	}

	public long getETA() {
		// Progress 0 or unknown (-1) yields 0 and a paused task yields ETA_NEVER. Otherwise, with
		// 30000 ms elapsed after subtracting timeSuspended and progress 25, round(30000/25) = 1200
		// ms per percent, times 75 gives 90000 ms.
		if(progress <= 0){
			return 0;
		}

		if(isPaused()){
			return MonitorableTask.ETA_NEVER;
		} else {
			return Math.round((System.currentTimeMillis() - getStartTime() - timeSuspended) / (double)progress) * (100 - progress);
		}
	}

	public String getETAStr(){
		return getETA() == MonitorableTask.ETA_NEVER ? "unknown" : TextUtil.millisToString(getETA());
	}

	public double getProgress() {
		return progress;
	}

	protected int intsToPercent(int num, int denom){
		// Truncates toward zero, e.g. 3 of 4 gives 75 and 2 of 3 gives 66.
		return (int)((double)num / denom * 100);
	}

	protected int ratioToPercent(double d){
		// Truncates, e.g. 0.456 gives 45.
		return (int)(d * 100);
	}
}
