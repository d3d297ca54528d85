/*
 * Lists an order's goods from an array, one row per item showing its getCont text. The row's
 * TextView is kept as the view's tag, so recycled rows reuse it without another lookup. The array
 * must not be null, because getCount reads its length.
 */
package com.seldevan.courier.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.courier.R;

final class AdapterOrderGoods extends BaseAdapter {

	private OrderGoodsBean[] _listGoods;
	private LayoutInflater _layoutInflater;

	AdapterOrderGoods(final Context mContext, final OrderGoodsBean[] listGoods) {
		_listGoods = listGoods;
		_layoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return _listGoods.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the goods bean itself, unlike AdapterOrder, whose getItem returns the position.
		return _listGoods[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		final TextView vTv;
		if (convertView == null) {
			view = _layoutInflater.inflate(R.layout.item_order_goods, null);
			vTv = (TextView) view.findViewById(R.id.iog_tv);
			view.setTag(vTv);
		} else {
			view = convertView;
			vTv = (TextView) view.getTag();
		}
		vTv.setText(_listGoods[position].getCont());
		return view;
	}

}
