/*
 * Produces tasks on demand, pairing createTask with a canBeRun check that a caller can consult
 * first.
 */
package ca.pelvirex.task;

public interface TaskMaker {
	boolean canBeRun();
	Task createTask();
}
