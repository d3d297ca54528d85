/*
 * Production, inner-network config built on UtilBaseInner, which supplies its file and APK URLs.
 * It sets host, domain, APK prefix "scy", server name v_scy and host id 3.
 */
package com.vellerix.courier.app;

import com.vellerix.courier.R;

public final class UtilsScy extends UtilBaseInner {
	
	@Override
    public long ruleEffectiveDate() {
        return 1772875305452L;
    }

	@Override
	public String getIp() {
		return "http://203.0.113.10:8081";
	}
	@Override
	public String getDomainName() {
		return "http://shop.campus-a.example:8081";
	}
	@Override
	public String getApkPre() {
		return "scy";
	}
	@Override
	public String getJpushAlias() {
    	// The push alias is "dc" followed by getId().
    	return "dc" + getId();
	}
	@Override
	public int getServerName() {
		return R.string.v_scy;
	}
	@Override
	public short getHostId() {
		return 3;
	}
}
