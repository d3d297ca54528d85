/*
 * Binds a list of bill entries to ListView rows. Each row is inflated from item_bill once and then
 * reused through a ViewHolder kept as the view's tag. getView reads every display value from the
 * entry through IItemBill: the operation label, the amount, the time, the balance and the
 * description. An income amount gets a leading plus sign and the app_style colour, and any other
 * amount is shown in black.
 */
package com.vellerix.courier.finance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.courier.R;

import java.util.List;

class AdapterBill extends BaseAdapter {
	
	/**
	 * The list is stored as passed in, not copied, so the adapter shows whatever the caller's list
	 * holds when rows are drawn.
	 */
	private List<? extends IItemBill> _listBill;
	private LayoutInflater _inflater;
	private Resources _resources;
	
	public AdapterBill(Context mContext, List<? extends IItemBill> listBill) {
		this._listBill = listBill;
		this._inflater = LayoutInflater.from(mContext);
		this._resources = mContext.getResources();
	}

	@Override
	public int getCount() {
		return _listBill.size();
	}

	@Override
	public Object getItem(int position) {
		return _listBill.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so an id is not tied to an entry once the list changes.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int posi, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row inflates the layout and looks up its five TextViews once; a recycled row gets
		// them back from the tag, which saves repeated findViewById calls.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// The row is inflated with no parent, which is what the InflateParams suppression on
			// this method covers.
			convertView = _inflater.inflate(R.layout.item_bill, null);
			viewHolder.tvOpt = (TextView) convertView.findViewById(R.id.ibill_tv_opt);
			viewHolder.tvNum = (TextView) convertView.findViewById(R.id.ibill_tv_num);
			viewHolder.tvTime = (TextView) convertView.findViewById(R.id.ibill_tv_time);
			viewHolder.tvBalance = (TextView) convertView.findViewById(R.id.ibill_tv_balance);
			viewHolder.tvDescr = (TextView) convertView.findViewById(R.id.ibill_tv_descr);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		IItemBill itemBill = _listBill.get(posi);
		viewHolder.tvOpt.setText(itemBill.getOptResId());

		// The text is set to null on purpose, because a recycled row would otherwise keep the
		// description of the entry it showed before.
		if (itemBill.getDescr() != null) {
			viewHolder.tvDescr.setText(itemBill.getDescr());
		} else {
			viewHolder.tvDescr.setText(null);
		}

		// isIncome is true only for a change above zero, so a change of 0 shows with no plus sign
		// and in black.
		if (itemBill.isIncome()) {
			viewHolder.tvNum.setText(itemBill.getNumChanged().insert(0, "+"));
			// The colour is set in both branches because rows are recycled; a reused income row
			// would otherwise keep its app_style colour.
			viewHolder.tvNum.setTextColor(_resources.getColor(R.color.app_style));
		} else {
			viewHolder.tvNum.setText(itemBill.getNumChanged());
			viewHolder.tvNum.setTextColor(_resources.getColor(R.color.black));
		}

		viewHolder.tvTime.setText(itemBill.getOptTime());
		viewHolder.tvBalance.setText(itemBill.getBalance());
		
		return convertView;
	}
	
	/**
	 * Cache of the five TextViews of one row, created once per inflated view.
	 */
	private class ViewHolder {
		TextView tvOpt;
		TextView tvNum;
		TextView tvTime;
		TextView tvBalance;
		TextView tvDescr;
	}

}
