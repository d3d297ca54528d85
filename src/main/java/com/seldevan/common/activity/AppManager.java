/*
 * Keeps one process-wide stack of live activities so that a logout can close them all at once.
 */
package com.seldevan.common.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 应用中所有 Activity 的栈：BaseAct 在 onCreate 时加入、在 onDestroy 时移除。
 */
public final class AppManager {

	private static AppManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static AppManager getAppManager() {
		if (instance == null)
			instance = new AppManager();
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/**
	 * Finishes every registered activity and empties the stack.
	 */
	public void finishAllActivity() {
		// A copy is iterated so that a removal from the stack during the loop cannot break the
		// iteration.
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			if (!activity.isFinishing())
				activity.finish();
		}
		// Cleared at once, because the onDestroy callbacks that remove each activity come only
		// after finish.
		activityStack.clear();
	}
}
