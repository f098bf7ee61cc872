// Replacement of the framework class ca.pelvirex.java.notify.event.StartEvent, written for this project.
package ca.pelvirex.java.notify.event;

/**
 * A piece of work has started.
 */
public class StartEvent extends Event {
}
