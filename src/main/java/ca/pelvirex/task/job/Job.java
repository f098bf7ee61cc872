package ca.pelvirex.task.job;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.task.TaskMaker;

import java.util.List;

/**
 * A unit of work.
 */
@Register(value = "job")
public interface Job extends PersistentObject, TaskMaker {

	/**
	 * @return A longer description of what this job does.
	 */
	public String getDescription();

	/**
	 * @return The name of this job.
	 */
	public String getName();

	/**
	 * @return List of human readable strings describing problems with this job setup.
	 */
	public abstract List<String> getWarnings();

	/**
	 * Setters for the values read by getDescription and getName. The interface puts no null or
	 * length rule on either.
	 */
	public void setDescription(String description);

	public void setName(String name);

}
