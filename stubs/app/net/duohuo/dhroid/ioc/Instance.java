/*
 * Small stand-in for the outside library dhroid (net.duohuo.dhroid), which no registry serves.
 * Written from this app's callers: only the members they use.
 */
package net.duohuo.dhroid.ioc;

import android.content.Context;

import java.lang.reflect.Constructor;

/**
 * One entry of the container: a class to build and the object built from it. The object is made
 * on first use and then shared.
 */
public final class Instance {
	public enum InstanceScope {
		SCOPE_SINGLETON
	}

	private final IocContainer container;
	private final Class<?> clazz;
	private Object object;

	Instance(IocContainer container, Class<?> clazz) {
		this.container = container;
		this.clazz = clazz;
	}

	/** Also serves this entry for the given type (e.g. an interface the class implements). */
	public Instance to(Class<?> type) {
		container.put(type, this);
		return this;
	}

	/** Every entry is shared: SCOPE_SINGLETON is the only scope. */
	public Instance scope(InstanceScope scope) {
		return this;
	}

	synchronized Object get() {
		if (object == null) {
			object = create();
		}
		return object;
	}

	/**
	 * Uses a constructor taking a Context (given the application context) when there is one and
	 * Dhroid.init has run, else the no-arg constructor.
	 */
	private Object create() {
		try {
			Context context = container.context();
			if (context != null) {
				for (Constructor<?> c : clazz.getDeclaredConstructors()) {
					Class<?>[] types = c.getParameterTypes();
					if (types.length == 1 && types[0].isAssignableFrom(Context.class)) {
						c.setAccessible(true);
						return c.newInstance(context);
					}
				}
			}
			Constructor<?> c = clazz.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("cannot create " + clazz.getName(), e);
		}
	}
}
