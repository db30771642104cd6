/*
 * Shows the installed package's version name under a fixed title, with a header back button that
 * closes the screen.
 */
package com.meldarel.pps.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meldarel.pps.R;

/** Shows the app's version. */
public class AboutActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.header_titile)).setText("关于");
		findViewById(R.id.header_left_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Stays empty when the package lookup throws, so the label then shows only its prefix.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.version_tv)).setText("版本：" + version);
	}
}
