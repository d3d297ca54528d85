/*
 * Small stand-in for the outside library dhroid (net.duohuo.dhroid), which no registry serves.
 * Written from this app's callers: only the members they use.
 */
package net.duohuo.dhroid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView with pull down to refresh and pull up at the end (see {@link PullToRefreshBase}).
 * mode: 1 pull down (the default), 2 pull up, 3 both, 4 neither.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {
	public PullToRefreshListView(Context context) {
		super(context, null, MODE_PULL_DOWN);
	}

	public PullToRefreshListView(Context context, int mode) {
		super(context, null, mode);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs, MODE_PULL_DOWN);
	}

	@Override
	ListView createRefreshableView(Context context) {
		return new ListView(context);
	}

	@Override
	boolean isReadyForPullDown() {
		ListView lv = getRefreshableView();
		ListAdapter adapter = lv.getAdapter();
		if (adapter == null || adapter.isEmpty() || lv.getChildCount() == 0) {
			return true;
		}
		return lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= lv.getPaddingTop();
	}

	@Override
	boolean isReadyForPullUp() {
		ListView lv = getRefreshableView();
		ListAdapter adapter = lv.getAdapter();
		int count = lv.getChildCount();
		if (adapter == null || adapter.isEmpty() || count == 0) {
			return true;
		}
		if (lv.getLastVisiblePosition() < adapter.getCount() - 1) {
			return false;
		}
		View last = lv.getChildAt(count - 1);
		return last.getBottom() <= lv.getHeight() - lv.getPaddingBottom();
	}
}
