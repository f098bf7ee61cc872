// Replacement of the framework class ca.pelvirex.java.notify.Listener, written for this project.
package ca.pelvirex.java.notify;

import ca.pelvirex.java.notify.event.Event;

/**
 * Receives the events of the objects it listens to.
 */
public interface Listener {
	boolean onEvent(Object notifier, Event event);
}
