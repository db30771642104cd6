package com.meldarel.pps.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.meldarel.pps.R;

/**
 * A dialog showing the given layout, with the title in R.id.tv1 and the message in R.id.tv2.
 * Callers find R.id.confirm_btn / R.id.cancel_btn themselves and set their listeners.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme, int layout, String title, String message) {
		super(context, theme);
		setContentView(layout);
		TextView tv1 = (TextView) findViewById(R.id.tv1);
		TextView tv2 = (TextView) findViewById(R.id.tv2);
		if (tv1 != null) {
			tv1.setText(title);
		}
		if (tv2 != null) {
			tv2.setText(message);
		}
	}
}
