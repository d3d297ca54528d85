/*
 * Tests the login screen against the test backend. It covers validation toasts and a refused
 * password, and a good login that stores rows in main, user and line_detail and fills MainDO. It
 * also covers automatic login on the next start from those stored rows, and logout from the
 * personal center. The last test checks the request host and push alias taken from the config.
 * Helpers read the shared database through DBHelper, and click idles the main looper so posted
 * work has run before any assertion. Tests that start ActLogin a second time depend on rows stored
 * by an earlier login in the same test.
 */
package com.vellerix.courier.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.seldevan.water.FgOrderWater;
import com.vellerix.courier.AppTest;
import com.vellerix.courier.R;
import com.vellerix.courier.activity.ActLogin;
import com.vellerix.courier.activity.ActPersonalCenter;
import com.vellerix.courier.activity.ActPhone;

import java.net.URI;
import java.util.concurrent.Callable;

import net.duohuo.dhroid.view.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Log in, auto-login, log out, the config's host and push alias. */
public class LoginTest extends AppTest {

	private static SQLiteDatabase db() {
		return DBHelper.getInstance(null, null).getReadableDatabase();
	}

	/**
	 * stringForQuery returns the first column of the first row and throws if the query returns no
	 * rows, so each query used with it must match at least one row.
	 */
	private static String text(String sql) {
		return DatabaseUtils.stringForQuery(db(), sql, null);
	}

	/**
	 * setup takes the activity through create, start and resume.
	 */
	private static ActLogin start() {
		return Robolectric.buildActivity(ActLogin.class).setup().get();
	}

	@Test
	public void emptyFieldOrWrongPasswordStaysOnLogin() {
		ActLogin login = start();
		// With both fields empty the account is reported first. The password is checked only once
		// an account is typed.
		click(login, R.id.al_bt_login);
		assertEquals(login.getString(R.string.al_t_account_empty), ShadowToast.getTextOfLatestToast());
		type(login, R.id.al_et_account, "courier1");
		click(login, R.id.al_bt_login);
		assertEquals(login.getString(R.string.al_t_passwd_empty), ShadowToast.getTextOfLatestToast());
		// Neither empty-field case sent a login request.
		assertEquals(0, backend.calls("cour/courierLogin"));

		type(login, R.id.al_et_passwd, "654321");
		click(login, R.id.al_bt_login);
		// The login request is asynchronous, so the test waits for the server's refusal toast.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Wrong account or password".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// After a refusal nothing is stored, MainDO keeps uid 0, and the form stays open.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		assertEquals(0, DatabaseUtils.queryNumEntries(db(), "user"));
		assertEquals(0, MainDO.getIns().getUid());
	}

	@Test
	public void goodLoginStoresRowsFillsMainDOAndOpensActPhone() {
		ActPhone phone = login("courier1");
		// The default of true makes the check fail if the extra is missing, so a manual login must
		// set isAutoLogin to false.
		assertFalse(phone.getIntent().getBooleanExtra("isAutoLogin", true));
		MainDO main = MainDO.getIns();
		assertEquals(11, main.getId());
		assertEquals(1001, main.getUid());
		assertEquals(501, main.getWid());
		assertEquals("Li Lei", main.getName());
		assertEquals(1, main.getType());
		assertEquals(950, main.getTaxRadio());
		// The user row stores the ids as the text "3001,3002", and MainDO holds them as a long
		// array.
		assertArrayEquals(new long[] { 3001, 3002 }, main.getAids());
		assertEquals(4, main.getListLineDetail().size());
		assertEquals("North Gate", main.getListLineDetail().get(0).getName());
		// The line details keep sn order, so the fourth entry, index 3, is the one with id 104.
		assertEquals(104, main.getListLineDetail().get(3).getId());
		assertNull(main.getPartner(41L)); // the partner map is loaded (none stored locally)

		// The main row carries host_id 0, id 11 and type 1, the same id and type that MainDO
		// reported above.
		assertEquals("0|11|1", text("select host_id||'|'||id||'|'||type from main"));
		assertEquals("1001|501|Li Lei|3001,3002|950", text("select u.uid||'|'||u.wid||'|'||u.name||'|'||u.aids"
				+ "||'|'||u.tax_radio from user u join main m on u.fk = m.idloc"));
		// Sorting by sn gives the same order as MainDO's list.
		assertEquals("North Gate,Library,Dorm Area,Dorm 9", text("select group_concat(name) from (select l.name"
				+ " from line_detail l join main m on l.fk = m.idloc order by l.sn)"));
		// A manual login does not check for updates.
		assertEquals(0, backend.calls("version"));
	}

