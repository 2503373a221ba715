/*
 * Answers two connectivity questions for an Activity: whether Wi-Fi is on and has an IP address,
 * and whether any network at all is connected. The instance keeps the WifiManager fetched at
 * construction, while the static check needs no instance.
 */
package com.ralvilin.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtil {
	private WifiManager mWiFiManager01;
	private Activity activity;
	public WifiUtil(Activity act) {
		this.activity = act;
		mWiFiManager01 = (WifiManager) activity
				.getSystemService(Context.WIFI_SERVICE);
	}
	/**
	 * Returns false when Wi-Fi is off; when it is on, only the IP address decides, so an enabled
	 * adapter without an assigned address reports false.
	 */
	public boolean wifiConnect() {
		boolean bConn = true;
		if( !mWiFiManager01.isWifiEnabled() )//是否打开 
			bConn = false;
		if (mWiFiManager01.isWifiEnabled()){
            WifiInfo info = mWiFiManager01.getConnectionInfo();
            // The address is in little-endian order, so addresses whose last octet is 128 or more
            // come out negative.
            int i = info.getIpAddress();//返回的是整型IP

            // a non-zero address means an IP has been assigned
            if (i != 0)
            	bConn = true;
            else 
            	bConn = false;
        }
		return bConn;
	}

	/**
	 * Returns true as soon as one network is CONNECTED; a missing ConnectivityManager or network
	 * list gives false.
	 */
	public static boolean isNetworkAvailable(Activity activity) {
		boolean bConn =false;
		Context context = activity.getApplicationContext();
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return bConn;
	}
}
