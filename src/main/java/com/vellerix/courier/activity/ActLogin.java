/*
 * Starts up as the login screen. onCreate first tries the stored local login and otherwise shows
 * the form, whose button posts the account and password to the login path. A success stores the
 * returned data through DBAccount, then toActPhone sets the push alias, opens ActPhone and
 * finishes this activity.
 */
package com.vellerix.courier.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.courier.R;
import com.vellerix.courier.app.AppContext;
import com.vellerix.courier.app.DBAccount;
import com.vellerix.courier.app.NetUrlBbg;
import com.vellerix.courier.utils.BbgJSONUtil;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

/**
 * 登录：启动页。已有上次登录时直接从本地数据库登录。
 */
public final class ActLogin extends BaseAct {

	@InjectView(id = R.id.al_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.al_et_account)
	private EditText etAccount;
	@InjectView(id = R.id.al_et_passwd)
	private EditText etPasswd;
	/**
	 * click names the method the injector binds to the button, onClickCallBack below.
	 */
	@InjectView(id = R.id.al_bt_login, click = "onClickCallBack")
	private Button btLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A login stored by an earlier run is loaded from the local database, without the server.
		if (DBAccount.getIns().autoLogin()) {
			toActPhone(true);
			// Returning before setContentView means nothing is injected, so wtb and the other view
			// fields stay null on this path.
			return;
		}
		setContentView(R.layout.act_login);
		wtb.setText(R.string.al_title);
		wtb.setGoneBack();
	}

	public void onClickCallBack(View view) {
		switch (view.getId()) {
		case R.id.al_bt_login:
			login();
			break;
		default:
			break;
		}
	}

	private void login() {
		// The account is trimmed, but the password is sent as typed, spaces included.
		final String account = etAccount.getText().toString().trim();
		final String passwd = etPasswd.getText().toString();
		if (account.length() == 0) {
			toast(R.string.al_t_account_empty);
			return;
		}
		if (passwd.length() == 0) {
			toast(R.string.al_t_passwd_empty);
			return;
		}
		NetBbg.postBbgUi(new NetBbg.PostBbg() {

			@Override
			public String urlPath() {
				return NetUrlBbg.LOGIN_MAIN;
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>(2);
				map.put("account", account);
				map.put("passwd", passwd);
				return map;
			}

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// loginSuc must finish before toActPhone, because the push alias is read from
					// the account it loads.
					DBAccount.getIns().loginSuc(BbgJSONUtil.getJSONObject(jo, "data"));
					toActPhone(false);
				} else {
					// A failed request carries only the net-error msg, so the toast shows either
					// that or the server's own msg.
					Toast.makeText(context, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * MainDO is filled by now, so the config's push alias holds the account's id.
	 */
	private void toActPhone(boolean isAutoLogin) {
		JPushInterface.setAlias(context, 0, AppContext.config.getJpushAlias());
		Intent intent = new Intent(this, ActPhone.class);
		// isAutoLogin tells ActPhone whether the account came from the local database (true) or
		// from the server (false).
		intent.putExtra("isAutoLogin", isAutoLogin);
		startActivity(intent);
		finish();
	}
}
