package ca.pelvirex.task.job;

import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.security.user.User;
import ca.pelvirex.task.schedule.OccurrenceSpecification;
import ca.pelvirex.task.schedule.SchedulerMaster;

import java.io.File;
import java.io.IOException;

/**
 * Indicates that a job should be run on a schedule and who is responsible for
 * it.
 */
public class JobSchedule {

	/**
	 * Unused: the class does not implement Serializable.
	 */
	private static final long	serialVersionUID	= 1L;

	@Required
	private Job					job;

	@StringLength(128)
	private String				userName;

	@Required
	private OccurrenceSpecification when;

	protected JobSchedule() { }

	/**
	 * The user is kept only by name, so as must be non-null. The name must fit the 128-character
	 * limit on userName.
	 */
	public JobSchedule(Job job, OccurrenceSpecification when, User as) {
		this.job = job;
		this.userName = as.getName();
		this.when = when;
	}

	/**
	 * Builds the shell line the scheduler runs. With working directory /opt/app and key 42 it
	 * gives: cd "/opt/app"; bin/run_job 42. It depends on the directory the process was started
	 * in.
	 */
	private String getCommand() {
		Object key;
		// A plain JobSchedule has no key of its own, so it is stored in the Repo to get one. A
		// persistent subclass uses its existing key.
		if (!(this instanceof PersistentObject)) {
			key = Repo.add(this).getKey();
		} else {
			key = ((PersistentObject) this).getKey();
		}

		try {
			String path = new File(".").getCanonicalPath();
			return "cd \"" + path + "\"; bin/run_job " + key;	
		} catch (IOException e) {
			throw new RuntimeException("Unexpected error getting path", e);
		}
	}

	/**
	 * The start of bin/run_job: loads the schedule stored under the key given and, when its job can
	 * be run, runs the job's task and waits for it.
	 */
	public static void main(String[] args) throws Throwable {
		JobSchedule schedule = (JobSchedule) JSQLQuery.getByKeyQuery(JobSchedule.class, args[0]).getObject();
		if (schedule.job.canBeRun()) {
			schedule.job.createTask().processAndWait();
		}
	}

	public Job getJob() {
		return job;
	}

	public String getUserName() {
		return userName;
	}

	public OccurrenceSpecification getWhen() {
		return when;
	}
	
	/**
	 * Schedule this job occurence
	 */
	public void schedule() {
		SchedulerMaster.getInstance().schedule(when, getCommand());
	}
	
	/**
	 * Unschedule this job
	 * @return whether there was a job to unschedule
	 */
	public boolean unschedule() {
		// Passes the same when and a command built the same way as schedule().
		return SchedulerMaster.getInstance().unschedule(when, getCommand());
	}

}
