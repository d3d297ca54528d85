/*
 * Small stand-in for the outside library dhroid (net.duohuo.dhroid), which no registry serves.
 * Written from this app's callers: only the members they use.
 */
package net.duohuo.dhroid.ioc;

import android.content.Context;

import net.duohuo.dhroid.Dhroid;

import java.util.HashMap;
import java.util.Map;

/**
 * The shared container: one instance per type. A type nobody bound is built from itself; a bound
 * type gives the instance of the class bound to it. The container belongs to the application
 * given to Dhroid.init: a new application (a new process) starts with an empty one.
 */
public final class IocContainer {
	private static IocContainer share;

	private final Context context;
	private final Map<Class<?>, Instance> instances = new HashMap<Class<?>, Instance>();

	private IocContainer(Context context) {
		this.context = context;
	}

	public static synchronized IocContainer getShare() {
		Context app = Dhroid.getApplicationContext();
		if (share == null || share.context != app) {
			share = new IocContainer(app);
		}
		return share;
	}

	/** Registers clazz; the returned entry's to(type) makes it serve that type too. */
	public Instance bind(Class<?> clazz) {
		Instance instance = new Instance(this, clazz);
		put(clazz, instance);
		return instance;
	}

	/** The shared instance for the type, made on first use. */
	@SuppressWarnings("unchecked")
	public <T> T get(Class<T> type) {
		Instance instance;
		synchronized (instances) {
			instance = instances.get(type);
			if (instance == null) {
				instance = new Instance(this, type);
				instances.put(type, instance);
			}
		}
		return (T) instance.get();
	}

	void put(Class<?> type, Instance instance) {
		synchronized (instances) {
			instances.put(type, instance);
		}
	}

	/** The application context, or null when Dhroid.init has not run. */
	Context context() {
		return context;
	}
}
