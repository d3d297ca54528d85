/*
 * Small stand-in for the outside library dhroid (net.duohuo.dhroid), which no registry serves.
 * Written from this app's callers: only the members they use.
 */
package net.duohuo.dhroid.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named events with named listeners. One bus is shared through the container (@Inject).
 * Registering under an event and a listener name already in use replaces the earlier listener.
 * Listeners run on the main thread: directly when fired there, else posted to the main looper.
 */
public class EventBus {
	private final Map<String, LinkedHashMap<String, OnEventListener>> listeners =
			new HashMap<String, LinkedHashMap<String, OnEventListener>>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void registerListener(String event, String listenerName, OnEventListener listener) {
		synchronized (listeners) {
			LinkedHashMap<String, OnEventListener> named = listeners.get(event);
			if (named == null) {
				named = new LinkedHashMap<String, OnEventListener>();
				listeners.put(event, named);
			}
			named.put(listenerName, listener);
		}
	}

	/** Removes the listener from the event, whatever name it was registered under. */
	public void unregisterListener(String event, OnEventListener listener) {
		synchronized (listeners) {
			LinkedHashMap<String, OnEventListener> named = listeners.get(event);
			if (named == null) {
				return;
			}
			Iterator<OnEventListener> it = named.values().iterator();
			while (it.hasNext()) {
				if (it.next() == listener) {
					it.remove();
				}
			}
		}
	}

	public void fireEvent(final String event, Object... params) {
		final Event e = new Event(params);
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver(event, e);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					deliver(event, e);
				}
			});
		}
	}

	private void deliver(String event, Event e) {
		List<OnEventListener> targets;
		synchronized (listeners) {
			LinkedHashMap<String, OnEventListener> named = listeners.get(event);
			if (named == null) {
				return;
			}
			targets = new ArrayList<OnEventListener>(named.values());
		}
		for (OnEventListener listener : targets) {
			listener.doInUI(e);
		}
	}
}
