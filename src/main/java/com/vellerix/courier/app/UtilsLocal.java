/*
 * Non-production config pointing at a LAN address. The domain equals getIp(), and file and APK
 * URLs are getIp() plus "/f/". APK prefix is "test", server name is v_local and host id is -1.
 */
package com.vellerix.courier.app;

import com.vellerix.courier.R;

public class UtilsLocal extends BbgConfig {
    /**
     * Computed once during construction from getIp().
     */
    private final String urlOss = getIp() + "/f/";

    @Override
    public long ruleEffectiveDate() {
        return 1772875305452L;
    }

    @Override
    public boolean isProd() {
        return false;
    }

    @Override
    public boolean isNormal() {
        return true;
    }

    @Override
    public String getIp() {
        return "http://192.168.31.106:8080";
    }

    @Override
    public String getDomainName() {
        return getIp();
    }

    @Override
    public String getUrlOss() {
        return urlOss;
    }

    @Override
    public String getApkServer() {
        return urlOss;
    }

    @Override
    public String getApkPre() {
        return "test";
    }

    @Override
    public String getJpushAlias() {
        // The push alias is "ac" followed by getId(), the same alias UtilsTest builds.
        return "ac" + getId();
    }

    @Override
    public int getServerName() {
        return R.string.v_local;
    }

    @Override
    public short getHostId() {
        return -1;
    }
}
