/*
 * A personal-center menu. onCreate loads the app preferences and routes every row's click to this
 * activity's onClick. The rows open login, password change, about, a Umeng update check, or a
 * logout dialog. login_state is read from preferences in onCreate and again in onResume, so a
 * login finished on another screen shows up on return. Logout goes through back_Dialog, which
 * clears login_state, closes this screen and starts a fresh copy of it.
 */
package com.meldarel.pps.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldarel.pps.R;
import com.meldarel.pps.utils.ToastUtil;
import com.meldarel.pps.utils.apptool;
import com.meldarel.pps.view.CustomDialog;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class PersonalCenterActivity extends BaseActivity implements
		View.OnClickListener {
	SharedPreferences preferences;
	TextView header_titile, touxiang_tv, upw_line_tv;
	ImageButton header_left_bt;
	ImageButton touxiang_bt;
	RelativeLayout touxiang_layout, updatepw_layout, about_layout,
			banben_layout, yijian_layout, tuichu_layout, gerenxinxi_layout;
	LinearLayout bottom_tuichu_layout, top_layoyut;
	/**
	 * login_state is a cached copy of the "login_state" preference, refreshed in onResume; onClick
	 * relies on it to choose between login and logout.
	 */
	boolean login_state;
	private SharedPreferences.Editor editor;
	private CustomDialog dialog;
	private PushAgent mPushAgent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_center);
		preferences = apptool.getPreferences(this);
		editor = preferences.edit();
		login_state = preferences.getBoolean("login_state", false);
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the logged-in branch changes views. The logged-out look is whatever the layout
		// defines, which is why logout restarts the activity rather than undoing these changes.
		login_state = preferences.getBoolean("login_state", false);
		if (login_state) {
			touxiang_bt.setBackgroundResource(R.drawable.touxiang0);
			touxiang_tv.setText(apptool.getPreferencesByKey(this, "name"));
			top_layoyut.setVisibility(View.VISIBLE);
			bottom_tuichu_layout.setVisibility(View.VISIBLE);

		}
	}

	private void init() {
		header_titile = (TextView) findViewById(R.id.header_titile);
		header_titile.setText("个人中心");
		header_left_bt = (ImageButton) findViewById(R.id.header_left_bt);
		header_left_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		touxiang_layout = (RelativeLayout) findViewById(R.id.touxiang_layout);
		touxiang_bt = (ImageButton) findViewById(R.id.touxiang_bt);
		touxiang_tv = (TextView) findViewById(R.id.touxiang_tv);
		updatepw_layout = (RelativeLayout) findViewById(R.id.updatepw_layout);
		upw_line_tv = (TextView) findViewById(R.id.upw_line_tv);
		about_layout = (RelativeLayout) findViewById(R.id.about_layout);
		banben_layout = (RelativeLayout) findViewById(R.id.banben_layout);
		yijian_layout = (RelativeLayout) findViewById(R.id.yijian_layout);
		tuichu_layout = (RelativeLayout) findViewById(R.id.tuichu_layout);

		gerenxinxi_layout = (RelativeLayout) findViewById(R.id.gerenxinxi_layout);
		bottom_tuichu_layout = (LinearLayout) findViewById(R.id.bottom_tuichu_layout);
		top_layoyut = (LinearLayout) findViewById(R.id.top_layoyut);

		touxiang_layout.setOnClickListener(this);
		updatepw_layout.setOnClickListener(this);
		about_layout.setOnClickListener(this);
		banben_layout.setOnClickListener(this);
		yijian_layout.setOnClickListener(this);
		tuichu_layout.setOnClickListener(this);
		gerenxinxi_layout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.touxiang_layout:
			// When logged in, tapping the avatar row offers logout instead of opening the login
			// screen.
			if (login_state) {
				back_Dialog();

			} else {
				Intent login_intent = new Intent(PersonalCenterActivity.this,
						LoginActivty.class);
				// from_state 1 tells LoginActivty it was opened from this screen.
				login_intent.putExtra("from_state", 1);
                startActivity(login_intent);
			}
			break;
		case R.id.gerenxinxi_layout:
			ToastUtil.show(this, "此功能未准备就绪！待完善...");
			break;
		case R.id.updatepw_layout:
			intent = new Intent(this, PassWord_AlterActivity.class);
			startActivity(intent);
			break;
		case R.id.about_layout:
			intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.banben_layout:
			// The check runs on any network and without the library's own popup, so the listener
			// below decides what to show for each status.
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				@Override
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					switch (updateStatus) {
					case 0: // has update

						// setDefault undoes the two settings changed above before forceUpdate
						// shows the update prompt. Any other status code leaves the user with no
						// message.
						UmengUpdateAgent.setDefault();
						UmengUpdateAgent.forceUpdate(PersonalCenterActivity.this);
						break;
					case 1: // has no update
						// getVersionName returns "" when the package lookup fails, so the toast
						// may end without a version.
						Toast.makeText(PersonalCenterActivity.this, "当前已是最新版："+getVersionName(),
								Toast.LENGTH_SHORT).show();
						break;
					case 2: // none wifi
						Toast.makeText(PersonalCenterActivity.this,
								"没有wifi连接， 只在wifi下更新", Toast.LENGTH_SHORT).show();
						break;
					case 3: // time out
						Toast.makeText(PersonalCenterActivity.this, "连接超时，请稍候重试",
								Toast.LENGTH_SHORT).show();
						break;
					}
				}
			});
			UmengUpdateAgent.update(this);
			break;
		case R.id.yijian_layout:
			ToastUtil.show(this, "此功能未准备就绪！待完善...");

			break;
		case R.id.tuichu_layout:
			back_Dialog();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels the last logout dialog created, if any, then still passes the key to super
		// so the activity's normal back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.out.println(">>>>>>>onKeyDown");
			if (dialog != null)
				dialog.cancel();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Each call builds a new dialog and replaces the dialog field, so onKeyDown only ever cancels
	 * the newest one.
	 */
	private void back_Dialog() {
		dialog = new CustomDialog(PersonalCenterActivity.this, R.style.mystyle,
				R.layout.customdialog, "退出", "您确认退出登录?");
		dialog.show();
		Button confirm_btn = (Button) dialog.findViewById(R.id.confirm_btn);
		confirm_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				editor.putBoolean("login_state", false);
				// commit writes synchronously, so the new instance started below already reads
				// false in onCreate.
				editor.commit();
				// This screen is closed and a fresh instance is started so the logged-out layout
				// is rebuilt from scratch.
				PersonalCenterActivity.this.finish();
				Intent rfIntent = new Intent(
						PersonalCenterActivity.this,
						PersonalCenterActivity.class);
				startActivity(rfIntent);

			}
		});
		Button cancel_btn = (Button) dialog.findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * Returns "" instead of throwing when the lookup fails.
	 */
	private String getVersionName() {
		PackageManager manager = this.getPackageManager();
		String name = "";
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			name = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	
}
