/*
 * Hands out the At implementation; each call creates a new UnixAt.
 */
package ca.pelvirex.task.schedule.at;

public class AtManager {
	public static At getAt() {
		return new UnixAt();
	}
}
