/*
 * Adapts courier phone-order beans to rows of a dialog list, reusing recycled row views through a
 * ViewHolder kept in the view's tag. Each bind shows the name, the phone split into its leading
 * part and last four digits, and the address, and sets the radio button from the bean's checked
 * flag.
 */
package com.vellerix.courier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vellerix.courier.R;
import com.vellerix.courier.bean.OrderBeanCourPhone;

import java.util.List;

public class AdapterOrderCourPhoneDialog extends BaseAdapter {

	private List<OrderBeanCourPhone> listOrder;
	private LayoutInflater layoutInflater;
	private boolean hasRadioButton;

	public AdapterOrderCourPhoneDialog(Context context,
			List<OrderBeanCourPhone> list, boolean hasRadioButton) {
		listOrder = list;
		this.layoutInflater = LayoutInflater.from(context);
		this.hasRadioButton = hasRadioButton;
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
			convertView = layoutInflater.inflate(
					R.layout.item_order_cour_phone_dialog, null);

			holder.rb = (RadioButton) convertView.findViewById(R.id.iocpd_rb);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.iocpd_tv_name);
			holder.tvTel7 = (TextView) convertView
					.findViewById(R.id.iocpd_tv_contact7);
			holder.tvTel4 = (TextView) convertView
					.findViewById(R.id.iocpd_tv_contact4);
			holder.tvAddr = (TextView) convertView
					.findViewById(R.id.iocpd_tv_addr);

			// The button is made visible only when hasRadioButton is true; otherwise it keeps the
			// layout's own visibility. Doing this once per inflated view is enough because the
			// flag is fixed in the constructor.
			if (hasRadioButton)
				holder.rb.setVisibility(View.VISIBLE);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		OrderBeanCourPhone bean = listOrder.get(position);

		holder.tvName.setText(bean.getName());
		String contact = bean.getTel();
		// The phone must have at least four characters or substring throws, e.g. "12345678901"
		// shows as "1234567" and "8901".
		holder.tvTel7.setText(contact.substring(0, contact.length() - 4));
		holder.tvTel4.setText(contact.substring(contact.length() - 4));
		holder.tvAddr.setText(bean.getAddr());
		// The checked state is set on every bind because a recycled row would otherwise keep the
		// previous bean's state.
		holder.rb.setChecked(bean.isChecked());

		return convertView;
	}

	class ViewHolder {
		RadioButton rb;
		TextView tvName;
		TextView tvTel7;
		TextView tvTel4;
		TextView tvAddr;
	}
}
