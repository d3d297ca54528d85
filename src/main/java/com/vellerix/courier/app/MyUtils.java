/*
 * Adds courier-app helpers to the shared common MyUtils: string checks, call, dial and SMS
 * intents, descending insertion by sn, conversion between decimal text and whole hundredths, date
 * formatting, phone-number checks and a new-order alert. The two arrival dialogs check their
 * fields with getMsgThing and getMsgDateTimeCannotEmpty and put the values in a map. rqSendMsgWx
 * then posts that map to NetUrlBbg.WX_SEND_MSG through NetBbg. If the send fails, it offers call
 * and sendSms so the user can reach the number directly.
 */
package com.vellerix.courier.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.seldevan.base.BaseSn;
import com.seldevan.base.OrderBuyerDOBase;
import com.vellerix.courier.utils.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.vellerix.courier.R;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyUtils extends com.seldevan.common.util.MyUtils {
	
	/**
	 * True only for null or exactly ""; this check does not trim, while notEmpty does, so for "  "
	 * both isEmpty and notEmpty return false.
	 */
	public static boolean isEmpty(String str) {
		return null == str || "".equals(str);
	}
	public static boolean notEmpty(String str) {
		return null != str && str.trim().length() > 0;
	}
	
	/**
	 * Serializes the whole map as one JSON string under the single key "data": a map holding id 5
	 * becomes a map whose data entry is the text {"id":5}.
	 */
	public static Map<String, Object> packPostData(Map<String, Object> map) {
		JSONObject jo = new JSONObject(map);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("data", jo.toString());
		return params;
	}
	
	/**
	 * Calls at once with ACTION_CALL, which needs CALL_PHONE. If the permission is missing, it
	 * requests it with request code 23 and shows a toast instead of calling, so call must be
	 * invoked again after the grant. That branch casts context to Activity, so a non-Activity
	 * context throws ClassCastException there.
	 */
	public static void call(final Context context, String tel) {
		if (tel == null)
			Toast.makeText(context, R.string.t_tel_null, Toast.LENGTH_SHORT).show();
		else if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions((Activity) context, new String[] {Manifest.permission.CALL_PHONE}, 23);
			Toast.makeText(context, R.string.t_tel_permission, Toast.LENGTH_LONG).show();
		} else {
			// 用intent直接拨打电话
			Uri uri = Uri.parse("tel:" + tel);
			Intent call = new Intent();
			call.setAction(Intent.ACTION_CALL);
			call.setData(uri);
			context.startActivity(call);
		}
	}
	public static void dial(Context context, String tel) {
		if (tel == null)
			Toast.makeText(context, R.string.t_tel_null, Toast.LENGTH_SHORT).show();
		else {// 以下直接弹框让用户确认，因此不需要动态申请权限操作
			// 用intent启动拨打电话
			Uri uri = Uri.parse("tel:" + tel);
			Intent call = new Intent();// 跳转到拨号界面
			call.setAction(Intent.ACTION_DIAL);
			call.setData(uri);
			context.startActivity(call);
		}
	}
	
	/**
	 * Opens an SMS composer addressed to tel through ACTION_SENDTO; unlike call and dial, tel is
	 * not checked for null.
	 */
	public static void sendSms(Context context, String tel) {
		Uri smsUri = Uri.parse("smsto:" + tel);
		Intent sms = new Intent(Intent.ACTION_SENDTO, smsUri);
		context.startActivity(sms);
	}

	/**
	 * Keeps the list ordered by sn from high to low, and the list must already be in that order.
	 * ins goes before the first element whose sn is smaller, so it lands after any equal sn, or at
	 * the end when none is smaller. For sns 9, 5, 2, inserting 5 stops at index 2 and gives 9, 5,
	 * 5, 2. Returning straight after the add keeps the for-each iterator from advancing over the
	 * changed list.
	 */
	public static <T extends BaseSn> void addToListSnDesc(List<T> list, T ins) {
		int sn = ins.getSn();
		int i = 0;
		for (T tmp : list) {
			if (tmp.getSn() < sn) {
				list.add(i, ins);
				return;
			} else
				i++;
		}
		list.add(ins);
	}

	/**
	 * Builds text with exactly two decimals from Float.toString; index counts the dot plus the
	 * digits after it. "3.25" gives 3 and is kept, and "3.5" gives 2, so a "0" is appended to make
	 * "3.50". "3.256" gives 4, so s is cut with (int)(325.6)/100f = 3.25 and formatted again; the
	 * cut truncates rather than rounds.
	 */
	public static StringBuilder parseDot2(float s) {
		String tmp = Float.toString(s);
		int index = tmp.length() - tmp.indexOf('.');
		StringBuilder rs = new StringBuilder();
		if (index == 3)
			rs.append(tmp);
		else if (index < 3)
			rs.append(tmp).append("0");
		else {
			rs = parseDot2((int)(s * 100) / 100f);
		}
		return rs;
	}

	/**
	 * 解析编辑框里内容
	 */
	public static Integer getIntValue(EditText et) {
		String s = et.getText().toString().trim();
		return getIntValue(s);
	}

	/**
	 * Turns decimal text into whole hundredths, rounded: "12.5" gives 1250 and "3" gives 300.
	 * Empty text gives null, and non-numeric text makes Float.parseFloat throw
	 * NumberFormatException.
	 */
	public static Integer getIntValue(String tmp) {
		return tmp.equals("") ? null : Math.round(Float.parseFloat(tmp) * 100);
	}

	/**
	 * Midnight at the start of today in the device's default time zone, as epoch milliseconds.
	 */
	public static long getTodayBegin() {
		Calendar calender = Calendar.getInstance();
		calender.set(Calendar.HOUR_OF_DAY, 0);
		calender.set(Calendar.MINUTE, 0);
		calender.set(Calendar.SECOND, 0);
		calender.set(Calendar.MILLISECOND, 0);
		return calender.getTimeInMillis();
	}
	
	/**
	 * Zero or negative times give null; any other time gives hour and minute on a 24-hour clock.
	 */
	public static String formatTime(long time){
		if (time <= 0)
			return null;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
		return simpleDateFormat.format(new Time(time));
	}
	/**
	 * format takes the long directly because DateFormat.format(Object) reads a Number as epoch
	 * milliseconds; a new formatter per call means none is shared between threads.
	 */
	public static String formatDateNoYear(long date){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd HH:mm");
		return simpleDateFormat.format(date);
	}
	public static String formatDate(long date){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return simpleDateFormat.format(date);
	}

	public static String getFormatDateNoTime(long date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return simpleDateFormat.format(new Date(date));
	}
	/**
	 * Whole values lose their decimals: 12.0f gives "12", while 12.5f stays "12.5".
	 */
	@Deprecated
	public static String parse(float s) {
		String sTemp = ""+s;
		//整数去小数
		if(sTemp.endsWith(".0")){
			sTemp = sTemp.replace(".0", "");
		}
		return sTemp;
	}
	/**
	 * Turns hundredths back into decimal text: 1250 gives "12.5" and 1200 gives "12".
	 */
	public static String getRealValue(int value) {
		return parse(value / 100f);
	}

	/**
	 * Null or negative gives ""; 0 gives "0".
	 */
	public static String getRealValue(Integer value) {
		return value != null && value > -1 ? parse(value / 100f) : "";
	}

	/**
	 * Accepts three shapes, checked in order. The first is eleven characters matching [0,1]
	 * followed by digits. The second is twelve characters starting with 0 that split on one hyphen
	 * into 3 and 8 digits, or 4 and 7; without a hyphen the split has one part, so this branch
	 * fails. The third is seven or eight digits not starting with 0.
	 */
	public static boolean isPhonenum(String contact) {
		boolean ret = false;
		int length = contact.length();
		if (contact.matches("[0,1][0-9]+") && length == 11) { // 手机号
			ret = true;
		} else if (contact.matches("[0][0-9]+[-]?[0-9]+") && length == 12) {
			String[] s = contact.split("-");
			if (s.length == 2 && (s[0].length() == 3 && s[1].length() == 8 || s[0].length() == 4 && s[1].length() == 7))
				ret = true;
		} else if (contact.matches("[1-9][0-9]+") && (contact.length() > 6 && contact.length() < 9)) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Posts a status-bar notification with the given title and message, then plays
	 * notification_ring through its own MediaPlayer.
	 */
	public static void alertVoice(Context context, String title, String msg){
		 //实例化系统的通知管理器
        NotificationManager manger = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        //设置提示信息
        builder.setContentInfo("您有新的优选订单");
        //设置内容信息
        builder.setContentText(msg);
        //设置标题
        builder.setContentTitle(title);
        //设置图标
        builder.setSmallIcon(R.drawable.ic_launcher);
        //设置滚动提示信息
        builder.setTicker("您有新的优选订单");
        //设置可清除
        builder.setAutoCancel(true);
        //设置通知时间
        builder.setWhen(System.currentTimeMillis());
        Notification notification = builder.build();
        // The vibration pattern starts at once, vibrates 1000 ms, pauses 1000 ms and vibrates 1000
        // ms; the LED blinks green 1000 ms on and 1000 ms off once FLAG_SHOW_LIGHTS is set.
        notification.vibrate = new long[]{0, 1000, 1000, 1000};
        notification.ledARGB= 0xFF00FF00;
        notification.ledOnMS= 1000;
        notification.ledOffMS= 1000;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/2131099652");
        notification.sound = uri; // 设置本地播放声音
        notification.defaults = Notification.DEFAULT_VIBRATE; // 应用默认振动
        // The id is fixed at 1, so each alert replaces the previous one.
        manger.notify(1, notification); // 发送状态栏消息通知
        MediaPlayer mp = MediaPlayer.create(context, R.raw.notification_ring); // 连接上资源并进行初始化
        // No reference to mp is kept, so this listener is the only place the player is released.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { // 播放完释放
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
	}
	
	/**
	 * 送达微信消息
	 */
	public static final void showDialogSendMsgOrderArrive(final Context mContext, final OrderBuyerDOBase order, final CallbackBbg callback) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.wxmsg_order_arrive, null);
		final EditText etAddr = (EditText) v.findViewById(R.id.tdm_et_addr);
		final EditText etRemark = (EditText) v.findViewById(R.id.tdm_et_remark);
		etAddr.setText(order.getAddr());
		etAddr.setSelection(etAddr.length());
		// Both button listeners are null here, and the positive one is replaced after show(),
		// because getButton returns the button only once the dialog is shown. The replacement
		// keeps the dialog open when a check fails, instead of the default handler dismissing it.
		final AlertDialog dialogArrive = new AlertDialog.Builder(mContext).setTitle(R.string.tdm_dt).setView(v)
				.setPositiveButton(R.string.confirm, null).setNegativeButton(R.string.cancel, null).create();
		dialogArrive.show();
		dialogArrive.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each check shows its own toast and returns null on failure, so the request is
				// built only when every field passes.
				String addr = getMsgThing(etAddr, R.string.tdm_tv_addr);
				if (addr != null) {
					String remark = getMsgThing(etRemark, R.string.wmt_tv_descr);
					if (remark != null) {
						Map<String, Object> data = new HashMap<String, Object>();
						data.put("id", order.getId());
						data.put("type", order.getType());
						data.put("addr", addr);
						data.put("descr", remark);
						// The dialog closes and the callback runs as soon as the request is handed
						// off, without waiting for the server; rqSendMsgWx reports the result.
						rqSendMsgWx(mContext, 4, "courArrive", data, order.getTel());
						dialogArrive.dismiss();
						if (callback != null)
							callback.suc(null);
					}
				}
			}
		});
	}
	/**
	 * 饮用水送达微信通知
	 */
	public static final void showDialogSendMsgWaterArrive(final Context mContext, final OrderBuyerDOBase order, final CallbackBbg callback) {
		// Follows the same flow as showDialogSendMsgOrderArrive, but the time field is prefilled
		// from the current clock and must still match the layout that getMsgDateTimeCannotEmpty
		// checks.
		View v = LayoutInflater.from(mContext).inflate(R.layout.wxmsg_water_arrive, null);
		final EditText etType = (EditText) v.findViewById(R.id.wwa_et_type);
		final EditText etTime = (EditText) v.findViewById(R.id.wwa_et_time);
		final EditText etAddr = (EditText) v.findViewById(R.id.wwa_et_addr);
		etTime.setText(MyUtils.getFormatDate(System.currentTimeMillis()));
		etAddr.setText(order.getAddr());
		etAddr.setSelection(etAddr.length());
		final AlertDialog dialogArrive = new AlertDialog.Builder(mContext).setTitle(R.string.tdm_dt).setView(v)
				.setPositiveButton(R.string.confirm, null).setNegativeButton(R.string.cancel, null).create();
		dialogArrive.show();
		dialogArrive.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String service = getMsgThing(etType, R.string.wwa_tv_type);
				if (service != null) {
					String time = getMsgDateTimeCannotEmpty(etTime, R.string.wwa_tv_time);
					if (time != null) {
						String addr = getMsgThing(etAddr, R.string.wwa_tv_addr);
						if (addr != null) {
							Map<String, Object> data = new HashMap<String, Object>();
							data.put("id", order.getId());
							data.put("type", order.getType());
							data.put("addr", addr);
							// The time goes out under "descr", the key the order form uses for its
							// remark, and the service type goes under "service"; msgType 4 and key
							// courArrive match the order dialog.
							data.put("descr", time);
							data.put("service", service);
							rqSendMsgWx(mContext, 4, "courArrive", data, order.getTel());
							dialogArrive.dismiss();
							if (callback != null)
								callback.suc(null);
						}
					}
				}
			}
		});
	}
	/**
	 * Trimmed text that is empty or longer than 20 characters gets a toast of the field title
	 * followed by the reason, and null is returned; for example, a 21-character entry is rejected.
	 */
	private static final String getMsgThing(EditText et, int residTitle) {
		Resources res = et.getResources();
		String rs = et.getText().toString().trim();
		if (rs.length() == 0) {
			Toast.makeText(et.getContext(),
					new StringBuilder(res.getString(residTitle)).append(res.getString(R.string.t_cannot_null)),
					Toast.LENGTH_SHORT).show();
			rs = null;
		} else if (rs.length() > 20) {
			Toast.makeText(
					et.getContext(),
					new StringBuilder(res.getString(residTitle)).append(res
							.getString(R.string.t_wmt_thing_length_20)), Toast.LENGTH_SHORT).show();
			rs = null;
		}
		return rs;
	}
	/**
	 * Like getMsgThing, but it checks layout instead of length: four digits, hyphen, two digits,
	 * hyphen, two digits, a space, two digits, a colon and two digits. Only the digit layout is
	 * checked, not whether the date exists.
	 */
	private static final String getMsgDateTimeCannotEmpty(EditText et, int residTitle) {
		Resources res = et.getResources();
		String rs = et.getText().toString().trim();
		if (rs.length() == 0) {
			Toast.makeText(et.getContext(),
					new StringBuilder(res.getString(residTitle)).append(res.getString(R.string.t_cannot_null)),
					Toast.LENGTH_SHORT).show();
			rs = null;
		} else if (!rs.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) {
			Toast.makeText(et.getContext(),
					new StringBuilder(res.getString(residTitle)).append(res.getString(R.string.t_datatime_error)),
					Toast.LENGTH_LONG).show();
			rs = null;
		}
		return rs;
	}
	/**
	 * Posts a map of msgType and key → data. On success, it shows t_send_msg_suc with "?" replaced
	 * by the response's data value. On failure, it shows the server msg as a dialog offering call
	 * or sendSms when tel is known, or otherwise as a toast.
	 */
	private static final void rqSendMsgWx(final Context mContext, final int msgType, final String key, final Map<String, Object> data, final String tel) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo))
					Toast.makeText(mContext, MyUtils.getString(R.string.t_send_msg_suc).replace("?", BbgJSONUtil.getString(jo, "data", "1")), Toast.LENGTH_LONG).show();
				else {
					String msg = BbgJSONUtil.getString(jo, "msg");
					if (tel != null) {
						new AlertDialog.Builder(mContext).setTitle(R.string.dt_send_msg_fail).setMessage(msg).setPositiveButton(R.string.tel, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										MyUtils.call(mContext, tel);
									}
								}).setNegativeButton(R.string.cancel, null).setNeutralButton(R.string.msg, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										MyUtils.sendSms(mContext, tel);
									}
								}).create().show();
					} else
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public String urlPath() {
				return NetUrlBbg.WX_SEND_MSG;
			}
			
			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>(3);
				map.put("msgType", msgType);
				map.put(key, data);
				return map;
			}
		});
	}
}
