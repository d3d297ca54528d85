/*
 * Adapter that renders one level of the zone tree as checkboxes, with a child adapter for each
 * zone's children nested in that zone's row. Child adapters keep a link to the adapter one level
 * up, so a check change can refresh every list from the changed row up to the top. Rows read and
 * write the pending check on BeanZone, not the saved one.
 */
package com.seldevan.courier.addr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.vellerix.courier.R;
import com.vellerix.courier.widget.ListViewBBG;

import java.util.List;

/** 
 * 区域对应的listView的适配器
 */
final class AdapterAddr extends BaseAdapter {
	private List<BeanZone> _listAddr;
	private LayoutInflater _inflater;
	/** 上级适配器 */
	private AdapterAddr _adapterFather;
	
	/** 构造方法-顶级地址列表 */
	public AdapterAddr(Context mContext, List<BeanZone> listAddr) {
		this._listAddr = listAddr;
		this._inflater = LayoutInflater.from(mContext);
	}
	
	/** 构造方法-下级地址列表 */
	private AdapterAddr(LayoutInflater inflater, List<BeanZone> listAddr, AdapterAddr adapterAddr) {
		this._inflater = inflater;
		this._listAddr = listAddr;
		// Set only for nested levels and null for the top list, which ends the refresh loop in the
		// check listener.
		this._adapterFather = adapterAddr;
	}
	
	@Override
	public int getCount() {
		return _listAddr.size();
	}

	@Override
	public Object getItem(int position) {
		return _listAddr.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so each bind builds a fresh row, listeners and child adapter.
		View view = _inflater.inflate(R.layout.addr_item_check, null);
		//添加地址名称
		final CheckBox cbAddr = (CheckBox) view.findViewById(R.id.aic_cb);
		final BeanZone zone = _listAddr.get(position);
		cbAddr.setText(zone.getName());
		
		// Set before the listener is attached below, so binding the stored state does not call
		// setCheckedNew.
		cbAddr.setChecked(zone.isCheckedNew());//配送区域
		
		//添加下级地址
		final AdapterAddr adapterChild = new AdapterAddr(_inflater, zone.getListZone(), AdapterAddr.this);
		// Only zones with children get the arrow and the nested list; other rows keep the layout's
		// default visibility for both.
		if (zone.getListZone().size() > 0) {
			final ListViewBBG lv = (ListViewBBG) view.findViewById(R.id.aic_lv);
			// The open state lives on the bean, so an expanded zone stays expanded when its row is
			// rebuilt.
			lv.setVisibility(zone.isOpened() ? View.VISIBLE : View.GONE);
			lv.setAdapter(adapterChild);
			
			View vOpen = view.findViewById(R.id.aic_tv_arrow);
			vOpen.setVisibility(View.VISIBLE);
			vOpen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					zone.setOpened(!zone.isOpened());
					lv.setVisibility(zone.isOpened() ? View.VISIBLE : View.GONE);
				}
			});
		}
		
		cbAddr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Cascades the check to the whole subtree and recomputes each ancestor from its
				// children.
				zone.setCheckedNew(isChecked);
				
				// Refreshes the child list to show the cascaded checks, and every list above to
				// show the ancestors' updated checks.
				adapterChild.notifyDataSetChanged();
				for (AdapterAddr f = _adapterFather; f != null; f = f._adapterFather) {
					f.notifyDataSetChanged();
				}
			}
		});
		
		return view;
	}
}
