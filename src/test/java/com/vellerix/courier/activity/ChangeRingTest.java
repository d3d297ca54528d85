/*
 * Opens the ring settings screen from the fourth tab of the personal center and checks that each
 * choice moves the check mark in its group. Each choice is stored in the "PreSetting" preferences,
 * a vibration choice sets the vibrator pattern, and a ring choice posts a preview notification
 * with that sound. Reopening the screen reads the stored choices back without previewing again.
 */
package com.vellerix.courier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.vellerix.courier.AppTest;
import com.vellerix.courier.R;

import org.junit.Test;

/** Ring settings (ChangeRingActivity from MainTab04). */
public class ChangeRingTest extends AppTest {
	/**
	 * Indexes 0 and 1 are the vibration marks and 2 to 7 are the ring marks; marks() reports
	 * positions in this order.
	 */
	private static final int[] MARKS = { R.id.id_image_no_vibrator, R.id.id_image_is_vibrator,
			R.id.id_image_ring_defult, R.id.id_image_ring_nature, R.id.id_image_ring_apple,
			R.id.id_image_ring_message, R.id.id_image_ring_bbg, R.id.id_image_no_ring };

	/** The shown check marks, by their index in MARKS. */
	private static String marks(Activity ring) {
		StringBuilder sb = new StringBuilder();
		// One digit is added for each visible mark, so "02" means no vibration and the default
		// ring are marked.
		for (int i = 0; i < MARKS.length; i++) {
			if (ring.findViewById(MARKS[i]).getVisibility() == View.VISIBLE) {
				sb.append(i);
			}
		}
		return sb.toString();
	}

	private static ChangeRingActivity open(Activity pc) {
		click(pc, R.id.mt4_tv_change_ring);
		return next(pc);
	}

	@Test
	public void choiceMovesMarkIsSavedPreviewedAndRestored() {
		Activity phone = login("courier1");
		click(phone, R.id.wtb_tv_right);
		ActPersonalCenter pc = next(phone);
		((TabLayout) pc.findViewById(R.id.apc_tab)).getTabAt(3).select();
		shadowOf(Looper.getMainLooper()).idle();

		ChangeRingActivity ring = open(pc);
		NotificationManager nm = (NotificationManager) ring.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("02", marks(ring));
		assertEquals(0, shadowOf(nm).size());

		click(ring, R.id.id_rela_is_vibrator);
		click(ring, R.id.id_rela_ring_apple);
		assertEquals("14", marks(ring));
		// Choosing vibration leaves a pattern on the vibrator service, and its second element,
		// 600, is checked.
		assertEquals(600, shadowOf((Vibrator) ring.getSystemService(Context.VIBRATOR_SERVICE)).getPattern()[1]);
		Notification n = shadowOf(nm).getNotification(1);
		// The preview notification with id 1 carries the apple raw resource as its sound URI.
		assertEquals("android.resource://com.vellerix.courier/" + R.raw.apple, n.sound.toString());
		assertEquals(1, ring.getSharedPreferences("PreSetting", Context.MODE_PRIVATE).getInt("Vibrator", 0));
		assertEquals(2, ring.getSharedPreferences("PreSetting", Context.MODE_PRIVATE).getInt("Ring", 0));

		// reopening restores the marks without a new preview
		nm.cancelAll();
		ring = open(pc);
		assertEquals("14", marks(ring));
		assertNull(shadowOf(nm).getNotification(1));

		click(ring, R.id.id_rela_no_vibrator);
		click(ring, R.id.id_rela_no_ring);
		assertEquals("07", marks(ring));
		// Opening the screen once more shows that the last two choices were stored.
		assertEquals("07", marks(open(pc)));
	}
}
