package com.seldevan.common.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import net.duohuo.dhroid.ioc.InjectUtil;

/**
 * Base of every activity: registered with AppManager while alive, and the @InjectView/@Inject
 * fields are filled right after each setContentView.
 */
public abstract class BaseAct extends FragmentActivity {

	/** The activity itself. */
	protected Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		InjectUtil.inject(this);
	}

	@Override
	protected void onDestroy() {
		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
	}

	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	protected void log(String msg) {
		Log.i(getClass().getSimpleName(), msg);
	}
}
