/*
 * Small stand-in for the outside library dhroid (net.duohuo.dhroid), which no registry serves.
 * Written from this app's callers: only the members they use.
 */
package net.duohuo.dhroid.eventbus;

/**
 * A listener registered on an {@link EventBus}; doInUI runs on the main thread for each firing.
 * Subclasses override it and call super first.
 */
public abstract class OnEventListener {
	public Boolean doInUI(Event event) {
		return false;
	}
}
