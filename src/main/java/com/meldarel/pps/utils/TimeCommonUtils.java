package com.meldarel.pps.utils;

public class TimeCommonUtils {
	private static long lastClickTime;

	/** True when called again within 500 ms of the last click that passed. */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long interval = time - lastClickTime;
		if (0 < interval && interval < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
