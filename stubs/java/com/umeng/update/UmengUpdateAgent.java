// Stand-in for the Umeng update SDK (no update server exists here). The newest versionCode comes
// from the setting umeng.update.versionCode (a system property); nothing is downloaded.
package com.umeng.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class UmengUpdateAgent {
	private static final int HAS_UPDATE = 0;
	private static final int NO_UPDATE = 1;
	private static final int NO_WIFI = 2;
	private static final int TIME_OUT = 3;

	private static boolean updateOnlyWifi = true;
	private static boolean updateAutoPopup = true;
	private static UmengUpdateListener listener;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
		updateAutoPopup = autoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	/** Back to the defaults: only on wifi, popup on, no listener. */
	public static void setDefault() {
		updateOnlyWifi = true;
		updateAutoPopup = true;
		listener = null;
	}

	/** Checks and answers the listener, or with no listener and popup on, shows the result. */
	public static void update(Context context) {
		UpdateResponse response = check(context);
		int status = status(context, response);
		if (listener != null) {
			listener.onUpdateReturned(status, response);
		} else if (updateAutoPopup && status == HAS_UPDATE) {
			showNewVersion(context, response);
		}
	}

	/** Shows the newer version, whatever the network. */
	public static void forceUpdate(Context context) {
		UpdateResponse response = check(context);
		if (response.hasUpdate) {
			showNewVersion(context, response);
		}
	}

	private static int status(Context context, UpdateResponse response) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		if (active == null || !active.isConnected()) {
			return TIME_OUT;
		}
		if (updateOnlyWifi && active.getType() != ConnectivityManager.TYPE_WIFI) {
			return NO_WIFI;
		}
		return response.hasUpdate ? HAS_UPDATE : NO_UPDATE;
	}

	private static UpdateResponse check(Context context) {
		int current = 0;
		try {
			current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		int newest = Integer.getInteger("umeng.update.versionCode", current);
		return new UpdateResponse(newest > current, newest);
	}

	private static void showNewVersion(Context context, UpdateResponse response) {
		Toast.makeText(context, "发现新版本：versionCode " + response.versionCode,
				Toast.LENGTH_SHORT).show();
	}
}
