// Stand-in for the Umeng push SDK (no push server exists here). Registration makes a device token
// kept in the app's preferences; aliases are accepted once registered. Nothing is ever pushed.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushAgent {
	static final String PREFERENCES = "umeng_push";
	static final String TOKEN = "device_token";
	private static final String ENABLED = "enabled";

	private final SharedPreferences preferences;

	private PushAgent(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES,
				Context.MODE_PRIVATE);
	}

	/** The state lives in the preferences, so every instance is the same agent. */
	public static PushAgent getInstance(Context context) {
		return new PushAgent(context);
	}

	public void onAppStart() {
	}

	public boolean isEnabled() {
		return preferences.getBoolean(ENABLED, false);
	}

	public boolean isRegistered() {
		return preferences.getString(TOKEN, "").length() > 0;
	}

	/** Registers once (keeping the token) and hands the token to the callback. */
	public void enable(IUmengRegisterCallback callback) {
		String token = preferences.getString(TOKEN, "");
		if (token.length() == 0) {
			token = UUID.randomUUID().toString().replace("-", "");
		}
		preferences.edit().putString(TOKEN, token).putBoolean(ENABLED, true).commit();
		if (callback != null) {
			callback.onRegistered(token);
		}
	}

	/** True when the device is registered and the alias is not empty. */
	public boolean addAlias(String alias, String aliasType) {
		return isRegistered() && alias != null && alias.length() > 0;
	}
}
