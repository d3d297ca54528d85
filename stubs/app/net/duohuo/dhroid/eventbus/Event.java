/*
 * Small stand-in for the outside library dhroid (net.duohuo.dhroid), which no registry serves.
 * Written from this app's callers: only the members they use.
 */
package net.duohuo.dhroid.eventbus;

/**
 * One firing of an event: the parameters handed to {@link EventBus#fireEvent(String, Object...)}.
 */
public final class Event {
	private final Object[] params;

	Event(Object[] params) {
		this.params = params;
	}

	public Object[] getParams() {
		return params;
	}
}
