/*
 * Abstract fragment that lays out a top bar, a tab strip and a pager from one shared layout, while
 * subclasses supply the page views, tab titles and starting page. onCreateView inflates the layout
 * and keeps the three widgets in fields. onActivityCreated then wires the top bar and calls
 * initView, which reads those fields, so it must run after onCreateView. initContentPager binds
 * one adapter to both the tab strip and the pager, then moves to the subclass's default page.
 */
package com.seldevan.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldevan.common.widget.WdTopBar;
import com.vellerix.courier.R;
import com.vellerix.courier.activity.ActStat;
import com.vellerix.courier.app.MyUtils;

/**
 * 订单列表
 */
public abstract class FgOrderBase extends Fragment {
	
	private Context mContext;
	private WdTopBar _wtb;
	private TabLayout mOrderTab;
	private ViewPager mViewPager;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Kept in a field so the top bar's click listener can start an activity without calling
		// getContext again.
		mContext = getContext();
		View inflate = inflater.inflate(R.layout.base_act_tab, null);
		_wtb = (WdTopBar) inflate.findViewById(R.id.bat_wtb);
		mOrderTab = (TabLayout) inflate.findViewById(R.id.bat_tab);
		mViewPager = (ViewPager) inflate.findViewById(R.id.bat_vp);
		return inflate;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A long press on the top bar hands the current context to MyUtils.restart and consumes
		// the event by returning true.
		_wtb.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				MyUtils.restart(getContext());
				return true;
			}
		});
		// Runs only after the widget fields are set in onCreateView; calling it earlier would
		// dereference null views.
		initView();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	/** 初始化视图 */
	private void initView() {
		_wtb.setGoneBack();
		_wtb.setText(R.string.order);
		// The right-hand text on the bar opens ActStat, using the context saved in onCreateView.
		_wtb.setTextRight(R.string.stat,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext, ActStat.class));
			}
		});
		// The subclass's page views and tab titles are passed to the adapter together.
		initContentPager(getViewPages(), getTabs());
	}


	/** 初始化pageView等内容 */
	private void initContentPager(View[] pages, String[] tabTexts) {
		//adapter
		AdapterPagerView mOrderPageViewAdapter = new AdapterPagerView(pages, tabTexts);
		
		//viewpagers
		mOrderTab.setTabsFromPagerAdapter(mOrderPageViewAdapter);
		mViewPager.setAdapter(mOrderPageViewAdapter);
		mOrderTab.setTabGravity(TabLayout.GRAVITY_FILL);
		
		// Called after setAdapter, so the tabs are built from the adapter that is already
		// attached.
		mOrderTab.setupWithViewPager(mViewPager);
		// Comes after the adapter is attached; with no adapter there would be no page to select.
		mViewPager.setCurrentItem(defItemPosi());
		
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	//初始化内容视图
	protected abstract View[] getViewPages();
	//tab显示内容
	protected abstract String[] getTabs();
	//默认列表位置
	protected abstract int defItemPosi();
}
