// Replacement of the framework class ca.pelvirex.java.notify.MessageBus, written for this project.
package ca.pelvirex.java.notify;

import ca.pelvirex.java.notify.event.Event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands events to every listener added to the bus.
 */
public class MessageBus {
	private static final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	public static void addListener(Listener listener) {
		listeners.add(listener);
	}

	public static void notify(Object notifier, Event event) {
		for (Listener listener : listeners) {
			listener.onEvent(notifier, event);
		}
	}
}
