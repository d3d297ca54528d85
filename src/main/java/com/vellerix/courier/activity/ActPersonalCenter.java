/*
 * Hosts the courier's personal center: a top bar whose right text logs out, and a TabLayout whose
 * titles come from R.array.apc_tabs. Choosing a tab shows its page in R.id.apc_fl through
 * showFragment, which creates each page the first time it is chosen and after that only hides and
 * shows pages, so each page keeps its state. The tab at position 2 gets no page: it starts
 * ActFinance and selects the previously shown tab again.
 */
package com.vellerix.courier.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.courier.order.FgDivision;
import com.seldevan.water.FgOrderWater;
import com.vellerix.courier.R;
import com.vellerix.courier.app.AppContext;
import com.vellerix.courier.finance.ActFinance;
import com.vellerix.courier.fragment.MainTab04;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 个人中心：订单、饮用水、我的，一个标签一页；财务标签打开 ActFinance；标题栏右侧退出登录。
 */
public final class ActPersonalCenter extends BaseAct {

	@InjectView(id = R.id.apc_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.apc_tab)
	private TabLayout tab;

	/**
	 * One per tab, made when its tab is first chosen, then hidden and shown.
	 */
	private final Fragment[] fragments = new Fragment[4];
	/**
	 * Position of the page on screen; the finance tab reads it to select that tab again.
	 */
	private int shown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_personal_center);
		wtb.setText(R.string.apc_center_title);
		wtb.setTextRight(R.string.apc_login_out, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppContext.config.loginOut(ActPersonalCenter.this);
			}
		});
		for (String title : getResources().getStringArray(R.array.apc_tabs)) {
			tab.addTab(tab.newTab().setText(title));
		}
		tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab t) {
				if (t.getPosition() == 2) {
					startActivity(new Intent(ActPersonalCenter.this, ActFinance.class));
					// Selecting the earlier tab calls onTabSelected again, which just shows the
					// same page, so the highlight does not stay on the finance tab.
					tab.getTabAt(shown).select();
				} else {
					showFragment(t.getPosition());
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab t) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab t) {
			}
		});
		// TabLayout selects the first tab added while no listener is attached yet, so no callback
		// fires for it; this call shows page 0 directly.
		showFragment(0);
	}

	/**
	 * Hides every page made so far before it adds or shows posi's page, so only one page is
	 * visible; for example, going from 0 to 3 hides FgDivision and adds MainTab04.
	 */
	private void showFragment(int posi) {
		shown = posi;
		FragmentTransaction frt = getSupportFragmentManager().beginTransaction();
		for (Fragment fragment : fragments) {
			if (fragment != null) {
				frt.hide(fragment);
			}
		}
		if (fragments[posi] == null) {
			fragments[posi] = newFragment(posi);
			frt.add(R.id.apc_fl, fragments[posi]);
		} else {
			frt.show(fragments[posi]);
		}
		frt.commit();
	}

	private Fragment newFragment(int posi) {
		switch (posi) {
		case 0:
			return new FgDivision();
		case 1:
			return new FgOrderWater();
		default:
			return new MainTab04();
		}
	}
}
