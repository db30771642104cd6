/*
 * Shows one report through two tab buttons that swap a details fragment and an analysis fragment
 * into the container and mark the chosen button as selected. The report id goes into a static
 * field for the fragments to read, so it holds the id of whichever report screen was created last.
 */
package com.meldarel.pps.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldarel.pps.R;
import com.meldarel.pps.activity.fragment.ReportDetailsAnalyzeFragment;
import com.meldarel.pps.activity.fragment.ReportDetailsFragment;

/** One report (extra an_id): the details tab and the analysis tab. */
public class ReportDetailsActivity extends BaseActivity implements View.OnClickListener {
	/** The report shown; the fragments read it. */
	public static String an_id;
	Button report_bt0, report_bt1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report);
		an_id = getIntent().getStringExtra("an_id");
		((TextView) findViewById(R.id.header_titile)).setText("报告详情");
		findViewById(R.id.header_left_bt).setOnClickListener(this);
		report_bt0 = (Button) findViewById(R.id.report_bt0);
		report_bt1 = (Button) findViewById(R.id.report_bt1);
		report_bt0.setOnClickListener(this);
		report_bt1.setOnClickListener(this);
		// Opens on the details tab by running the same path a tap would.
		onClick(report_bt0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_left_bt:
			finish();
			break;
		case R.id.report_bt0:
			show(new ReportDetailsFragment(), true);
			break;
		case R.id.report_bt1:
			show(new ReportDetailsAnalyzeFragment(), false);
			break;
		}
	}

	private void show(Fragment fragment, boolean details) {
		report_bt0.setSelected(details);
		report_bt1.setSelected(!details);
		// Each tap builds a new fragment that replaces the current one, so choosing a tab again
		// reloads it.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	}
}
