// Replacement of the framework class ca.pelvirex.java.notify.event.Event, written for this project.
package ca.pelvirex.java.notify.event;

/**
 * Something that happened, told to listeners.
 */
public class Event {
	public String toString() {
		return getClass().getSimpleName();
	}
}
