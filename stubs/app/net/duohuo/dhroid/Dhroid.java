/*
 * Small stand-in for the outside library dhroid (net.duohuo.dhroid), which no registry serves.
 * Written from this app's callers: only the members they use.
 */
package net.duohuo.dhroid;

import android.app.Application;
import android.content.Context;

/**
 * Entry point: the application hands itself over once, and the rest of the library uses its
 * context (the container passes it to classes built with a Context constructor).
 */
public final class Dhroid {
	private static Context applicationContext;

	private Dhroid() {
	}

	public static void init(Application app) {
		applicationContext = app.getApplicationContext();
	}

	/** The context given to {@link #init(Application)}, or null before it. */
	public static Context getApplicationContext() {
		return applicationContext;
	}
}
