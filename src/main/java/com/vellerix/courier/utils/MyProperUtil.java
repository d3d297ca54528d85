/*
 * Builds request URLs by appending a path from an asset properties file to the configured server
 * IP.
 */
package com.vellerix.courier.utils;

import android.content.Context;

import com.vellerix.courier.app.AppContext;

import java.io.InputStream;
import java.util.Properties;

public class MyProperUtil {
	private static Properties urlProps;
	/**
	 * Holds the IP prefix; lengthUrl marks where that prefix ends.
	 */
	private static StringBuilder sbUrl = new StringBuilder(
			AppContext.config.getIp());
	private static int lengthUrl = sbUrl.length();

	public static Properties getProperties(Context context, String public_env) {
		Properties props = new Properties();
		try (InputStream in = context.getAssets().open(public_env)) {
			props.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		urlProps = props;

		return urlProps;
	}

	public static String getUrl(Context context, String key) {
		// Cuts back to the bare prefix first, so the previous key's path does not pile up; a
		// missing key appends the text "null".
		sbUrl.delete(lengthUrl, sbUrl.length());
		sbUrl.append(getProperties(context, "appConfigDebug.properties")
				.getProperty(key));
		return sbUrl.toString();
	}
}
