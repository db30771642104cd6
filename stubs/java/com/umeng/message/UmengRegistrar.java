// Stand-in for the Umeng push SDK (no push server exists here): see PushAgent.
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {
	public static boolean isRegistered(Context context) {
		return context.getSharedPreferences(PushAgent.PREFERENCES, Context.MODE_PRIVATE)
				.getString(PushAgent.TOKEN, "").length() > 0;
	}
}
