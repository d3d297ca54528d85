/*
 * Tests the delivery-area screen ActAddr, opened from the "mine" page of ActPersonalCenter,
 * against the test backend. The helpers walk the screen's views: tree turns every shown zone check
 * box into text, box finds one box by name, tap clicks a box or its row's arrow, and save posts
 * the checks and confirms the success dialog. The tests cover how checks spread up and down the
 * zone tree, which ids are posted to set_addr, that unsaved edits are dropped on the next visit,
 * that posted ids come back from the stored user row after a restart, and that a save before the
 * zones arrive posts nothing.
 */
package com.seldevan.courier.addr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.vellerix.courier.AppTest;
import com.vellerix.courier.R;
import com.vellerix.courier.activity.ActLogin;
import com.vellerix.courier.activity.ActPersonalCenter;
import com.vellerix.courier.app.MainDO;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Delivery areas (ActAddr from MainTab04), BeanZone's checks, the aids round trip. */
public class AddrTest extends AppTest {
	/**
	 * The checks courier1 sees on the first visit, in tree's format: each zone name followed by +
	 * for checked or - for unchecked.
	 */
	private static final String SAVED = "North Campus- Dorm 5+ Dorm 9+ Library- East Campus- ";

	/** login -> ActPhone -> top bar right text -> ActPersonalCenter -> the "mine" tab. */
	private ActPersonalCenter mine() {
		Activity phone = login("courier1");
		click(phone, R.id.wtb_tv_right);
		ActPersonalCenter pc = next(phone);
		((TabLayout) pc.findViewById(R.id.apc_tab)).getTabAt(3).select();
		// Lets the tab's fragment transaction run, so that MainTab04's view and its area link
		// exist.
		idle();
		return pc;
	}

