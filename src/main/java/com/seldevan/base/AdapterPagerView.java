/*
 * Feeds a ViewPager from a fixed array of prebuilt views. instantiateItem adds the view at a
 * position to the container and returns that same view as the page key, so isViewFromObject
 * compares by identity and destroyItem can detach it again; a page that comes back is the same
 * View object.
 */
package com.seldevan.base;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager 适配器：one view per page, titles[i] is the tab text of page i.
 */
public class AdapterPagerView extends PagerAdapter {

	private final View[] _views;
	private final String[] _titles;

	public AdapterPagerView(View[] views, String[] titles) {
		_views = views;
		_titles = titles;
	}

	@Override
	public int getCount() {
		return _views.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(_views[position]);
		return _views[position];
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// titles must have at least as many entries as _views; a shorter array throws
		// ArrayIndexOutOfBoundsException when the pager asks for a later title.
		return _titles[position];
	}
}
