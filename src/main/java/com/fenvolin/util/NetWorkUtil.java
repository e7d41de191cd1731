package com.fenvolin.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtil {

	/**
	 * The kind of the active, connected network: "wifi", "mobile", "ethernet" or "other"; "" when
	 * there is none.
	 */
	@SuppressWarnings("deprecation")
	public static String getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "";
		}
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return "wifi";
			case ConnectivityManager.TYPE_MOBILE:
				return "mobile";
			case ConnectivityManager.TYPE_ETHERNET:
				return "ethernet";
			default:
				return "other";
		}
	}
}
