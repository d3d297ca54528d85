/*
 * Small stand-in for the outside library dhroid (net.duohuo.dhroid), which no registry serves.
 * Written from this app's callers: only the members they use.
 */
package net.duohuo.dhroid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A vertical layout around a scrollable view T, with a spinner above and below it. A drag that
 * starts or continues while T is at its top and goes down by more than PULL_DP, then lifts, is a
 * pull down (direction 1); the same upwards while T is at its bottom is a pull up (direction 2).
 * mode says which pulls count: bit 1 pull down, bit 2 pull up (3 both; 4 neither); the default is
 * 1. A counted pull with a listener set shows the spinner on that side and calls
 * onRefresh(direction); the view stays refreshing, ignoring pulls, until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	public interface OnRefreshListener {
		void onRefresh(int pullDirection);
	}

	static final int MODE_PULL_DOWN = 0x1;
	static final int MODE_PULL_UP = 0x2;
	private static final int DIRECTION_DOWN = 1;
	private static final int DIRECTION_UP = 2;
	/** How far (in dp) past the edge a drag must go to count. */
	private static final int PULL_DP = 50;

	private final int mode;
	private final T refreshableView;
	private final ProgressBar header;
	private final ProgressBar footer;
	private final float pullDistance;
	private OnRefreshListener onRefreshListener;
	private boolean refreshing;
	private float startY;
	private int pullDirection;

	PullToRefreshBase(Context context, AttributeSet attrs, int mode) {
		super(context, attrs);
		this.mode = mode;
		setOrientation(VERTICAL);
		pullDistance = PULL_DP * context.getResources().getDisplayMetrics().density;
		header = addSpinner(context);
		refreshableView = createRefreshableView(context);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		footer = addSpinner(context);
	}

	private ProgressBar addSpinner(Context context) {
		ProgressBar spinner = new ProgressBar(context);
		spinner.setVisibility(GONE);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		addView(spinner, lp);
		return spinner;
	}

	abstract T createRefreshableView(Context context);

	/** T shows its first row from the top (or shows no rows). */
	abstract boolean isReadyForPullDown();

	/** T shows its last row to the bottom (or shows no rows). */
	abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public final boolean isRefreshing() {
		return refreshing;
	}

	public final void onRefreshComplete() {
		refreshing = false;
		header.setVisibility(GONE);
		footer.setVisibility(GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = y;
			pullDirection = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			trackPull(y);
			break;
		case MotionEvent.ACTION_UP:
			trackPull(y);
			if (pullDirection != 0 && !refreshing && onRefreshListener != null) {
				int direction = pullDirection;
				refreshing = true;
				(direction == DIRECTION_DOWN ? header : footer).setVisibility(VISIBLE);
				onRefreshListener.onRefresh(direction);
			}
			pullDirection = 0;
			break;
		case MotionEvent.ACTION_CANCEL:
			pullDirection = 0;
			break;
		default:
			break;
		}
		super.dispatchTouchEvent(ev);
		return true;
	}

	/**
	 * While T is not at the edge the drag goes to T (it scrolls), and the pull is measured from
	 * where T reached the edge.
	 */
	private void trackPull(float y) {
		float dy = y - startY;
		pullDirection = 0;
		if (dy > 0) {
			if ((mode & MODE_PULL_DOWN) != 0 && isReadyForPullDown()) {
				if (dy > pullDistance) {
					pullDirection = DIRECTION_DOWN;
				}
			} else {
				startY = y;
			}
		} else if (dy < 0) {
			if ((mode & MODE_PULL_UP) != 0 && isReadyForPullUp()) {
				if (-dy > pullDistance) {
					pullDirection = DIRECTION_UP;
				}
			} else {
				startY = y;
			}
		}
	}
}
