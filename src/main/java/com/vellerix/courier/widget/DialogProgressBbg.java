package com.vellerix.courier.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.vellerix.courier.R;

/**
 * Shows itself as soon as it is constructed, unless isShow is false (then the caller shows it);
 * callers dismiss it.
 */
public final class DialogProgressBbg extends Dialog {

	public DialogProgressBbg(Context context,int residMsg) {
		this(context, residMsg, true);
	}

	public DialogProgressBbg(Context context, int residMsg, boolean isShow) {
		super(context, R.style.CustomProgressDialog);

		setContentView(R.layout.layout_progressdialog);

		getWindow().getAttributes().gravity = Gravity.CENTER;

		TextView tv_msg=(TextView)findViewById(R.id.id_tv_loadingmsg);
		// residMsg is a string resource id, not literal text.
		tv_msg.setText(residMsg);

		if (isShow)
			show();
	}
}
