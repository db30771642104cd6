/*
 * Collects app helpers: a loading dialog with a spinning image that the back key cannot close,
 * access to one private preferences file, the device's Android ID, and a network check passed
 * through to NetworkUtils.
 */
package com.meldarel.pps.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarel.pps.R;

public class apptool {
	/** The preferences LoginActivty writes the login into. */
	private static final String PREFERENCES = "liuyu";

	/** A dialog with a turning image and msg, not cancelable by back. */
	public static Dialog createLoadingDialog(Context context, String msg) {
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView img = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		img.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_animation));
		tipTextView.setText(msg);
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		// The back key cannot close it, so the caller must dismiss it when its work ends.
		loadingDialog.setCancelable(false);
		// Only the inner dialog_view layout is set as content, and it fills the dialog's window.
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return loadingDialog;
	}

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor(Context context) {
		// Each call opens a new editor; its changes are kept only after that editor's commit or
		// apply.
		return getPreferences(context).edit();
	}

	/** The string stored under key, "" when there is none. */
	public static String getPreferencesByKey(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	public static String getAndroid_Id(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isNetworkAvailable(Context context) {
		return NetworkUtils.isNetworkConnected(context);
	}
}