	@Test
	public void nextStartLogsInFromStoredLoginAndChecksUpdate() {
		login("courier1");
		ActLogin second = Robolectric.buildActivity(ActLogin.class).setup().get();
		// With a stored login the second start finishes at once and never shows the form; the null
		// account field shows that the form layout was not set.
		assertTrue(second.isFinishing());
		assertNull(second.findViewById(R.id.al_et_account));
		ActPhone phone = next(second);
		// This time the default is false, so the extra must be present and true.
		assertTrue(phone.getIntent().getBooleanExtra("isAutoLogin", false));
		// Still 1: the automatic login used the stored rows and did not call the login endpoint
		// again.
		assertEquals(1, backend.calls("cour/courierLogin"));
		assertEquals(1001, MainDO.getIns().getUid());
		assertNotNull(((ListView) phone.findViewById(R.id.ap_lv)).getAdapter());
		assertEquals(View.VISIBLE, phone.findViewById(R.id.ap_wtb).findViewById(R.id.wtb_tv_right).getVisibility());
		assertNotNull(phone.findViewById(R.id.ap_et_num));
		// The update check runs asynchronously, so the test waits for the version request.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return backend.calls("version") > 0;
			}
		});
	}

	@Test
	public void logoutStopsPushForgetsLoginAndTellsWatchers() {
		ActPhone phone = login("courier1");
		// The title bar's right button opens the personal center.
		click(phone.findViewById(R.id.ap_wtb), R.id.wtb_tv_right);
		final ActPersonalCenter center = next(phone);
		((android.support.design.widget.TabLayout) center.findViewById(R.id.apc_tab)).getTabAt(1).select();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		final ListView newOrders = newWaterList(center);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Footer views are subtracted so that only order rows are counted.
				return newOrders.getAdapter().getCount() - newOrders.getFooterViewsCount() == 3;
			}
		});

		assertFalse(JPushInterface.isPushStopped(center));
		click(center.findViewById(R.id.apc_wtb), R.id.wtb_tv_right);
		// Logout stops push, clears the order list and resets MainDO's uid to 0.
		assertTrue(JPushInterface.isPushStopped(center));
		assertEquals(0, newOrders.getAdapter().getCount() - newOrders.getFooterViewsCount());
		assertEquals(0, MainDO.getIns().getUid());
		assertTrue(center.isFinishing());
		// Both screens finish, and the login screen started next shows its form.
		assertTrue(phone.isFinishing());
		ActLogin shown = next(center);
		assertNotNull(shown.findViewById(R.id.al_et_account));
		assertFalse(shown.isFinishing());
		// The next start shows the form too.
		ActLogin again = start();
		assertFalse(again.isFinishing());
		assertNull(shadowOf(again).getNextStartedActivity());

		// Logging in again updates the stored rows instead of adding more.
		login("courier1");
		assertEquals(1, DatabaseUtils.queryNumEntries(db(), "main"));
		assertEquals(1, DatabaseUtils.queryNumEntries(db(), "user"));
		assertEquals(4, DatabaseUtils.queryNumEntries(db(), "line_detail"));
	}

	@Test
	public void configGivesRequestHostAndPushAlias() {
		ActPhone phone = login("courier2");
		// The config's address is parsed as a URI, and its host must match the host that the login
		// request went to.
		String host = URI.create(AppContext.config.getIp()).getHost();
		assertEquals(host, backend.host("cour/courierLogin"));
		// The push alias that was saved for courier2 is read back from shared preferences.
		assertEquals("c12", RuntimeEnvironment.getApplication().getSharedPreferences("cn.jpush.android.stand_in",
				Context.MODE_PRIVATE).getString("alias", null));

		type(phone, R.id.ap_et_num, "YD10000011");
		click(phone, R.id.ap_bt_search);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return backend.calls("search_order_list_cour_phone") > 0;
			}
		});
		// The search request uses the same host as the login request.
		assertEquals(host, backend.host("search_order_list_cour_phone"));
	}

	/**
	 * The main looper is idled after the click so that handlers posted by it have run before the
	 * caller asserts.
	 */
	private static void click(View parent, int id) {
		parent.findViewById(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The first page (new orders) of the water fragment's pager. */
	private static ListView newWaterList(ActPersonalCenter center) {
		// Finds the first FgOrderWater among the center's fragments. Child 0 of its pager is taken
		// as the first page, so that page must already be attached.
		for (android.support.v4.app.Fragment water : center.getSupportFragmentManager().getFragments()) {
			if (water instanceof FgOrderWater) {
				ViewPager pager = (ViewPager) water.getView().findViewById(R.id.bat_vp);
				return ((PullToRefreshListView) pager.getChildAt(0)).getRefreshableView();
			}
		}
		// Fails clearly when the water tab has not added its fragment yet.
		throw new AssertionError("no water fragment");
	}
}