	private ActAddr open(Activity pc) {
		click(pc, R.id.mt4_tv_addr);
		final ActAddr addr = next(pc);
		// The list adapter is set only after the zone list has arrived, so waiting for it means
		// the zones are ready.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) addr.findViewById(R.id.aa_lv)).getAdapter() != null;
			}
		});
		idle();
		return addr;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown zones in order, each with + (checked) or -. */
	private static String tree(Activity addr) {
		StringBuilder sb = new StringBuilder();
		tree(addr.findViewById(R.id.aa_lv), sb);
		return sb.toString();
	}

	/**
	 * Visits children depth first in layout order and skips check boxes that are not shown, so
	 * zones under a closed parent do not appear.
	 */
	private static void tree(View v, StringBuilder sb) {
		if (v instanceof CheckBox && v.isShown()) {
			sb.append(((CheckBox) v).getText()).append(((CheckBox) v).isChecked() ? "+ " : "- ");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				tree(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	private static CheckBox box(View v, String name) {
		// Returns the first shown check box whose text matches exactly, searching depth first, or
		// null if there is none.
		if (v instanceof CheckBox && v.isShown() && name.equals(((CheckBox) v).getText().toString())) {
			return (CheckBox) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				CheckBox c = box(((ViewGroup) v).getChildAt(i), name);
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	/** Taps the zone's check box (or with arrow its open arrow). */
	private static void tap(Activity addr, String name, boolean arrow) {
		// The arrow is looked up in the check box's parent, which is the zone's row.
		CheckBox cb = box(addr.findViewById(R.id.aa_lv), name);
		(arrow ? ((View) cb.getParent()).findViewById(R.id.aic_tv_arrow) : cb).performClick();
		idle();
	}

	private void save(Activity addr) {
		final int before = backend.calls("set_addr");
		click(addr, R.id.wtb_tv_right);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both a new set_addr call and a showing dialog are needed, because the latest
				// dialog may still be the one from an earlier save.
				return backend.calls("set_addr") > before && ShadowAlertDialog.getLatestAlertDialog() != null
						&& ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(addr.getString(R.string.addr_dm_set_suc), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming the success dialog closes the screen.
		assertTrue(addr.isFinishing());
	}

	private String aids() throws Exception {
		// The ids the backend stored for courier1, as JSON text such as [3000].
		return backend.user("courier1").getJSONArray("aids").toString();
	}

	@Test
	public void savedAreasPostedAndShownAgain() throws Exception {
		ActPersonalCenter pc = mine();
		ActAddr addr = open(pc);
		assertEquals(SAVED, tree(addr));
		// the third child of North Campus checked: the parent is checked and saved in their place
		tap(addr, "Library", false);
		assertEquals("North Campus+ Dorm 5+ Dorm 9+ Library+ East Campus- ", tree(addr));
		save(addr);
		assertEquals("[3000]", aids());

		addr = open(pc);
		// On the new visit, opening North Campus shows the saved parent id brought back as all
		// three children checked.
		tap(addr, "North Campus", true);
		assertEquals("North Campus+ Dorm 5+ Dorm 9+ Library+ East Campus- ", tree(addr));
	}

	@Test
	public void checksCascadeToChildrenAndUpToTheParent() throws Exception {
		ActPersonalCenter pc = mine();
		ActAddr addr = open(pc);
		tap(addr, "North Campus", false);
		assertEquals("North Campus+ Dorm 5+ Dorm 9+ Library+ East Campus- ", tree(addr));
		// Unchecking one child unchecks the parent but leaves its siblings checked.
		tap(addr, "Dorm 9", false);
		assertEquals("North Campus- Dorm 5+ Dorm 9- Library+ East Campus- ", tree(addr));
		// Checking the child again makes the set of children complete, so the parent is checked
		// again.
		tap(addr, "Dorm 9", false);
		assertEquals("North Campus+ Dorm 5+ Dorm 9+ Library+ East Campus- ", tree(addr));
		tap(addr, "North Campus", false);
		assertEquals("North Campus- Dorm 5- Dorm 9- Library- East Campus- ", tree(addr));

		// three levels: a change goes down the whole subtree and up the whole chain
		tap(addr, "East Campus", true);
		tap(addr, "Apartments", true);
		tap(addr, "Lab Building", false);
		tap(addr, "Block A", false);
		// The second block completes Apartments, which in turn completes East Campus, so both are
		// checked without being tapped.
		tap(addr, "Block B", false);
		assertTrue(tree(addr).endsWith("East Campus+ Lab Building+ Apartments+ Block A+ Block B+ "));
		tap(addr, "East Campus", false);
		assertTrue(tree(addr).endsWith("East Campus- Lab Building- Apartments- Block A- Block B- "));
		tap(addr, "East Campus", false);
		assertTrue(tree(addr).endsWith("East Campus+ Lab Building+ Apartments+ Block A+ Block B+ "));
		save(addr);
		// A fully checked subtree is posted as a single id.
		assertEquals("[3010]", aids());

		// one shed off under the checked district: the shed's choice is saved and shown again
		addr = open(pc);
		tap(addr, "East Campus", true);
		tap(addr, "Block A", false);
		// Unchecking Block A unchecks Apartments and East Campus above it, while Lab Building and
		// Block B stay checked.
		assertTrue(tree(addr).endsWith("East Campus- Lab Building+ Apartments- Block A- Block B+ "));
		save(addr);
		// The posted list now has two ids, matching the two zones that are still checked.
		assertEquals("[3011,3014]", aids());
		assertTrue(tree(open(pc)).endsWith("East Campus- Lab Building+ Apartments- Block A- Block B+ "));
	}

	@Test
	public void leavingWithoutSavingRestoresTheSavedChecks() throws Exception {
		ActPersonalCenter pc = mine();
		ActAddr addr = open(pc);
		tap(addr, "Dorm 5", false);
		tap(addr, "Library", false);
		assertEquals("North Campus- Dorm 5- Dorm 9+ Library+ East Campus- ", tree(addr));
		click(addr, R.id.wtb_tv_back);
		assertTrue(addr.isFinishing());

		addr = open(pc);
		assertEquals(SAVED, tree(addr));
		// Nothing was posted, so this visit's checks come from what was saved before.
		assertEquals(0, backend.calls("set_addr"));
		// a saved edit survives the next visit's reset, unsaved ones after it do not
		tap(addr, "Dorm 9", false);
		save(addr);
		addr = open(pc);
		tap(addr, "Library", false);
		click(addr, R.id.wtb_tv_back);
		// Dorm 9 stays unchecked because it was saved, while the unsaved check on Library is gone.
		assertEquals("North Campus- Dorm 5+ Dorm 9- Library- East Campus- ", tree(open(pc)));
	}

	@Test
	public void aidsRoundTripThroughTheUserRow() throws Exception {
		ActPersonalCenter pc = mine();
		ActAddr addr = open(pc);
		tap(addr, "Dorm 9", false);
		tap(addr, "Library", false);
		save(addr);
		// With Dorm 9 unchecked and Library checked, two children of North Campus are checked, so
		// two ids are posted.
		assertEquals("[3001,3003]", aids());
		assertArrayEquals(new long[] { 3001, 3003 }, restart());

		addr = open(pc);
		tap(addr, "Dorm 5", false);
		tap(addr, "Library", false);
		save(addr);
		// When nothing is checked, an empty list is posted.
		assertEquals("[]", aids());
		assertArrayEquals(new long[0], restart());
	}

	@Test
	public void saveBeforeTheZonesLoadedSendsNothing() throws Exception {
		ActPersonalCenter pc = mine();
		// no network: the zone list does not come
		System.setProperty("http.proxyPort", "1");
		click(pc, R.id.mt4_tv_addr);
		ActAddr addr = next(pc);
		waitFor(() -> true);
		click(addr, R.id.wtb_tv_right);
		idle();
		// Points the proxy back at the backend's port so that later requests reach it again.
		System.setProperty("http.proxyPort", Integer.toString(backend.port()));
		assertEquals(0, backend.calls("set_addr"));
		// Nothing is posted and the screen stays open, with no success dialog to close it.
		assertFalse(addr.isFinishing());
	}

	/** The next start logs in from the local database; MainDO's aids are read from the user row. */
	private long[] restart() {
		// Kept so the test can show that the aids are read again rather than kept from before.
		long[] held = MainDO.getIns().getAids();
		Activity login = Robolectric.buildActivity(ActLogin.class).setup().get();
		// The new start must log in by itself from the stored user, which it marks with
		// isAutoLogin.
		assertTrue(shadowOf(login).getNextStartedActivity().getBooleanExtra("isAutoLogin", false));
		assertNotSame(held, MainDO.getIns().getAids());
		return MainDO.getIns().getAids();
	}
}
