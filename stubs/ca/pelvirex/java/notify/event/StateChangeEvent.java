// Replacement of the framework class ca.pelvirex.java.notify.event.StateChangeEvent, written for this project.
package ca.pelvirex.java.notify.event;

/**
 * The state that a piece of work has moved to.
 */
public class StateChangeEvent extends Event {
	public final String state;

	public StateChangeEvent(String state) {
		this.state = state;
	}

	public String toString() {
		return super.toString() + ": " + state;
	}
}
