/*
 * Small stand-in for the outside library dhroid (net.duohuo.dhroid), which no registry serves.
 * Written from this app's callers: only the members they use.
 */
package net.duohuo.dhroid.ioc;

import android.app.Activity;
import android.view.View;

import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Fills the annotated fields of an owner by reflection, walking up its superclasses:
 * {@link Inject} fields from {@link IocContainer}, {@link InjectView} fields by id. Views are looked
 * up in the owner's own root: an Activity's window (call after setContentView), a Fragment's
 * getView() (call from onActivityCreated or later), or a View itself.
 */
public final class InjectUtil {
	private InjectUtil() {
	}

	public static void inject(Object owner) {
		View root = null;
		Activity activity = null;
		if (owner instanceof Activity) {
			activity = (Activity) owner;
		} else if (owner instanceof android.support.v4.app.Fragment) {
			root = ((android.support.v4.app.Fragment) owner).getView();
		} else if (owner instanceof View) {
			root = (View) owner;
		}
		for (Class<?> c = owner.getClass(); c != null && !isFramework(c); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				try {
					if (field.isAnnotationPresent(Inject.class)) {
						field.setAccessible(true);
						field.set(owner, IocContainer.getShare().get(field.getType()));
					}
					InjectView iv = field.getAnnotation(InjectView.class);
					if (iv != null) {
						View v;
						if (activity != null) {
							v = activity.findViewById(iv.id());
						} else {
							v = root == null ? null : root.findViewById(iv.id());
						}
						field.setAccessible(true);
						field.set(owner, v);
						if (v != null && iv.click().length() > 0) {
							v.setOnClickListener(new ClickToMethod(owner, findClickMethod(owner, iv.click())));
						}
					}
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/** Framework and JDK classes carry none of these annotations. */
	private static boolean isFramework(Class<?> c) {
		String name = c.getName();
		return name.startsWith("android.") || name.startsWith("java.");
	}

	private static Method findClickMethod(Object owner, String name) {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, View.class);
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new RuntimeException("no method " + name + "(View) in " + owner.getClass().getName());
	}

	private static final class ClickToMethod implements View.OnClickListener {
		private final Object owner;
		private final Method method;

		ClickToMethod(Object owner, Method method) {
			this.owner = owner;
			this.method = method;
		}

		@Override
		public void onClick(View v) {
			try {
				method.invoke(owner, v);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw new RuntimeException(cause);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
