/*
 * Declares getters for two mode flags, a host id, an int server name, several address strings and
 * a push alias.
 */
package com.vellerix.courier.app;

public interface IUtils {

	boolean isNormal();

	boolean isProd();

	short getHostId();

	int getServerName();

	String getIp();

	String getIpBbg();

	String getUrlOss();

	String getUrlPic();

	String getApkPre();

	String getJpushAlias(Long pid);
}
