/*
 * Production, inner-network config built on UtilBaseInner, which supplies its file and APK URLs.
 * It sets host, domain, APK prefix "xiyi", server name v_xiyi and host id 2.
 */
package com.vellerix.courier.app;

import com.vellerix.courier.R;

public final class UtilsXiyi extends UtilBaseInner {

    @Override
    public long ruleEffectiveDate() {
        return 1772875305452L;
    }

	@Override
	public String getIp() {
		return "http://203.0.113.30:8800";
	}
	@Override
	public String getDomainName() {
		return "http://card.campus-c.example:8800";
	}
	@Override
	public String getApkPre() {
		return "xiyi";
	}
	@Override
	public String getJpushAlias() {
    	// The push alias is "cc" followed by getId().
    	return "cc" + getId();
	}
	@Override
	public int getServerName() {
		return R.string.v_xiyi;
	}
	@Override
	public short getHostId() {
		return 2;
	}

}
