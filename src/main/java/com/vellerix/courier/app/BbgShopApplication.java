/*
 * Starts the app by running the base setup and initializing Dhroid. It turns push debug logging
 * off in production builds and on otherwise, registers DialogImpl as the singleton IDialog, then
 * starts push. The base class gets its configuration from AppContext.
 */
package com.vellerix.courier.app;

import cn.jpush.android.api.JPushInterface;

import com.seldevan.common.util.BbgApplication;
import com.seldevan.common.util.BbgConfigCommon;

import net.duohuo.dhroid.Dhroid;
import net.duohuo.dhroid.dialog.DialogImpl;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.ioc.Instance;
import net.duohuo.dhroid.ioc.IocContainer;

public final class BbgShopApplication extends BbgApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		// 初始化
		Dhroid.init(this);

		if (AppContext.config.isProd()) {
			JPushInterface.setDebugMode(false);
		} else {
			JPushInterface.setDebugMode(true);
		}

		// 将自己的类注册进容器
		IocContainer.getShare().bind(DialogImpl.class).to(IDialog.class).scope(Instance.InstanceScope.SCOPE_SINGLETON);
		JPushInterface.init(this);

	}

	@Override
	protected BbgConfigCommon getBbgConfig() {
		return AppContext.config;
	}

}
