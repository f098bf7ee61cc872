package ca.pelvirex.task;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.security.user.User;
import ca.pelvirex.task.log.TaskLogger;

/**
 * Unit of work run on its own thread, tracked by a string state, which notifies listeners of its
 * events.
 */
@Register("task")
public interface Task {

	public static final String STATE_UNSTARTED = "unstarted";
	public static final String STATE_RUNNING = "running";
	public static final String STATE_FINISHED = "finished";
	public static final String STATE_FINISHED_ERROR = "finished_with_error";
	public static final String STATE_CANCELLED = "cancelled";
	public static final String STATE_UNDEFINED = "undefined";
	public static final String STATE_TERMINATED = "terminated";	

	public static final int PROGRESS_UNKNOWN = -1;
	public static final long ETA_NEVER = -1;	
	
	/**
	 * Throw exception if current is not original instigator
	 */
	void assertInstigator() throws SecurityException;
	

	void cancel();

	/**
	 * Provides specific reason for cancelling
	 * 
	 * @param reason
	 */
	void cancel(String reason);

	/**
	 * Shutdown any processing immediately
	 */
	void shutdown();

	long getCreateTime();

	long getStartTime();

	long getFinishTime();

	String getDescription();

	/**
	 * @return user who started this task
	 */
	User getInstigator();
	
	Object getKey();

	TaskLogger getLogger();

	String getName();
	
	/**
	 * ensure that the task is valid, throw exception if invalid
	 * 
	 * @throws Exception
	 */
	void validate() throws Exception; 

	Priority getPriority();

	String getState();

	boolean isState(String state);

	boolean isCancelled();

	boolean isFinished();

	boolean isFinishedSuccess();

	boolean isRunning();

	boolean isUnstarted();    

	/**
	 * Starts the task on a new thread and returns that thread without waiting.
	 */
	Thread process() throws Throwable;

	/**
	 * Runs the task in a new thread and waits for it to finish before returning
	 */
	void processAndWait() throws Throwable;

	void process(Listener listener);

	void addListener(Listener listener);

	void setPriority(Priority priority);

	/**
	 * Blocks until the task ends; the timed form gives up after maxMillis.
	 */
	void waitFor();

	void waitFor(int maxMillis);

	/*
	 * Forces tasks to update underlying data store
	 */
	void update();
	
	String getGroup();

	enum Priority {
		LOW,NORMAL,HIGH
	}

	
}
