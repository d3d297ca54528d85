/*
 * Lists the orders behind one goods line as rows, inflating a fresh view on every call to getView.
 * Each row shows a letter derived from the local order id, the address with an optional prefix and
 * delivery time, the order number, the amount, and the attached items with remarks. The checkbox
 * appears only for orders whose status equals ORDER_STATUS_COUR_ORDER. Tapping a row opens
 * ActOrderDetail. A long press dials the contact of the order the long-press listener looks up in
 * listOrder by position.
 */
package com.vellerix.courier.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.seldevan.courier.order.ActOrderDetail;
import com.seldevan.courier.order.DBOrderGoods;
import com.seldevan.courier.order.OrderStatus;
import com.vellerix.courier.R;

import java.util.List;

public class AdaperStatGoodsOrder extends BaseAdapter {

	private Context mContext;
	private List<DBOrderGoods.BeanStatGoodsOrderItem> listOrder;
	private Resources mResources;

	public AdaperStatGoodsOrder(Context context,
			List<DBOrderGoods.BeanStatGoodsOrderItem> list) {
		mContext = context;
		listOrder = list;
		mResources = mContext.getResources();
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
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// convertView is ignored and a new row is inflated each time, which lets AdapterStat call
		// getView with a null convertView just to measure each row's height.
		View contentView = inflater.inflate(R.layout.item_stat_goods_order,
				null);
		ViewHolder holder = new ViewHolder();
		holder.v = contentView.findViewById(R.id.isgo_v);
		holder.tvSn = (TextView) contentView.findViewById(R.id.isgo_tv_sn);
		holder.tvAddr = (TextView) contentView.findViewById(R.id.isgo_tv_addr);
		holder.tvAmount = (TextView) contentView
				.findViewById(R.id.isgo_tv_amount);
		holder.tvRemark = (TextView) contentView
				.findViewById(R.id.isgo_tv_remark);
		holder.cb = (CheckBox) contentView.findViewById(R.id.isgo_cb);

		// 2. 绑定数据
		DBOrderGoods.BeanStatGoodsOrderItem bean = listOrder.get(position);
		// Turns the local order id into a letter with ASCII arithmetic: the remainder mod 26 plus
		// 65 gives 'A' to 'Z' for non-negative ids, e.g. id 27 gives 1 + 65 = 66, which is 'B'.
		holder.cb.setText("" + (char) (bean.getOrderIdLoc() % 26 + 65));
		// 2.1 配送地址、配送时间
		StringBuilder sbAddr = new StringBuilder();
		// The prefix and the delivery time are added only when present, e.g. prefix "Bldg 3 ",
		// addr "Room 201" and time "12:00" give "Bldg 3 Room 201 12:00" followed by the
		// order_detail_time_range text.
		if (null != bean.getAddrPre()) {
			sbAddr.append(bean.getAddrPre());
		}
		sbAddr.append(bean.getAddr());
		if (null != bean.getCourTime()) {
			// 配送时间
			sbAddr.append(" ").append(bean.getCourTime())
					.append(mResources.getString(R.string.order_detail_time_range));
		}
		holder.tvAddr.setText(sbAddr);
		// 2.2 订单号
		holder.tvSn.setText("" + bean.getSn());
		// 2.3 商品数量
		holder.tvAmount.setText("" + bean.getAmount());
		// 2.4 夹带、备注
		StringBuilder sbComp = new StringBuilder();
		if (bean.getComp() != null) {
			sbComp.append(bean.getComp());
		}
		if (bean.getRemark() != null) {
			sbComp.append(" ").append(bean.getRemark());
		}
		// Trimming removes the leading space left when comp is null and only a remark exists; when
		// both are null the text is empty.
		holder.tvRemark.setText(sbComp.toString().trim());
		if (bean.getStatus() == OrderStatus.ORDER_STATUS_COUR_ORDER) {
			holder.cb.setVisibility(View.VISIBLE);
		} else {
			holder.cb.setVisibility(View.GONE);
		}

		holder.v.setOnClickListener(new MyOnClickListener(position));
		holder.v.setOnLongClickListener(new MyOnLongClickListener(position));
		return contentView;
	}

	private class ViewHolder {
		private View v;
		private TextView tvSn;
		private TextView tvAddr;
		private TextView tvCourTime;
		private TextView tvAmount;
		private TextView tvRemark;
		private CheckBox cb;
	}

	private class MyOnClickListener implements View.OnClickListener {
		private int position;

		public MyOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The detail screen is started with no extras, so the stored position does not reach
			// it.
			Intent intent = new Intent(mContext, ActOrderDetail.class);
			mContext.startActivity(intent);
		}
	}

	private class MyOnLongClickListener implements View.OnLongClickListener {

		private int position;

		public MyOnLongClickListener(int position) {
			this.position = position;
		}

		@Override
		public boolean onLongClick(View v) {
			// ACTION_CALL dials at once and needs the CALL_PHONE permission; returning true
			// consumes the long press so no click follows.
			Uri uri = Uri.parse("tel:"
					+ listOrder.get(position).getContact());
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_CALL);// 激发Intent.ACTION_CALL；
			intent.setData(uri);// 导航至该对象
			mContext.startActivity(intent);
			return true;
		}

	}

}
