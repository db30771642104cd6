/*
 * Shows recent analysis records in a pull-to-refresh list split into three sections: still
 * analyzing, succeeded and failed. MyrefreshView does all the work: it reads records from
 * RecordManager, rebuilds each section's rows, updates the three count headers and switches
 * between the list and the empty-state image. A record counts as in progress while less than 45
 * seconds have passed since its upload time, so the activity posts a delayed message to its
 * Handler to redraw when the oldest such record crosses that limit. Refresh runs from initview,
 * from onResume (see to_look), on pull-down and from that message. Tapping a row's image or link
 * opens PhotoLookActivity or ReportDetailsActivity.
 */
package com.meldarel.pps.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldarel.pps.R;
import com.meldarel.pps.biz.RecordManager;
import com.meldarel.pps.entity.Record_DB;
import com.meldarel.pps.view.pulltorefresh.PullToRefreshBase;
import com.meldarel.pps.view.pulltorefresh.PullToRefreshScrollView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FenxiMainActivity extends BaseActivity {
	/**
	 * Created in onCreate; MyrefreshView recreates it if it is still null.
	 */
	RecordManager recordManager;
	private PullToRefreshScrollView mPullScrollView;
	private ScrollView mScrollView;
	/**
	 * 最后更新的label
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	View contentView;
	LinearLayout content_layout;
	LayoutInflater mInflater;
	TextView header_titile;
	ImageButton header_left_bt;
	LinearLayout layout0;
	LinearLayout layout1;
	LinearLayout layout2;
	/**
	 * Records from the latest refresh; each row's click listeners capture their own element from
	 * this list.
	 */
	List<Record_DB> list;
	TextView zcfx_tv;
	TextView fxzc_tv;
	TextView fxsb_tv;
	LinearLayout finxi_list_layout0;
	LinearLayout finxi_list_layout1;
	LinearLayout finxi_list_layout2;
	LinearLayout has_date_layout;
	ImageView nodate;

	SimpleDateFormat df;
	/**
	 * Largest age in milliseconds among in-progress records in the current refresh, or -1 when
	 * there are none; it sets the delay of the next timed redraw.
	 */
	long maxvalue ; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fenxi_main);
		mInflater = LayoutInflater.from(FenxiMainActivity.this);
		recordManager = new RecordManager(this);

		df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		initview();
	}

	/**
	 * Static, so the flag is shared across instances; it is set just before each photo viewer
	 * launch and cleared on the next onResume whether or not a refresh was skipped.
	 */
	public static boolean to_look = false;

	@Override
	protected void onDestroy() {
		// The timed refresh is for this screen only
		handler.removeMessages(0);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skip one refresh when coming back from the photo viewer
		if (!to_look) {
			MyrefreshView();
		}
		to_look = false;
	}

	private void initview() {
		header_titile = (TextView) findViewById(R.id.header_titile);
		header_titile.setText("分析列表");
		header_left_bt = (ImageButton) findViewById(R.id.header_left_bt);
		header_left_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FenxiMainActivity.this.finish();
			}
		});

		content_layout = (LinearLayout) findViewById(R.id.content_layout);
		// The pull-to-refresh wrapper is built in code and added to content_layout at the end of
		// initview, with the inflated fenxi_list view as its scroll view's only child.
		mPullScrollView = new PullToRefreshScrollView(FenxiMainActivity.this);
		mScrollView = mPullScrollView.getRefreshableView();

		contentView = mInflater.inflate(R.layout.fenxi_list, null);
		layout0 = (LinearLayout) contentView.findViewById(R.id.layout0);
		layout1 = (LinearLayout) contentView.findViewById(R.id.layout1);
		layout2 = (LinearLayout) contentView.findViewById(R.id.layout2);
		has_date_layout = (LinearLayout) contentView
				.findViewById(R.id.has_date_layout);
		nodate = (ImageView) contentView.findViewById(R.id.nodate);
		mScrollView.addView(contentView);

		zcfx_tv = (TextView) contentView.findViewById(R.id.zcfx_tv);
		fxzc_tv = (TextView) contentView.findViewById(R.id.fxzc_tv);
		fxsb_tv = (TextView) contentView.findViewById(R.id.fxsb_tv);
		finxi_list_layout0 = (LinearLayout) contentView
				.findViewById(R.id.finxi_list_layout0);
		finxi_list_layout1 = (LinearLayout) contentView
				.findViewById(R.id.finxi_list_layout1);
		finxi_list_layout2 = (LinearLayout) contentView
				.findViewById(R.id.finxi_list_layout2);
		mPullScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						MyrefreshView();
						// The refresh above runs synchronously, so the pull indicator can be
						// closed as soon as it returns.
						mPullScrollView.onPullDownRefreshComplete();
						setLastUpdateTime();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {

					}
				});

		mPullScrollView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		content_layout.addView(mPullScrollView);
		MyrefreshView();
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		this.mPullScrollView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A zero timestamp gives an empty label instead of the epoch date.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}

	/**
	 * Message 0 is the timed redraw that MyrefreshView posts; any other code is ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Log.i("PPS", "handleMessage>>>0");
				MyrefreshView();
				break;
			default:
				break;
			}
		}

	};

	private void MyrefreshView() {
		int uncompleteCount = 0;// 未完成
		int completeCount = 0;// 分析成功
		int failureCount = 0;// 失败
		// Captured once so that every record's age is measured against the same instant.
		Long now = new Date().getTime();
		if (recordManager == null) {
			recordManager = new RecordManager(this);
		}

		list = recordManager.getTop5Record_DB();

		finxi_list_layout1.removeAllViews();
		finxi_list_layout0.removeAllViews();
		Log.i("PPS", "list.ssize =" + list.size());
		// Reset so that an in-progress record from an earlier refresh cannot schedule another
		// redraw.
		maxvalue =-1 ;
		if (list.size() >= 1) {
			has_date_layout.setVisibility(View.VISIBLE);
			nodate.setVisibility(View.GONE);
			finxi_list_layout0.removeAllViews();
			finxi_list_layout1.removeAllViews();
			finxi_list_layout2.removeAllViews();
			for (int i = 0; i < list.size(); i++) {
				final Record_DB record_DB = list.get(i);
				// Upload time is stored as a millisecond string; a non-numeric value throws
				// NumberFormatException out of this method.
				long record_time = Long.parseLong(record_DB.getUploadtime());
				long chazhi = now - record_time;
				// Example: a record uploaded 60 s ago (chazhi 60000) is sorted by its state into
				// failed or succeeded; one uploaded 30 s ago (30000) stays in the analyzing
				// section whatever its state.
				if(chazhi>45*1000){
					// Only state "2" counts as failure; every other state, including "-1", goes to
					// the success section once 45 s have passed.
					if ("2".equals(record_DB.getState())) {// 失败
						failureCount++;
						layout2.setVisibility(View.VISIBLE);
						// 分析失败
						View contentView1 = mInflater.inflate(
								R.layout.fenxi_list_item2, null);
						finxi_list_layout2.addView(contentView1);
						TextView item_date = (TextView) contentView1
								.findViewById(R.id.item_date);
						TextView item_ckyt_tv = (TextView) contentView1
								.findViewById(R.id.item_ckyt_tv);
						ImageView item_img = (ImageView) contentView1
								.findViewById(R.id.item_img);
						item_date.setText(df.format(new Date(record_time)));
						item_ckyt_tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										FenxiMainActivity.this,
										PhotoLookActivity.class);
								// Set before startActivity so that onResume sees it on return and
								// skips one refresh.
								to_look = true;
								intent.putExtra("photo_name",
										record_DB.getPhoto_name());
								intent.putExtra("an_id", record_DB.getF_id());
								startActivity(intent);
							}
						});
						item_img.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										FenxiMainActivity.this,
										PhotoLookActivity.class);
								intent.putExtra("photo_name",
										record_DB.getPhoto_name());
								intent.putExtra("an_id", record_DB.getF_id());
								to_look = true;
								startActivity(intent);
							}
						});

					} else {
						completeCount++;
						layout1.setVisibility(View.VISIBLE);
						View contentView0 = mInflater.inflate(
								R.layout.fenxi_list_item1, null);
						finxi_list_layout1.addView(contentView0);
						TextView item_date = (TextView) contentView0
								.findViewById(R.id.item_date);
						TextView item_ckyt_tv = (TextView) contentView0
								.findViewById(R.id.item_ckyt_tv);
						TextView item_fxxq_tv = (TextView) contentView0
								.findViewById(R.id.item_fxxq_tv);
						ImageView item_img = (ImageView) contentView0
								.findViewById(R.id.item_img);
						item_date.setText(df.format(new Date(record_time)));

						item_img.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										FenxiMainActivity.this,
										PhotoLookActivity.class);
								to_look = true;
								intent.putExtra("photo_name",
										record_DB.getPhoto_name());
								intent.putExtra("an_id", record_DB.getF_id());
								startActivity(intent);
							}
						});
						item_ckyt_tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Intent intent = new Intent(
										FenxiMainActivity.this,
										PhotoLookActivity.class);
								to_look = true;
								intent.putExtra("photo_name",
										record_DB.getPhoto_name());
								intent.putExtra("an_id", record_DB.getF_id());
								startActivity(intent);

							}
						});

						item_fxxq_tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The state is checked again at tap time: "-1" shows a please-wait
								// toast and "2" an error toast instead of opening the report, so a
								// record older than 45 s that is still "-1" shows in this section
								// but cannot open details.
								String state = record_DB.getState();
								Log.i("PPS", "state>>>>" + state);
								if ("2".equals(state)) {
									Toast.makeText(FenxiMainActivity.this,
											"图像异常！未能正确分析", Toast.LENGTH_SHORT).show();
								} else if ("-1".equals(state)) {
									Toast.makeText(FenxiMainActivity.this,
											"分析中！请耐心等待...", Toast.LENGTH_SHORT).show();
								} else {
									Intent intent = new Intent(
											FenxiMainActivity.this,
											ReportDetailsActivity.class);
									intent.putExtra("an_id", record_DB.getF_id());
									startActivity(intent);
								}
							}
						});

					}
				}else{
					// Keeps the larger age, so the redraw targets the oldest in-progress record;
					// ages 30000 and 10000 leave maxvalue at 30000.
					if(maxvalue>chazhi){
						maxvalue = maxvalue ; 
					}else{
						maxvalue =chazhi;
					}
					uncompleteCount++;
					layout0.setVisibility(View.VISIBLE);
					View contentView2 = mInflater.inflate(
							R.layout.fenxi_list_item0, null);
					finxi_list_layout0.addView(contentView2);
					TextView item_date = (TextView) contentView2
							.findViewById(R.id.item_date);
					ImageView item_iv = (ImageView) contentView2
							.findViewById(R.id.item_iv);
					item_date.setText(df.format(new Date(record_time)));
					// Each in-progress row runs its own loading animation until the next refresh
					// removes the row.
					Animation loadingAnimation = AnimationUtils
							.loadAnimation(this, R.anim.loading_animation);
					item_iv.startAnimation(loadingAnimation);

					ImageView item_img = (ImageView) contentView2
							.findViewById(R.id.item_img);
					item_img.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(FenxiMainActivity.this,
									PhotoLookActivity.class);
							to_look = true;
							intent.putExtra("photo_name",
									record_DB.getPhoto_name());
							intent.putExtra("an_id", record_DB.getF_id());
							startActivity(intent);
						}
					});
				}
			}
			// Sections are made visible inside the loop when they get a row; these lines hide the
			// ones that got none in this refresh.
			if(uncompleteCount==0){
				layout0.setVisibility(View.GONE);
			}
			if(completeCount==0){
				layout1.setVisibility(View.GONE);
			}
			if(failureCount==0){
				layout2.setVisibility(View.GONE);
			}
			zcfx_tv.setText("正在分析(" + uncompleteCount + ")");

			fxzc_tv.setText("分析成功(" + completeCount + ")");

			fxsb_tv.setText("分析失败(" + failureCount + ")");
			
			// The delay is 45000 minus the oldest age, e.g. 45000 - 30000 = 15000 ms, which is
			// when that record passes 45 s and moves to its final section. A maxvalue of 0 (upload
			// time equal to now) or -1 schedules nothing. Messages posted earlier are not removed
			// here, so each refresh that has in-progress rows adds another one.
			if(maxvalue>0 && maxvalue < 45*1000){
				Log.i("PPS","发送 MessageDelayed 》》》》》》");
				handler.sendEmptyMessageDelayed(0, 45*1000-maxvalue);
			}
		} else {
			// With no records, only the empty-state image is shown.
			has_date_layout.setVisibility(View.GONE);
			nodate.setVisibility(View.VISIBLE);
		}

	}
}
