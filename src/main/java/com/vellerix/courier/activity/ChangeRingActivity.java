/*
 * Lets the user switch vibration on or off and pick one of six notification sounds, saving both as
 * ints in the private preferences file "PreSetting" under "Vibrator" and "Ring" and marking each
 * chosen row with a visible image. onCreate gets the vibrator and the preferences, reads the saved
 * values and shows them through the two-argument Show methods, which only toggle images. Row
 * clicks go to onClickCallBack, which uses the one-argument Show methods to move the mark and
 * preview the choice, then writes the value. A sound preview is posted as a test notification that
 * also applies the saved vibration setting and a green light.
 */
package com.vellerix.courier.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.seldevan.common.activity.BaseAct;
import com.vellerix.courier.R;

import net.duohuo.dhroid.ioc.annotation.InjectView;

public final class ChangeRingActivity extends BaseAct {

	 /**
	  * Each row's click attribute names onClickCallBack, which tells the rows apart by view id.
	  */
	 @InjectView(id = R.id.id_rela_no_vibrator,click="onClickCallBack")
	private RelativeLayout RelaNoVibrator;
	// 震动
	 @InjectView(id = R.id.id_rela_is_vibrator,click="onClickCallBack")
	private RelativeLayout RelaIsVibrator;
	 @InjectView(id = R.id.id_rela_ring_defult,click="onClickCallBack")
	// 默认手机通知提示音
	private RelativeLayout RelaRingDefult;
	// 悠然
	 @InjectView(id = R.id.id_rela_ring_nature,click="onClickCallBack")
	private RelativeLayout RelaRingNature;
	// 经典
	 @InjectView(id = R.id.id_rela_ring_apple,click="onClickCallBack")
	private RelativeLayout RelaRingApple;
	// 短信
	 @InjectView(id = R.id.id_rela_ring_message,click="onClickCallBack")
	private RelativeLayout RelaRingMessage;
	// 边边购
	 @InjectView(id = R.id.id_rela_ring_bbg,click="onClickCallBack")
	private RelativeLayout RelaRingBbg;
	// 无提示音
	 @InjectView(id = R.id.id_rela_no_ring,click="onClickCallBack")
	private RelativeLayout RelaNoRing;

	 @InjectView(id = R.id.id_image_no_vibrator)
	private ImageView ImageNoVibrator;

	 @InjectView(id = R.id.id_image_is_vibrator)
	private ImageView ImageIsVibrator;

	 @InjectView(id = R.id.id_image_ring_defult)
	private ImageView ImageRingDefult;

	 @InjectView(id = R.id.id_image_ring_nature)
	private ImageView ImageRingNature;

	 @InjectView(id = R.id.id_image_ring_apple)
	private ImageView ImageRingApple;

	 @InjectView(id = R.id.id_image_ring_message)
	private ImageView ImageRingMessage;

	 @InjectView(id = R.id.id_image_ring_bbg)
	private ImageView ImageRingBbg;

	 @InjectView(id = R.id.id_image_no_ring)
	private ImageView ImageNoRing;

