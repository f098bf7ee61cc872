/*
 * Runs a task as repeated chunks of work that can be paused, resumed or stopped from other threads
 * through the shared state string. doProcess loops over doAChunkOfProcessing and checks the state
 * between chunks; while paused it sleeps in 500 ms steps and adds each step to timeSuspended.
 * pause, resume and stop first check owner permission, then a can* test of the support flag and
 * the current state. They then call a hook and only afterwards set the new state; a refused call
 * logs a warning instead of throwing.
 */
package ca.pelvirex.task;

import ca.pelvirex.java.throwable.NotImplementedException;
import ca.pelvirex.security.user.User;

public abstract class ControllableTaskImpl extends ReprocessableTaskImpl implements ControllableTask {
	/**
	 * Both flags default to false, so with the no-argument constructor every can* query returns
	 * false.
	 */
	protected transient boolean stopSupported = false;
	protected transient boolean pauseSupported = false;		
	/**
	 * Milliseconds spent paused, counted in 500 ms steps by doProcess; MonitorableTaskImpl
	 * subtracts it from elapsed time when computing the ETA.
	 */
	protected long timeSuspended = 0;
	
	protected ControllableTaskImpl(){
	}

	protected ControllableTaskImpl(boolean stopSupported, boolean suspendSupported){
		this.stopSupported = stopSupported;
		this.pauseSupported = suspendSupported;
	}
	
	protected ControllableTaskImpl(User instigator, boolean stopSupported, boolean pauseSupported){
		super(instigator);
		this.stopSupported = stopSupported;
		this.pauseSupported = pauseSupported;
	}	
	
	public boolean canPause() {
		return pauseSupported && STATE_RUNNING.equals(getState());
	}

	public boolean canResume() {
		return pauseSupported && STATE_PAUSED.equals(getState());
	}

	public boolean canStop() {
		return stopSupported && STATE_RUNNING.equals(getState());
	}

	/**
	 * The default throws, so a subclass must override either this or doProcess.
	 */
	protected boolean doAChunkOfProcessing() throws Exception {
		throw new NotImplementedException("Please implement " + getClass().getName() + ".doAChunkOfProcessing() or " + getClass().getName() + ".doProcess()");
	}

	/**
	 * Calls doAChunkOfProcessing repeatedly until finished, cancelled, stopped, or a chunk returns
	 * false.
	 * While paused it polls every 500 ms instead.
	 */
	protected void doProcess() throws Throwable {
		// The state is checked only between chunks, so a pause, stop or cancel takes effect after
		// the current chunk returns.
		while(!isFinished() && !isCancelled() && !isStopped()) {
			if(!isPaused()) {
				try {
					if(!doAChunkOfProcessing()) {
						return;
					}
				} catch(Throwable t) {
					// The error is logged here and rethrown, so TaskImpl.run logs it again and
					// sets finished_with_error.
					taskLog.error("Error during processing", t);
					throw t;
				}
			}			
			while(isPaused()) {
				// The task's lock is held for each 500 ms sleep, so code synchronizing on this
				// task, such as doStop, can wait up to that long.
				synchronized(this) {
					Thread.sleep(500);
					timeSuspended += 500;
				}
			}
		}
	}

	/**
	 * The default throws, so resume on a subclass that does not override this fails before the
	 * state goes back to running.
	 */
	protected void doResume() {
		throw new NotImplementedException(getClass().getName() + ".doResume() not implemented");
	}

	protected void doStop() {
		// Wakes threads waiting on the calling thread's monitor and on this task, then runs
		// onStop, all before stop sets the stopped state.
		Thread thread = Thread.currentThread();
		synchronized(thread) {
			thread.notifyAll();
		}
		synchronized(this) {
			notifyAll();
		}
		onStop();
	}

	/**
	 * Wakes waiters on the calling thread's monitor and runs onSuspend; pause sets the paused
	 * state only afterwards.
	 */
	protected void doSuspend() {
		Thread thread = Thread.currentThread();
		synchronized(thread) {
			thread.notifyAll();
		}
		onSuspend();
	}

	public boolean isPaused() {
		// Compares case-sensitively, unlike isState.
		return getState().equals(STATE_PAUSED);
	}

	public boolean isStopped() {
		return getState().equals(STATE_STOPPED);
	}

	protected void onStop(){
	}
	
	protected void onSuspend() {
	}

	public final void pause() throws UnsupportedOperationException {
		// Non-admins who are not the instigator get a SecurityException before any state check.
		assertOwnerPermission();
		if(canPause()) {
			doSuspend();
			setState(STATE_PAUSED);
		} else {
			taskLog.warn("Can't suspend: " + getName() + " (" + getClass().getName() + ")");
		}
	}

	public final void resume() throws UnsupportedOperationException {
		assertOwnerPermission();
		if(canResume()) {
			doResume();
			setState(STATE_RUNNING);
		} else {
			taskLog.warn("Can't resume: " + getName() + " (" + getClass().getName() + ")");
		}
	}

	public final void stop() throws UnsupportedOperationException {
		// The doProcess loop ends at its next check of the stopped state.
		assertOwnerPermission();
		if(canStop()) {
			doStop();
			setState(STATE_STOPPED);
		} else {
			taskLog.warn("Can't stop: " + getName() + " (" + getClass().getName() + ")");
		}

	}
}
