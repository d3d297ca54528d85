package com.vellerix.courier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.vellerix.courier.activity.ActLogin;
import com.vellerix.courier.activity.ActPhone;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/**
 * Base of the app's tests: a fresh backend replacement per test, the app started by Robolectric,
 * helpers that log in through ActLogin as a person would and wait for the network.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/** Classes whose static singletons outlive a Robolectric application; reset after each test. */
	private static final String[] SINGLETONS = { "com.vellerix.courier.app.DBHelper",
			"com.vellerix.courier.app.MainDO", "com.vellerix.courier.app.DBAccount",
			"com.vellerix.courier.app.SharedPref", "com.vellerix.courier.receiver.PushMessageReceiver",
			"com.vellerix.courier.db.DBPartner", "com.vellerix.courier.activity.ActPhone",
			"com.seldevan.courier.order.NetUtil", "com.seldevan.courier.order.DBOrder",
			"com.seldevan.courier.order.DBOrderGoods", "com.seldevan.courier.order.ActOrderDetail",
			"com.seldevan.water.LogicWaterOrderNew", "com.seldevan.water.NetUtil",
			"com.seldevan.water.LogicWaterOrder", "com.seldevan.common.activity.AppManager",
			"net.duohuo.dhroid.ioc.IocContainer" };

	protected final Backend backend = Backend.start();

	@After
	public final void resetApp() throws Exception {
		stopPolling();
		// Requests still running would answer into the next test's app and backend.
		long end = System.currentTimeMillis() + 10000;
		while (requestsRunning() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		backend.stop();
		Field dbHelper = Class.forName(SINGLETONS[0]).getDeclaredField("mDbHelper");
		dbHelper.setAccessible(true);
		if (dbHelper.get(null) != null) {
			((android.database.sqlite.SQLiteOpenHelper) dbHelper.get(null)).close();
		}
		for (String name : SINGLETONS) {
			for (Field f : Class.forName(name).getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
					f.setAccessible(true);
					f.set(null, f.getType() == boolean.class ? (Object) false : null);
				}
			}
		}
	}

	/** The water new-order logic polls on its own looper thread, which nothing else stops. */
	private static void stopPolling() throws Exception {
		Class<?> cls = Class.forName("com.seldevan.water.LogicWaterOrderNew");
		Field ins = cls.getDeclaredField("ins");
		ins.setAccessible(true);
		Field handler = cls.getDeclaredField("_handlerAutoRefresh");
		handler.setAccessible(true);
		if (ins.get(null) != null && handler.get(ins.get(null)) != null) {
			((android.os.Handler) handler.get(ins.get(null))).getLooper().quit();
		}
	}

	private static boolean requestsRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			// A request thread just started may not show its stack yet: know it by its class or name.
			if (t.getKey().getClass().getName().startsWith("com.seldevan.common.util.NetBbg")
					|| "DhNet".equals(t.getKey().getName())) {
				return true;
			}
			for (StackTraceElement e : t.getValue()) {
				if (e.getClassName().startsWith("com.seldevan.common.util.NetBbg")
						|| e.getClassName().startsWith("net.duohuo.dhroid.net.DhNet")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs the main looper until the condition holds (background requests answer meanwhile), then
	 * until every request in flight has answered: the backend holds a change before the app has
	 * its answer, and a screen may still show what it showed before the request.
	 */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		boolean met = false;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				met = met || condition.call();
				// a request thread posts its answer before it ends: ask for threads first
				if (met && !requestsRunning() && shadowOf(Looper.getMainLooper()).isIdle()) {
					return;
				}
				Thread.sleep(met ? 2 : 10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail(met ? "timed out waiting for requests in flight" : "timed out waiting");
	}

	/** Waits for the activity to start another one, then starts that one as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(final Activity from) {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(from).getNextStartedActivity();
				return started[0] != null;
			}
		});
		try {
			Class<T> cls = (Class<T>) Class.forName(started[0].getComponent().getClassName());
			return Robolectric.buildActivity(cls, started[0]).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		assertNotNull(v);
		v.performClick();
	}

	/** Logs in through ActLogin's fields and button and returns the ActPhone it opens. */
	public ActPhone login(String account) {
		ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
		type(login, R.id.al_et_account, account);
		type(login, R.id.al_et_passwd, "123456");
		click(login, R.id.al_bt_login);
		return next(login);
	}
}
