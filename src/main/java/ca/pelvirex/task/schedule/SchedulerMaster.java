/*
 * Lazily creates one shared UnixScheduler on the first getInstance call, and throws a
 * RuntimeException when Util reports a system other than Linux.
 */
package ca.pelvirex.task.schedule;

import ca.pelvirex.java.util.Util;

public class SchedulerMaster {
	
	private static Scheduler instance;
	
	public static Scheduler getInstance() {
		if(instance == null) {
			if(!Util.isLinux()) {
				throw new RuntimeException("Scheduling currently only supported under linux.");
			}
			instance = new UnixScheduler();
		}
		return instance;
	}

}
