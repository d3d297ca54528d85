/*
 * Shows the courier's phone orders as rows and drives their status changes against the server.
 * getView fills each recycled row and picks which buttons show from the order's status. One click
 * listener per bind serves the row body, the send button and the received button, dispatching on
 * the view id. Send requests status 65. Received requests status 70: directly for orders that are
 * not TYPE_USER, or after a numeric code check in a dialog for TYPE_USER orders. setStatusRq posts
 * the change and, only on a success reply, updates the bean, saves it through DBOrder and
 * refreshes the list. Tapping the row body calls the order's phone.
 */
package com.vellerix.courier.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.courier.order.DBOrder;
import com.vellerix.courier.R;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.app.MyUtils;
import com.vellerix.courier.bean.OrderBeanCourPhone;
import com.vellerix.courier.utils.MyProperUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

/**
 * 骑手端-订单信息列表（手机客户端）
 */
public final class AdapterOrderPhone extends BaseAdapter {

	private List<OrderBeanCourPhone> listOrder;
	private Context context;
	private LayoutInflater layoutInflater;
	private DBOrder dbOrder;

	public AdapterOrderPhone(Context context, List<OrderBeanCourPhone> list) {
		this.listOrder = list;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		// Kept so setStatusRq can persist a status once the server has accepted it.
		dbOrder = DBOrder.getIns(context);
	}

	@Override
	public int getCount() {
		return listOrder.size();
	}

	@Override
	public Object getItem(int position) {
		return listOrder.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_order_phone,
					null);

