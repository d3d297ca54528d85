package com.seldevan.courier.order;

import android.view.View;

import com.seldevan.base.AdapterPagerView;

import java.util.List;

/**
 * AdapterPagerView over a list of pages; the list is read once, when the adapter is made.
 */
final class AdapterPage extends AdapterPagerView {

	AdapterPage(List<? extends View> views, String[] titles) {
		super(views.toArray(new View[views.size()]), titles);
	}
}
