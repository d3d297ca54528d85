package com.seldevan.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.seldevan.common.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共工具。getString needs the application context: BbgApplication.onCreate calls init(this).
 */
public class MyUtils {

	private static Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static String getString(int resId) {
		return appContext.getString(resId);
	}

	/** True when value has any of the bits of flag, e.g. and(tag, 2). */
	public static boolean and(int value, int flag) {
		return (value & flag) != 0;
	}

	/** The calendar's day as yyyyMMdd, e.g. 20240105. */
	public static int getDay(Calendar cld) {
		return cld.get(Calendar.YEAR) * 10000 + (cld.get(Calendar.MONTH) + 1) * 100
				+ cld.get(Calendar.DAY_OF_MONTH);
	}

	/** "yyyy-MM-dd HH:mm" */
	public static String getFormatDate(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	/**
	 * Expected delivery time: null when there is none (0, immediate delivery); "HH:mm" when it is
	 * on the day of orderTime, otherwise "MM-dd HH:mm".
	 */
	public static String getTimeExpe(long timeExpe, long orderTime) {
		if (timeExpe <= 0)
			return null;
		Calendar cldExpe = Calendar.getInstance();
		cldExpe.setTimeInMillis(timeExpe);
		Calendar cldOrder = Calendar.getInstance();
		cldOrder.setTimeInMillis(orderTime);
		if (getDay(cldExpe) == getDay(cldOrder))
			return new SimpleDateFormat("HH:mm").format(new Date(timeExpe));
		return new SimpleDateFormat("MM-dd HH:mm").format(new Date(timeExpe));
	}

	/**
	 * Starts the app again from its launcher activity in a fresh task, which closes the current
	 * activities.
	 */
	public static void restart(Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * 输入密码弹出框. An empty password is refused with a toast and the dialog stays open;
	 * otherwise the dialog closes and callback gets the JSONObject {"passwd": password}.
	 */
	public static void showDialogPasswd(final Context context, final CallbackBbg callback) {
		final EditText et = new EditText(context);
		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		et.setHint(R.string.cm_et_hint_passwd);
		final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.cm_dt_passwd)
				.setView(et).setPositiveButton(R.string.confirm, null)
				.setNegativeButton(R.string.cancel, null).create();
		dialog.show();
		// Bound after show() so an empty password leaves the dialog open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String passwd = et.getText().toString();
				if (passwd.length() == 0) {
					Toast.makeText(context, R.string.cm_t_passwd_null, Toast.LENGTH_SHORT).show();
					return;
				}
				dialog.dismiss();
				JSONObject jo = new JSONObject();
				try {
					jo.put("passwd", passwd);
				} catch (JSONException e) {
				}
				callback.suc(jo);
			}
		});
	}
}
