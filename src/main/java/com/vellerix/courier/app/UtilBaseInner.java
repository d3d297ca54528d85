/*
 * Base for server configs that are production but not normal. File and APK URLs are both getIp()
 * plus "/f/", computed once during construction.
 */
package com.vellerix.courier.app;

/**
 * 所有产品常用的统一ip的inner网络基类
 *
 */
public abstract class UtilBaseInner extends BbgConfig {
    /**
     * getIp() runs during construction, before any subclass field is set, so a subclass getIp must
     * not read its own fields.
     */
    private final String urlOss = getIp() + "/f/";
    
	@Override
	public boolean isProd() {
		return true;
	}
	@Override
	public boolean isNormal() {
		return false;
	}

	@Override
	public String getUrlOss() {
		return urlOss;
	}
	@Override
	public String getApkServer() {
		return urlOss;
	}
}
