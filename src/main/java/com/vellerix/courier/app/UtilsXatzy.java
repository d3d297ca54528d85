/*
 * Production, inner-network config built on UtilBaseInner, which supplies its file and APK URLs.
 * It sets host, domain, APK prefix "xatzy", server name v_xatzy and host id 4.
 */
package com.vellerix.courier.app;

import com.vellerix.courier.R;

public final class UtilsXatzy extends UtilBaseInner {

    @Override
    public long ruleEffectiveDate() {
        return 1772875305452L;
    }

	@Override
	public String getIp() {
		return "http://203.0.113.20:8093";
	}
	@Override
	public String getDomainName() {
		return "http://dining.campus-b.example:8093";
	}
	@Override
	public String getJpushAlias() {
    	// The push alias is "em" followed by getId().
    	return "em" + getId();
	}
	@Override
	public String getApkPre() {
		return "xatzy";
	}
	@Override
	public int getServerName() {
		return R.string.v_xatzy;
	}
	@Override
	public short getHostId() {
		return 4;
	}

}