			holder.vMain = convertView.findViewById(R.id.iop_v_main);
			holder.tvStatus = (TextView) convertView
					.findViewById(R.id.iop_tv_status);
			holder.tvSn = (TextView) convertView.findViewById(R.id.iop_tv_sn);
			holder.tvTime = (TextView) convertView
					.findViewById(R.id.iop_tv_time);
			holder.tvTotal = (TextView) convertView
					.findViewById(R.id.iop_tv_total);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.iop_tv_name);
			holder.tvTel7 = (TextView) convertView
					.findViewById(R.id.iop_tv_phone_7);
			holder.tvTel4 = (TextView) convertView
					.findViewById(R.id.iop_tv_phone_4);
			holder.tvAddr = (TextView) convertView
					.findViewById(R.id.iop_tv_addr);
			holder.btSend = (Button) convertView.findViewById(R.id.iop_bt_send);
			holder.btReceive = (Button) convertView
					.findViewById(R.id.iop_bt_received);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		OrderBeanCourPhone bean = listOrder.get(position);

		holder.tvTime.setText(MyUtils.formatDateNoYear(bean.getOrderTime()));

		holder.tvTotal.setText("" + bean.getTotal());
		holder.tvName.setText(bean.getName());
		// Trimming keeps trailing spaces out of the four-digit part; the phone must still hold at
		// least four characters, e.g. "12345678901" splits into "1234567" and "8901".
		String contact = bean.getTel().trim();
		holder.tvTel7.setText(contact.substring(0, contact.length() - 4));
		holder.tvTel4.setText(contact.substring(contact.length() - 4));
		holder.tvAddr.setText(bean.getAddr());
		holder.tvSn.setText(bean.getSnText());

		// Every branch sets all three views, because a recycled row would otherwise keep the
		// previous order's state. Status 21 shows both buttons. Status 65 shows only the received
		// button, with the tab_order_3 text, and 70 shows no button, with the tab_order_4 text.
		// Any other status hides send and makes received INVISIBLE, so received still takes up its
		// space.
		switch (bean.getStatus()) {
		case 21:
			holder.btReceive.setVisibility(View.VISIBLE);
			holder.btSend.setVisibility(View.VISIBLE);
			holder.tvStatus.setVisibility(View.GONE);
			break;
		case 65:
			holder.btReceive.setVisibility(View.VISIBLE);
			holder.btSend.setVisibility(View.GONE);
			holder.tvStatus.setVisibility(View.VISIBLE);
			holder.tvStatus.setText(R.string.tab_order_3);
			break;
		case 70:
			holder.btReceive.setVisibility(View.GONE);
			holder.btSend.setVisibility(View.GONE);
			holder.tvStatus.setVisibility(View.VISIBLE);
			holder.tvStatus.setText(R.string.tab_order_4);
			break;
		default:
			holder.btReceive.setVisibility(View.INVISIBLE);
			holder.btSend.setVisibility(View.GONE);
			holder.tvStatus.setVisibility(View.GONE);
			break;
		}

		// The listener holds the bean rather than the position, so a reply that arrives later
		// changes the same object the list displays.
		MyOnClickListener myOnClickListener = new MyOnClickListener(bean);
		holder.vMain.setOnClickListener(myOnClickListener);
		holder.btSend.setOnClickListener(myOnClickListener);
		holder.btReceive.setOnClickListener(myOnClickListener);
		return convertView;
	}

	class ViewHolder {
		View vMain;
		TextView tvStatus;
		TextView tvSn;
		TextView tvTime;
		TextView tvTotal;
		TextView tvName;
		TextView tvTel7;
		TextView tvTel4;
		TextView tvAddr;
		Button btSend;
		Button btReceive;
	}

	/**
	 * Asks for the order's code in a number-only field before finishing a TYPE_USER order; cancel
	 * just closes the dialog.
	 */
	private void showDialog(final OrderBeanCourPhone order) {
		final EditText etCode = new EditText(context);
		etCode.setInputType(InputType.TYPE_CLASS_NUMBER);
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.ap_d_code_title)
				.setView(etCode)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String code = etCode.getText().toString()
										.trim();
								if (MyUtils.notEmpty(code)) {
									// Leading zeros are stripped while keeping at least one digit,
									// which matches the form Integer.toString produces, e.g.
									// "0042" becomes "42" and "000" becomes "0". A mismatch only
									// shows a toast.
									if (Integer.toString(order.getCode()).equals(
											code.replaceFirst("^0+(?=.)", ""))) {// 验证码相等
										setStatusRq(order,
												70,
												R.string.t_operate_finish);
									} else {// 验证码错误
										Toast.makeText(context,
												R.string.ap_t_code_error,
												Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(context,
											R.string.ap_t_code_null,
											Toast.LENGTH_SHORT).show();
								}
							}
						}).create();
		// The keyboard is requested in onShow so the field is already in a shown window when the
		// input method is asked to attach to it.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etCode, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		dialog.show();
	}

	/**
	 * Sends one order's move from its current status to statusChanged, with the current user as
	 * editor, as a JSON string under the data parameter. Only a reply whose code field is 110
	 * changes the bean, the DBOrder row and the list. Any other reply shows the server's message
	 * and leaves the order as it was. resId is the toast shown on success.
	 */
	private void setStatusRq(final OrderBeanCourPhone order,
			final int statusChanged, final int resId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", order.getId());
		map.put("statusPre", order.getStatus());
		map.put("statusEnd", statusChanged);
		map.put("editor", MainDO.getIns().getUid());

		JSONObject jo = new JSONObject(map);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("data", jo.toString());

		String url = MyProperUtil.getUrl(context,
				"set_status");

		DhNet dhNet = new DhNet(url, params);
		dhNet.doPost(new NetTask(context) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (110 == JSONUtil.getInt(response.jSON(),
						"code")) {
					order.setStatus(statusChanged);
					dbOrder.update(order);
					// Rebinding runs the status switch in getView again, so the row's buttons
					// change to match the new status.
					notifyDataSetChanged();
					Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							context,
							JSONUtil.getString(response.jSON(),
									"message"),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private class MyOnClickListener implements View.OnClickListener {

		private OrderBeanCourPhone order;

		public MyOnClickListener(OrderBeanCourPhone order) {
			this.order = order;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iop_bt_send:
				setStatusRq(order, 65,
						R.string.t_operate_cour_arrive);
				break;
			case R.id.iop_bt_received:
				if (order.getType() == OrderBeanCourPhone.TYPE_USER) {
					showDialog(order);
				} else {// 自取
					setStatusRq(order, 70,
							R.string.t_operate_finish);
				}
				break;
			case R.id.iop_v_main:
				// ACTION_CALL dials immediately and needs the CALL_PHONE permission.
				Uri uri = Uri.parse("tel:" + order.getTel());
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_CALL);// 激发Intent.ACTION_CALL；
				intent.setData(uri);// 导航至该对象
				context.startActivity(intent);
				break;
			}
		}
	}
}
