// Replacement of the framework class ca.pelvirex.java.notify.event.ErrorEvent, written for this project.
package ca.pelvirex.java.notify.event;

/**
 * An error that ended a piece of work.
 */
public class ErrorEvent extends Event {
	public final Throwable error;

	public ErrorEvent(Throwable error) {
		this.error = error;
	}

	public String toString() {
		return super.toString() + ": " + error;
	}
}
