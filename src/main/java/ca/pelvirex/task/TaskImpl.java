/*
 * Base for all tasks: it holds identity, owner, timestamps, state and listeners, and runs
 * doProcess on its own thread. process starts a thread on run, which sets running, calls onStart,
 * sends a start event, runs doProcess and settles the final state. In its finally block run then
 * calls onFinish, records finishTime, sends a finish event and wakes waitFor callers through
 * endNotifier. Every state change goes through setState, which checks ownership and notifies
 * listeners.
 */
package ca.pelvirex.task;

import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.ErrorEvent;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.notify.event.StartEvent;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.User;
import ca.pelvirex.task.log.FileLogger;
import ca.pelvirex.task.log.TaskLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class TaskImpl implements Task, Runnable {
	/**
	 * Shared by all instances and incremented under the class lock in the constructor, so each
	 * task created gets a distinct integer key.
	 */
	private static int keyCount = 0;
	
	@StringLength(32)
	private volatile String state;
	protected transient List<Listener> listeners = new Vector<Listener>();
	private final long createTime;
	@StringLength(256)
	protected String desc;
	private User user;
	private final Object key;
	
	@StringLength(128)
	protected String name;
	
	private final User instigator;
	
	protected long startTime;
	
	private long finishTime = 0L;
	
	/**
	 * Monitor that run notifies on and both waitFor methods wait on.
	 */
	private final transient Object endNotifier = new Object();
	
	@XMLIgnore
	protected TaskLogger taskLog;
	
	private Task.Priority priority;
	private String group;

	public TaskImpl() {
		// The instigator is whoever is the current user when the task is created.
		this(Security.getCurrentUser());
	}
	
	protected TaskImpl(User instigator) {
		synchronized(TaskImpl.class) {
			key = keyCount++;
		}
		taskLog = new FileLogger(this);
		this.instigator = instigator;
		this.createTime = System.currentTimeMillis();
		this.state = Task.STATE_UNSTARTED;

		// The default name is the simple class name, e.g. ExecTask.
		this.name = getClass().getSimpleName();
	}
	
	public String getGroup() {
		return group;
	}
	
	public void setGroup(String group) {
		this.group  = group;
	}
	
	protected void setDescription(String desc) {
		assertSecurity();
		this.desc = desc;
		
		// The event carries both the current name and the current description, whichever one
		// changed.
		notify(new TaskNameChangeEvent(this, name, desc));
	}

	protected void setName(String name) {
		assertSecurity();

		this.name = name;
		notify(new TaskNameChangeEvent(this, name, desc));
	}
	
	/**
	 * Enforces that the current user either started the task
	 * or has admin rights
	 */
	protected void assertOwnerPermission() {
		// Admin permission passes; anyone else must equal the instigator.
		if(!Security.hasPermission(TaskMaster.PERM_ADMIN) && !Security.getCurrentUser().equals(getInstigator())) {
			throw new SecurityException("Permission denied for task: " + getName());
		}
	}


	public void cancel() {
		// Passes the cancelled state string itself as the logged reason.
		cancel(Task.STATE_CANCELLED);
	}

	public void cancel(String reason) {
		setState(Task.STATE_CANCELLED);
		taskLog.info("Cancelling: " + reason);
	}

	/**
	 * If current user was not administrator or instigator, generate
	 * security exception
	 */
	private void assertSecurity() {
		if(Security.isAdministratorUser()) {
			return;
		}
		// A null instigator, or one named like the default user, leaves the task open to everyone;
		// otherwise only a user with the instigator's name passes.
		if(instigator != null && !Security.getDefaultUser().getName().equals(instigator.getName())){
			if(instigator.getName().equals(Security.getCurrentUser().getName())) {
				return;
			}
			throw new SecurityException("Permission denied.  You did not start this task.");
		}
	}
	
	protected abstract void doProcess() throws Throwable;

	public long getCreateTime() {
		return createTime;
	}

	public String getDescription() {
		return desc;
	}	

	public User getInstigator() {
		return instigator;
	}

	public void assertInstigator() throws SecurityException {
		if(!Security.hasPermission(TaskMaster.PERM_ADMIN) && !Security.getCurrentUser().equals(getInstigator())) {
			throw new SecurityException("Permission denied for task: " + getName());
		}
	}
	
	public Object getKey() {
		return key;
	}

	public TaskLogger getLogger() {
		return taskLog;
	}

	public String getName() {
		return name;
	}

	public Task.Priority getPriority() {
		return priority;
	}

	public String getState() {
		return state;
	}
	
	public void validate() throws InvalidTaskException {
	}

	public boolean isState(String state){
		// A null state matches only a null argument; otherwise case is ignored, e.g. "RUNNING"
		// matches running.
		if(this.state == null){
			return state == null;
		}
		return this.state.equalsIgnoreCase(state);
	}

	public boolean isCancelled() {
		return isState(Task.STATE_CANCELLED);
	}

	public boolean isFinished() {
		return isState(Task.STATE_FINISHED);
	}	

	public boolean isFinishedSuccess() {
		// isFinished ignores case and the equals check does not, so both must hold.
		return isFinished() && getState().equals(Task.STATE_FINISHED);
	}

	public boolean isRunning() {
		return isState(Task.STATE_RUNNING);
	}

	public boolean isUnstarted() {
		return isState(Task.STATE_UNSTARTED) || state == null;
	}

	public final Thread process() {
		Thread thread = new Thread(this);
		thread.start();
		return thread;
	}

	public void processAndWait() throws InterruptedException {
		Thread thread = process();
		thread.join();
	}	

	public void process(Listener listener) {
		// The listener is added before the thread starts, so it receives the start event.
		addListener(listener);
		process();
	}

	public void addListener(Listener listener) {
		// Duplicates, as judged by equals, are ignored.
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Order: start time, running state, onStart, start event, doProcess, then finished if still
	 * running. Any Throwable becomes finished_with_error.
	 */
	public void run() {
		this.startTime = System.currentTimeMillis();
		setState(Task.STATE_RUNNING);

		onStart();

		try {

			try {
				notify(new StartEvent());
				doProcess();
				// A state that doProcess ended in (error, cancelled, stopped) is kept.
				if(isRunning()) {
					setState(Task.STATE_FINISHED);
				}
			} catch (Throwable e) {
				taskLog.error("Error occured in task: " + getClass().getName(), e);
				notify(new ErrorEvent(e));
				setState(Task.STATE_FINISHED_ERROR);
			}

		} finally {
			
			onFinish();
			
			this.finishTime = System.currentTimeMillis();
			
			notify(new TaskFinishEvent(this));
			synchronized(endNotifier){
				endNotifier.notifyAll();
			}
		}
	}
	
	protected void onStart(){
	}
	
	protected void onFinish(){		
	}

	protected void notify(Event event){
		// Iterates over a copy so a listener may add listeners during an event without disturbing
		// the loop.
		for(Listener listener : new ArrayList<Listener>(listeners)){
			listener.onEvent(this, event);
		}
	}

	public void setPriority(Task.Priority priority) {
		assertSecurity();
		this.priority = priority;
	}

	protected void setState(String state) {
		// Setting the current state again does nothing: no security check and no event.
		if(this.state != null && this.state.equals(state)){
			return;
		}
		this.assertSecurity();
		synchronized(state) {
			this.state = state;
		}
		notify(new TaskStateChangeEvent(this, state));
	}

	public void waitFor(){
		// finishTime is set only at the end of run(), so a non-zero value means the task has
		// ended. It is checked under this task's lock that run() notifies on, and again after each
		// wake.
		try {
			synchronized(this.endNotifier){
				while(this.finishTime == 0){
					// Interruption ends the wait with the thread's interrupt flag set again, so the
					// caller may return before the task finishes.
					this.endNotifier.wait();
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void waitFor(int maxMillis){
		// Works from a deadline so an early wakeup waits only the remainder, e.g. 1000 ms
		// requested and woken at 300 ms waits about 700 more. The left > 0 test keeps wait from
		// ever receiving 0, which would mean no limit, and a zero or negative maxMillis returns at
		// once.
		long until = System.currentTimeMillis() + maxMillis;
		try {
			synchronized(this.endNotifier){
				long left = maxMillis;
				while(this.finishTime == 0 && left > 0){
					this.endNotifier.wait(left);
					left = until - System.currentTimeMillis();
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public long getStartTime() {
		return this.startTime;
	}
	public long getFinishTime() {
		return this.finishTime;
	}
	
	public final void shutdown(){
		assertSecurity();
		// doShutdown runs while the state is still unchanged, and cancel then sets cancelled.
		doShutdown();
		cancel("Shutdown");
	}

	protected void doShutdown() {
	}
	

	public void update() {
		Repo.update(this);
	}
}
