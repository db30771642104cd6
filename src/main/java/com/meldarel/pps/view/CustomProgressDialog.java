package com.meldarel.pps.view;

import android.app.Dialog;
import android.content.Context;

import com.meldarel.pps.utils.apptool;

public class CustomProgressDialog {
	/** The same loading dialog as apptool.createLoadingDialog. */
	public static Dialog createLoadingDialog(Context context, String msg) {
		return apptool.createLoadingDialog(context, msg);
	}
}
