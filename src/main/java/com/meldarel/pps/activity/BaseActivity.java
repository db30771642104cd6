package com.meldarel.pps.activity;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

/** The base of every screen; a FragmentActivity so that a screen can host fragments. */
public class BaseActivity extends FragmentActivity {
	/** Told by Verification which field failed and why; shows the message by default. */
	public void onValidationFailed(View failedView, String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
