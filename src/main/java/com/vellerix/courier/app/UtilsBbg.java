/*
 * Config for a production host that is normal. Host and domain are fixed strings, and files come
 * from a separate server. APK prefix is "official", server name is v_bbg and host id is 0.
 */
package com.vellerix.courier.app;

import com.vellerix.courier.R;

public final class UtilsBbg extends BbgConfig {

    @Override
    public long ruleEffectiveDate() {
        return 1772875305452L;
    }

    @Override
    public boolean isProd() {
		return true;
	}

    @Override
    public boolean isNormal() {
		return true;
	}

    @Override
    public String getIp() {
    	return "http://shop.shopvendor.example";
	}

    @Override
    public String getDomainName() {
    	return "https://www.shopvendor.example";
	}

    @Override
    public String getUrlOss() {
    	return "http://ossd.shopvendor.example/";
	}

    @Override
    public String getApkServer() {
    	// APK downloads use a file server separate from getUrlOss, with an "f/" path.
    	return "http://f.shopvendor-files.example/" + "f/";
	}

    @Override
    public String getApkPre() {
    	return "official";
	}

    @Override
    public String getJpushAlias() {
    	// The push alias is "c" followed by getId().
    	return "c" + getId();
	}

    @Override
    public int getServerName() {
		return R.string.v_bbg;
	}

    @Override
    public short getHostId() {
        return 0;
    }
}
