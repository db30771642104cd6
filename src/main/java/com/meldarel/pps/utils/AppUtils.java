package com.meldarel.pps.utils;

import android.app.AlertDialog;
import android.content.Context;

public class AppUtils {
	/** Shows message in a dialog with one OK button. */
	public static void alert(Context context, String message) {
		new AlertDialog.Builder(context).setTitle("提示").setMessage(message)
				.setPositiveButton("确定", null).show();
	}
}
