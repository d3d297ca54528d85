/*
 * Binds a list of orders to rows that show the shop, the buyer, the last four digits of the
 * buyer's phone, the expected time and the fee. Each row's operate button sends one fixed target
 * status, given to the constructor, through NetUtil. Tapping the detail area hands the order to
 * ActOrderDetail through its static setOrder and starts it, and a long press calls the buyer's
 * phone. Row views are recycled through a ViewHolder tag, and the listeners are rebuilt on each
 * bind.
 */
package com.seldevan.courier.order;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.vellerix.courier.R;
import com.vellerix.courier.app.MyUtils;

import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.eventbus.EventBus;

final class AdapterOrder extends BaseAdapter {

	private List<OrderBean> mData;
	private LayoutInflater mInflater;
	private final Context _context;
	private Resources _res;

	/**
	 * _statusEnd is the status that every operate button in this list sends, and _resOptSuc is the
	 * message id passed with it. The six-argument constructor sets them after the private one has
	 * set the context, data, inflater and resources.
	 */
	private byte _statusEnd;
	private int _resOpt;
	private int _resOptSuc;
	private EventBus _eventBus;

	private AdapterOrder(Context c, List<OrderBean> orderList) {
		this._context = c;
		this.mData = orderList;
		mInflater = LayoutInflater.from(c);
		_res = c.getResources();
	}

	AdapterOrder(Context c, List<OrderBean> orderList, byte statusEnd,
			int resOpt, int resOptSuc, EventBus eb) {
		this(c, orderList);
		this._statusEnd = statusEnd;
		this._resOpt = resOpt;
		this._resOptSuc = resOptSuc;
		this._eventBus = eb;
	}

	@Override
	public int getCount() {
		// A null list shows as empty.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the OrderBean, so code that needs the order indexes mData
		// itself.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds the looked-up views of a row and is stored as the row view's tag, so recycled rows
	 * skip findViewById.
	 */
	private class ViewHolder {
		private TextView tvShopName;
		private TextView tvSn;
		private TextView tvShopAddr;
		
		private TextView tvBuyerName;
		private TextView tvBuyerContact4;
		private TextView tvBuyerAddr;

		private TextView tvFee;
		private TextView tvTime;

		private TextView tvTimeRange;
		private Button btOperate;

		private View vDetail;
		private View vTimeExpe;
	}

	private class MyOnClickListener implements View.OnClickListener {

		private int position;

		public MyOnClickListener(int pos) {
			this.position = pos;
		}

		@Override
		public void onClick(View v) {
			// One listener class serves both the operate button and the detail area, and the id of
			// the tapped view decides which action runs.
			switch (v.getId()) {
			case R.id.item_order_operate_bt:
				// The success and no-network callbacks do nothing here; only a failure shows its
				// error text.
				NetUtil.getInstance().setOrderStatus(_context,
						mData.get(position), _statusEnd, _eventBus, _resOptSuc,
						new NetUtil.OnSetStatusCallback() {

							@Override
							public void onSuc() {
							}

							@Override
							public void onNoNet(String url,
									Map<String, Object> rqMap) {
							}

							@Override
							public void onFail(OrderBean orderBean, int status,
									CharSequence err) {
								Toast.makeText(_context, err,
										Toast.LENGTH_SHORT).show();
							}
						});
				break;
			case R.id.item_order_detail:
				final OrderBean orderBean = mData.get(position);

				// The order travels through ActOrderDetail's static field, so it must be set
				// before the activity starts.
				ActOrderDetail.setOrder(orderBean);
				_context.startActivity(new Intent(_context,
						ActOrderDetail.class));
				break;
			}
		}
	}

	private class MyOnLongClickListener implements View.OnLongClickListener {
		private int position;

		public MyOnLongClickListener(int pos) {
			this.position = pos;
		}

		@Override
		public boolean onLongClick(View v) {
			// A long press calls the buyer's full phone number, and returning true marks the long
			// press as handled.
			final OrderBean ol = mData.get(position);
			MyUtils.call(_context, ol.getTel());
			return true;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		
		OrderBean ol = mData.get(position);

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.order_item, null);
			holder.tvSn = (TextView) convertView.findViewById(R.id.iol_tv_sn);
			
			holder.tvShopName = (TextView) convertView
					.findViewById(R.id.item_order_shop_name_tv);
			holder.tvShopAddr = (TextView) convertView
					.findViewById(R.id.item_order_shop_addr_tv);
			holder.tvBuyerName = (TextView) convertView
					.findViewById(R.id.item_order_buyer_name_tv);
			holder.tvBuyerContact4 = (TextView) convertView
					.findViewById(R.id.item_order_buyer_contact_4);
			holder.tvBuyerAddr = (TextView) convertView
					.findViewById(R.id.item_order_buyer_addr_tv);
			holder.tvTime = (TextView) convertView
					.findViewById(R.id.item_order_time_tv);
			holder.tvTimeRange = (TextView) convertView
					.findViewById(R.id.io_tv_time_expe);
			holder.btOperate = (Button) convertView
					.findViewById(R.id.item_order_operate_bt);
			
			holder.vDetail = convertView.findViewById(R.id.item_order_detail);
			holder.vTimeExpe = convertView.findViewById(R.id.iol_v_time_expe);
			
			holder.tvFee = (TextView) convertView
					.findViewById(R.id.item_order_fee_tv);
			// A positive _resOpt labels the button when a row is first inflated. The getOptResid
			// check below then sets the button's visibility and text on every bind, so that check
			// decides what each row shows.
			if (_resOpt > 0) {
				holder.btOperate.setText(_resOpt);
			} else {
				holder.btOperate.setVisibility(View.GONE);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvShopName.setText(ol.getsName());
		holder.tvSn.setText(Integer.toString(ol.getSn()));
		holder.tvShopAddr.setText(ol.getsAddr());
		holder.tvBuyerName.setText(ol.getName());
		String contact = ol.getTel();
		// Only the last four characters are shown: "13800001234" gives "1234", and a number of
		// four characters or fewer is shown whole.
		if (contact.length() > 4) {
			holder.tvBuyerContact4.setText(contact.substring(contact.length() - 4));
		} else {
			holder.tvBuyerContact4.setText(contact);
		}
		holder.tvBuyerAddr.setText(ol.getAddr());
		holder.tvTime.setText(MyUtils.formatDateNoYear(ol.getOrderTime()));
		// An order without an expected time shows the "immediate" string.
		if (ol.getTimeExpe() != null) {
			holder.tvTimeRange.setText(ol.getTimeExpe());
		} else {
			holder.tvTimeRange.setText(R.string.order_immediate);
		}
		int optResid = ol.getOptResid();
		if (optResid > 0) {
			holder.btOperate.setVisibility(View.VISIBLE);
			holder.btOperate.setText(optResid);
		} else {
			holder.btOperate.setVisibility(View.GONE);
		}
		holder.tvFee.setText(new StringBuilder(_res.getString(ol.getShopTypeResid())).append(_res.getString(R.string.currency)).append(MyUtils.getRealValue(ol.getCourFee())));
		// New listeners are made on every bind, so a recycled row acts on its current position and
		// not on the one it was inflated for.
		holder.btOperate.setOnClickListener(new MyOnClickListener(position));
		holder.vDetail.setOnClickListener(new MyOnClickListener(position));
		holder.vDetail.setOnLongClickListener(new MyOnLongClickListener(position));
		return convertView;
	}

}
