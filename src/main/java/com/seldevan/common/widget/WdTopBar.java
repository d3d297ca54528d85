/*
 * Inflates wd_top_bar into this RelativeLayout and keeps the three TextViews it finds, so the
 * setters can change them after construction.
 */
package com.seldevan.common.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldevan.common.R;

/**
 * 标题栏：返回、标题、右侧文字。In a layout, app:wtbTitle gives the title and app:wtbTextRight shows
 * the right text; without it the right text stays gone until setTextRight. Back finishes the
 * activity the bar lives in.
 */
public class WdTopBar extends RelativeLayout {

	private TextView tvBack;
	private TextView tvTitle;
	private TextView tvRight;

	public WdTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.wd_top_bar, this, true);
		// A background given in the layout is kept; only a bar without one gets the app_style
		// color.
		if (getBackground() == null)
			setBackgroundResource(R.color.app_style);
		tvBack = (TextView) findViewById(R.id.wtb_tv_back);
		tvTitle = (TextView) findViewById(R.id.wtb_tv_title);
		tvRight = (TextView) findViewById(R.id.wtb_tv_right);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WdTopBar);
		String title = ta.getString(R.styleable.WdTopBar_wtbTitle);
		String textRight = ta.getString(R.styleable.WdTopBar_wtbTextRight);
		// Both strings are read before recycle, which hands the TypedArray back and makes it
		// unusable.
		ta.recycle();
		if (title != null)
			tvTitle.setText(title);
		if (textRight != null) {
			tvRight.setText(textRight);
			tvRight.setVisibility(View.VISIBLE);
		}

		tvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getContext may be a wrapper rather than the activity itself; in that case back
				// does nothing.
				if (getContext() instanceof Activity)
					((Activity) getContext()).finish();
			}
		});
	}

	public void setText(int resid) {
		tvTitle.setText(resid);
	}

	public void setText(CharSequence text) {
		tvTitle.setText(text);
	}

	/**
	 * Unlike setOnClickListenerRight, this also sets the text and makes the right view visible,
	 * which a bar without wtbTextRight needs.
	 */
	public void setTextRight(int resid, View.OnClickListener listener) {
		tvRight.setText(resid);
		tvRight.setVisibility(View.VISIBLE);
		tvRight.setOnClickListener(listener);
	}

	public void setGoneBack() {
		tvBack.setVisibility(View.GONE);
	}

	public void setOnClickListenerRight(View.OnClickListener listener) {
		tvRight.setOnClickListener(listener);
	}

	/**
	 * The title reacts to clicks only after this is called.
	 */
	public void setOnClickListenerTitle(View.OnClickListener listener) {
		tvTitle.setOnClickListener(listener);
	}
}
