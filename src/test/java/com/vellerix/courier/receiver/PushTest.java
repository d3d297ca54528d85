package com.vellerix.courier.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.vellerix.courier.AppTest;
import com.vellerix.courier.R;
import com.vellerix.courier.activity.ActPersonalCenter;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A pushed new order reaches the full mode's tab 0 (FgDivision > FgModeAll). */
public class PushTest extends AppTest {

	/** login -> ActPhone -> top bar right text -> ActPersonalCenter. */
	private Intent centerIntent() {
		final Activity phone = login("courier1");
		click(phone, R.id.wtb_tv_right);
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return (started[0] = shadowOf(phone).getNextStartedActivity()) != null;
			}
		});
		return started[0];
	}

	/** Starts ActPersonalCenter and waits for its orders tab (full mode) to show the new orders. */
	private static ActivityController<ActPersonalCenter> center(Intent intent) {
		final ActivityController<ActPersonalCenter> pc = Robolectric.buildActivity(ActPersonalCenter.class, intent).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list(pc.get().findViewById(R.id.dfc_viewpager), 1001) != null;
			}
		});
		return pc;
	}

	/** The sn of each row of the pager's list that shows sn, or null. */
	private static String list(View v, int sn) {
		if (v instanceof ListView) {
			ListView lv = (ListView) v;
			StringBuilder sns = new StringBuilder(",");
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				View row = lv.getAdapter().getView(i, null, lv);
				sns.append(((TextView) row.findViewById(R.id.iol_tv_sn)).getText()).append(',');
			}
			return sns.indexOf("," + sn + ",") >= 0 ? sns.toString() : null;
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String sns = list(((ViewGroup) v).getChildAt(i), sn);
				if (sns != null) {
					return sns;
				}
			}
		}
		return null;
	}

	/** Sends what the push service sends for a custom message. */
	private static void push(String action, String extra) {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(action).addCategory(app.getPackageName()).setPackage(app.getPackageName());
		intent.putExtra(JPushInterface.EXTRA_MESSAGE, "new order");
		intent.putExtra(JPushInterface.EXTRA_EXTRA, extra);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pushedOrderLandsOnFullModeTab0() {
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("cn.jpush.android.stand_in",
				Context.MODE_PRIVATE).getBoolean("init", false));
		final View vp = center(centerIntent()).get().findViewById(R.id.dfc_viewpager);
		final long id = backend.addOrder(41);
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"id\":" + id + ",\"type\":60,\"courId\":" + id + "}");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return backend.calls("order/getCourItem") == 1 && list(vp, (int) (id % 10000)) != null;
			}
		});
		// appended to tab 0 (the new orders, 1001-1004 newest first)
		assertEquals(",1004,1003,1002,1001," + id % 10000 + ",", list(vp, 1001));
	}

	@Test
	public void otherMessagesAndPushesWithoutHandlerAreDropped() {
		Intent intent = centerIntent();
		ActivityController<ActPersonalCenter> pc = center(intent);
		long id = backend.addOrder(42);
		String order = "{\"id\":" + id + ",\"type\":60,\"courId\":" + id + "}";
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, order);
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, null);
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"courId\":" + id + "}");
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "new order");
		// the fragment's view destroyed: it is no longer the handler
		pc.pause().stop().destroy();
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, order);

		// a later push reaches the new handler, and it alone was fetched (the first order came
		// with the list)
		final View vp = center(intent).get().findViewById(R.id.dfc_viewpager);
		final long id2 = backend.addOrder(43);
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"id\":" + id2 + ",\"type\":60,\"courId\":" + id2 + "}");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list(vp, (int) (id2 % 10000)) != null;
			}
		});
		assertEquals(1, backend.calls("order/getCourItem"));
	}
}
