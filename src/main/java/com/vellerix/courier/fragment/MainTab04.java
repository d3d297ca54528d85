/*
 * Shows the "my" tab with two entries: one opens the address screen and one opens the ring-change
 * screen. onActivityCreated injects the views, and taps on both are routed by their click value to
 * onClickCallback, which picks the activity to start by view id. Any other id does nothing.
 */
package com.vellerix.courier.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldevan.courier.addr.ActAddr;
import com.vellerix.courier.R;
import com.vellerix.courier.activity.ChangeRingActivity;
import com.vellerix.courier.app.MainDO;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 *  我的
 */
public final class MainTab04 extends Fragment {
	
	private MainDO _main = MainDO.getIns();

	@InjectView(click = "onClickCallback", id = R.id.mt4_tv_addr)
    private TextView btAddr;

    @InjectView(click = "onClickCallback", id = R.id.mt4_tv_change_ring)
    private TextView btChangeRing;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_tab_04, container, false);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		InjectUtil.inject(this);
	}


	/**
	 * Named by the click value on both fields, so renaming it detaches both taps.
	 */
	public void onClickCallback(View view){
		switch (view.getId()){
			case R.id.mt4_tv_addr:
				Intent intent = new Intent(getContext(), ActAddr.class);
				startActivity(intent);
				break;
			case R.id.mt4_tv_change_ring:
				Intent intentChangeRing = new Intent(getContext(), ChangeRingActivity.class);
				startActivity(intentChangeRing);
				break;
		}
	}
	
}