	private SharedPreferences PreSetting;
	private int VibratorSetting;
	private int RingSetting;
	private Vibrator vibrator;// 震动

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changering);
		// initview must come first, because readSetting reads PreSetting, which initview assigns.
		initview();
		readSetting();
		// Startup uses the two-argument overloads, so restoring the saved choice shows the mark
		// without vibrating or playing a sound; their flag argument is ignored.
		ShowVibratorSelect(VibratorSetting,0);
		ShowRingSelect(RingSetting,0);
	}

	/**
	 * @param index
	 *            选择索引
	 */
	private void ShowVibratorSelect(int index,int flag) {
		ImageNoVibrator.setVisibility(View.GONE);
		ImageIsVibrator.setVisibility(View.GONE);
		// Only 0 means off; any other stored value marks vibration as on.
		if (index == 0) {
			ImageNoVibrator.setVisibility(View.VISIBLE);
		} else {
			ImageIsVibrator.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 
	 * @param index
	 *            选择索引
	 */
	private void ShowRingSelect(int index,int flag) {
		ImageRingDefult.setVisibility(View.GONE);
		ImageRingNature.setVisibility(View.GONE);
		ImageRingApple.setVisibility(View.GONE);
		ImageRingMessage.setVisibility(View.GONE);
		ImageRingBbg.setVisibility(View.GONE);
		ImageNoRing.setVisibility(View.GONE);
		// An index outside 0 to 5 leaves every sound mark hidden.
		if (index == 0) {
			ImageRingDefult.setVisibility(View.VISIBLE);
		} else if (index == 1) {
			ImageRingNature.setVisibility(View.VISIBLE);
		} else if (index == 2) {
			ImageRingApple.setVisibility(View.VISIBLE);
		} else if (index == 3) {
			ImageRingMessage.setVisibility(View.VISIBLE);
		} else if (index == 4) {
			ImageRingBbg.setVisibility(View.VISIBLE);
		} else if (index == 5) {
			ImageNoRing.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 读取设置
	 */
	private void readSetting() {
		// Both settings default to 0 when nothing has been saved: vibration off and the first
		// sound.
		VibratorSetting = PreSetting.getInt("Vibrator", 0);
		RingSetting = PreSetting.getInt("Ring", 0);
	}
	/**
	 * 写入Vibrator
	 */
	private void WriteVibrator(int i) {
		SharedPreferences.Editor edit = PreSetting.edit();// 保存
		edit.putInt("Vibrator", i);
		// commit writes synchronously before returning, and its boolean result is ignored.
		edit.commit();
	}

	/**
	 * 写入Ring
	 */
	private void WriteRing(int i) {
		SharedPreferences.Editor edit = PreSetting.edit();// 保存
		edit.putInt("Ring", i);
		edit.commit();
	}

	/**
	 * 
	 * @param index
	 *            选择索引
	 */
	private void ShowRingSelect(int index) {
		// Index 5 leaves rawId at 0: no ring, so no preview is posted.
		int rawId = 0;
		ImageRingDefult.setVisibility(View.GONE);
		ImageRingNature.setVisibility(View.GONE);
		ImageRingApple.setVisibility(View.GONE);
		ImageRingMessage.setVisibility(View.GONE);
		ImageRingBbg.setVisibility(View.GONE);
		ImageNoRing.setVisibility(View.GONE);
		// Each branch pairs a row's mark with the raw resource that notifyTest plays as the
		// preview.
		if (index == 0) {
			ImageRingDefult.setVisibility(View.VISIBLE);
			Uri uri = Uri.parse("android.resource://" + context.getPackageName()
					+ "/" + R.raw.notification_ring);
			rawId = R.raw.notification_ring;
		} else if (index == 1) {
			ImageRingNature.setVisibility(View.VISIBLE);
			Uri uri = Uri.parse("android.resource://" + context.getPackageName()
					+ "/" + R.raw.nature);
			rawId = R.raw.nature;
		} else if (index == 2) {
			ImageRingApple.setVisibility(View.VISIBLE);
			Uri uri = Uri.parse("android.resource://" + context.getPackageName()
					+ "/" + R.raw.apple);
			rawId = R.raw.apple;
		} else if (index == 3) {
			ImageRingMessage.setVisibility(View.VISIBLE);
			Uri uri = Uri.parse("android.resource://" + context.getPackageName()
					+ "/" + R.raw.mesage_long);
			rawId = R.raw.mesage_long;
		} else if (index == 4) {
			ImageRingBbg.setVisibility(View.VISIBLE);
			Uri uri = Uri.parse("android.resource://" + context.getPackageName()
					+ "/" + R.raw.message_short);
			rawId = R.raw.message_short;
		} else if (index == 5) {
			ImageNoRing.setVisibility(View.VISIBLE);
		}
		// Exceptions from posting the preview are dropped, so onClickCallBack still goes on to
		// WriteRing and saves the choice.
		try {
			if (rawId != 0)
				notifyTest(rawId);
		} catch (Exception e) {
		}

	}

	/**
	 * @param index
	 *            选择索引
	 */
	private void ShowVibratorSelect(int index) {
		ImageNoVibrator.setVisibility(View.GONE);
		ImageIsVibrator.setVisibility(View.GONE);
		if (index == 0) {
			ImageNoVibrator.setVisibility(View.VISIBLE);
		} else {
			// Choosing vibration also previews it: no initial delay, then three 600 ms pulses with
			// 300 ms gaps, 2400 ms in all, and repeat index -1 plays the pattern once.
			ImageIsVibrator.setVisibility(View.VISIBLE);
			// 开启震动效果
			vibrator.vibrate(new long[] { 0, 600, 300, 600, 300, 600, }, -1);// 震动三次
		}
	}

	private void initview() {
		// Used only for the vibration preview; notification previews vibrate through the
		// notification itself.
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		PreSetting = getSharedPreferences("PreSetting",
				Context.MODE_PRIVATE);
		
		
	}

	/**
	 * Every case shows and previews before it saves, so a sound preview uses the last saved
	 * vibration setting, which the vibration rows always write at once.
	 */
	public void onClickCallBack(View view) {
		switch (view.getId()) {
		case R.id.id_rela_no_vibrator:
			ShowVibratorSelect(0);
			WriteVibrator(0);
			break;
		case R.id.id_rela_is_vibrator:
			ShowVibratorSelect(1);
			WriteVibrator(1);
			break;
		case R.id.id_rela_ring_defult:
			ShowRingSelect(0);
			WriteRing(0);
			break;
		case R.id.id_rela_ring_nature:
			ShowRingSelect(1);
			WriteRing(1);
			break;
		case R.id.id_rela_ring_apple:
			ShowRingSelect(2);
			WriteRing(2);
			break;
		case R.id.id_rela_ring_message:
			ShowRingSelect(3);
			WriteRing(3);
			break;
		case R.id.id_rela_ring_bbg:
			ShowRingSelect(4);
			WriteRing(4);
			break;
		case R.id.id_rela_no_ring:
			ShowRingSelect(5);
			WriteRing(5);
			break;

		default:
			break;
		}
	}

	private void notifyTest(int ringId) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder b = new Notification.Builder(this);
		b.setContentInfo("新订单");
		b.setContentText("您有新的边边购订单");
		b.setContentTitle("您有新的边边购订单");
		b.setSmallIcon(R.drawable.ic_launcher);
		b.setTicker("新消息");
		// Tapping the preview removes it.
		b.setAutoCancel(true);
		b.setWhen(System.currentTimeMillis());
		Notification n = b.build();
		// Pattern: no delay, 1000 ms on, 1000 ms off, 1000 ms on; none while vibration is off.
		n.vibrate = PreSetting.getInt("Vibrator", 0) == 0 ? null : new long[] { 0, 1000, 1000, 1000 };
		// 参数一：灯光颜色 参数二：亮持续的时间（毫秒） 参数三：灭持续的时间（毫秒）
		n.ledARGB = Color.GREEN;
		n.ledOnMS = 1000;
		n.ledOffMS = 1000;
		// The ledARGB, ledOnMS and ledOffMS values take effect only with FLAG_SHOW_LIGHTS set.
		n.flags |= Notification.FLAG_SHOW_LIGHTS;

		// Builds an android.resource URI from the package name and the raw resource id, so the
		// preview plays the app's own sound file.
		Uri path = Uri.parse("android.resource://" + context.getPackageName()
				+ "/" + ringId);
		n.sound = path;

		/* No default vibration, so the pattern above (or none) applies. */
		n.defaults = 0;
		// The fixed id 1 makes each new preview replace the previous one instead of stacking.
		nm.notify(1, n);
	}
}
