/*
 * Overrides UtilBaseInner's getters with fixed values for one host: its id, addresses, package
 * prefix, push alias and server name string.
 */
package com.vellerix.courier.app;

import com.vellerix.courier.R;

public class UtilsXjtu extends UtilBaseInner {

	@Override
	public short getHostId() {
		return 1;
	}

	@Override
	public long ruleEffectiveDate() {
		return 1772875305452L;
	}

	@Override
	public String getIp() {
		return "http://203.0.113.10";
	}

	@Override
	public String getDomainName() {
		return "http://campus.example";
	}

	@Override
	public String getApkPre() {
		return "xjtu";
	}

	@Override
	public String getJpushAlias() {
		// Example: if getId() returns 42, the alias is "bc42".
		return "bc" + getId();
	}

	@Override
	public int getServerName() {
		return R.string.v_xjtu;
	}

}
