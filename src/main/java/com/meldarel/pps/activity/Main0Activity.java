/*
 * Main home screen that routes to the app's other screens and runs the photo capture and upload
 * flow. onCreate prepares the app's external picture directory, starts push registration and
 * probes whether the back camera can be opened. The camera button opens the in-app camera screen
 * when the probe succeeded. Otherwise it shows a popup for the system camera or the gallery, and
 * either choice is sent through PhotoCropActivity. A successful crop starts a background upload
 * that writes a local record before posting and updates it after. The fields phote_name, file,
 * from_file and imgfile carry the chosen file name across these separate callbacks.
 */
package com.meldarel.pps.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.meldarel.pps.R;
import com.meldarel.pps.api.ApiConstants;
import com.meldarel.pps.biz.RecordManager;
import com.meldarel.pps.entity.Record_DB;
import com.meldarel.pps.fileupload.FormFile;
import com.meldarel.pps.fileupload.SocketHttpRequester;
import com.meldarel.pps.utils.AdmsMime;
import com.meldarel.pps.utils.TimeCommonUtils;
import com.meldarel.pps.utils.ToastUtil;
import com.meldarel.pps.utils.apptool;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Main0Activity extends BaseActivity implements OnClickListener {

	ImageButton camera_bt;
	RelativeLayout onclick_Layout0, onclick_Layout1, onclick_Layout2;



	public PopupWindow popupWindow;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_REQUEST_CUT = 3;// 结果
	private static final int REQUEST_CODE_GETCITY = 4;

	/**
	 * from_file is the camera output target built in showDialog; file is the picture directory
	 * that every photo name is resolved against.
	 */
	File from_file;
	File file;
	Uri cropImageUri;
	/**
	 * Current photo name. The crop result and the upload both rebuild the file from it, so it must
	 * match the crop target written last.
	 */
	String phote_name = "";
	File imgfile;

	String dateString;// 日期用于命名图片

	/**
	 * Result of the camera probe in getCamerState; it picks CamaraActivity or the fallback popup.
	 */
	boolean camera_state;
	String uuid = "";
	String mu_id = "";

	SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置默认的版面效果
		setContentView(R.layout.activity_main);

		preferences = getSharedPreferences("liuyu", MODE_PRIVATE);
		recordManager = new RecordManager(this);
		// Only the last directory level is created, so this relies on the external storage root
		// already existing.
		file = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "liuyu" + File.separator);
		if (!file.exists()) {
			file.mkdir();
		}

		uuid = apptool.getAndroid_Id(this);
		mu_id = apptool.getPreferencesByKey(this, "mu_id");
		Log.i("UM", "uuid>>>" + uuid);

		mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		// 判断是否开启推送
		if (!mPushAgent.isEnabled() && !UmengRegistrar.isRegistered(this)) {
			Log.i("UM", "MainActivity 开启UM");
			mPushAgent.enable(mRegisterCallback);
		} else {
			Log.i("UM", "MainActivity UM已开启");
		}

		initview();

		// 摄像头检测是否可以使用
		getCamerState();
	}

	 /**
	  * The registration callback may arrive off the UI thread, so the alias task is posted through
	  * handler. The alias (device id with type "pps") is only sent when the agent reports both
	  * enabled and registered.
	  */
	 public IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback() {
	 @Override
	 public void onRegistered(String registrationId) {
	
	 handler.post(new Runnable() {
	
	 @Override
	 public void run() {
	 if (mPushAgent.isEnabled() && mPushAgent.isRegistered()) {
		 new AddAliasTask(uuid, "pps").execute();
		 Log.i("UM", "进行UM没有设置");
	 } else {
		 Log.i("UM", "UM没有设置id");
	 }
	 }
	 });
	 }
	 };
	
	/**
	 * Sends the alias on a background thread. Any exception is logged and counted as false, and
	 * only a TRUE result is logged as success.
	 */
	class AddAliasTask extends AsyncTask<Void, Void, Boolean> {
	
	 String alias;
	 String aliasType;
	
	 public AddAliasTask(String aliasString, String aliasTypeString) {
	 alias = aliasString;
	 aliasType = aliasTypeString;
	 }
	
	 @Override
	 protected Boolean doInBackground(Void... params) {
	 try {
	 return mPushAgent.addAlias(alias, aliasType);
	 } catch (Exception e) {
	 e.printStackTrace();
	 }
	 return false;
	 }
	
	 @Override
	 protected void onPostExecute(Boolean result) {
	 if (Boolean.TRUE.equals(result))
	 Log.i("UM", "UM alias was set successfully.");
	 };
	 }

	/**
	 * Opens and configures the back camera just to learn whether it works. Any exception, for
	 * example when another app holds the camera, sets camera_state to false. The finally block
	 * always releases the camera so CamaraActivity can open it later.
	 */
	private void getCamerState() {
		try {
			mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setPictureFormat(ImageFormat.JPEG); // Sets the image
															// format for
															// picture
			parameters.set("jpeg-quality", 100); // Sets quality of the JPEG
													// image, from 0 to 100.
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			mCamera.setParameters(parameters);
			camera_state = true;
		} catch (Exception e1) {
			camera_state = false;
		} finally {
			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}
		}
	}

	private void initview() {
		camera_bt = (ImageButton) findViewById(R.id.camera_bt);
		onclick_Layout0 = (RelativeLayout) findViewById(R.id.onclick_Layout0);
		onclick_Layout1 = (RelativeLayout) findViewById(R.id.onclick_Layout1);
		onclick_Layout2 = (RelativeLayout) findViewById(R.id.onclick_Layout2);

		camera_bt.setOnClickListener(this);
		onclick_Layout0.setOnClickListener(this);
		onclick_Layout1.setOnClickListener(this);
		onclick_Layout2.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.camera_bt:
			if (camera_state) {
				Intent c_Intent = new Intent(Main0Activity.this,
						CamaraActivity.class);
				startActivity(c_Intent);
			} else {
				showDialog();
			}
			break;
		case R.id.onclick_Layout0:
			// isFastDoubleClick drops rapid repeat taps so the same screen is not started twice.
			if (!TimeCommonUtils.isFastDoubleClick()) {
				i = new Intent(this, FenxiMainActivity.class);
				i.putExtra("is_new", false);
				startActivity(i);
			}
			break;
		case R.id.onclick_Layout1:
			if (!TimeCommonUtils.isFastDoubleClick()) {
				// The "login_state" preference picks the report screen or the login screen, and
				// from_state 2 tells the login screen where it was opened from.
				if (preferences.getBoolean("login_state", false)) {
					i = new Intent(this, MyReportActivity.class);
					startActivity(i);
				} else {
					i = new Intent(this, LoginActivty.class);
					i.putExtra("from_state", 2);
					startActivity(i);
				}
			}
			break;
		case R.id.onclick_Layout2:
			if (!TimeCommonUtils.isFastDoubleClick()) {
				i = new Intent(this, PersonalCenterActivity.class);
				startActivity(i);
			}
			break;
		}
	}

	private void showDialog() {
		View choose_layout = LayoutInflater.from(this).inflate(
				R.layout.photo_choose_pop, null);

		Button tack_bt = (Button) choose_layout.findViewById(R.id.tack_bt);
		Button album_bt = (Button) choose_layout.findViewById(R.id.album_bt);
		Button cancel_bt = (Button) choose_layout.findViewById(R.id.cancel_bt);
		// The name is a 14-digit second-resolution timestamp plus ".jpg", so two popups within the
		// same second reuse one name.
		dateString = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		phote_name = dateString + ".jpg";
		from_file = new File(file, phote_name);

		cropImageUri = Uri.fromFile(from_file);
		Log.i("PPS", "cropImageUri = " + cropImageUri);
		tack_bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				if (!TimeCommonUtils.isFastDoubleClick()) {
					// 用于保存调用相机拍照后所生成的文件
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The system camera writes the full-size image straight to from_file, and
					// onActivityResult then crops that same path in place.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);
					startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);
				}
			}
		});
		album_bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}

				if (!TimeCommonUtils.isFastDoubleClick()) {
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
				}
			}
		});
		cancel_bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		popupWindow = new PopupWindow(choose_layout,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// A PopupWindow needs a background drawable for setOutsideTouchable to dismiss it on
		// outside taps.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow.update();
		popupWindow.setTouchable(true);
		if (!popupWindow.isShowing()) {
			popupWindow.showAtLocation(camera_bt, Gravity.BOTTOM, 0, 0);
		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			case PHOTO_REQUEST_TAKEPHOTO:
				// For a camera shot the source and target are the same file, whose name is already
				// in phote_name.
				startPhotoZoom(from_file.toString(), from_file.toString());
				break;

			case PHOTO_REQUEST_GALLERY:
				if (data != null) {
					Log.i("PPS", "data.getData()=" + data.getData());
				}
				String dateString = new SimpleDateFormat("yyyyMMddHHmmss")
						.format(new Date());
				// A gallery pick gets a fresh timestamp name, so the crop copies the picked image
				// into the picture directory under phote_name.
				phote_name = dateString + ".jpg";
				File img_file = new File(file, phote_name);

				Uri uri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				// The picked content URI is resolved to a file path through the MediaStore DATA
				// column, reading the first row.
				Cursor actualimagecursor = managedQuery(uri, proj, null, null,
						null);
				int actual_image_column_index = actualimagecursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				actualimagecursor.moveToFirst();
				String img_path = actualimagecursor
						.getString(actual_image_column_index);
				Log.i("PPS", "相册选取img_path= " + img_path);

				startPhotoZoom(img_path, img_file.toString()); // 剪裁

				break;

			}
		}

		// 接收剪切后的图片数据
		if (resultCode == PHOTO_REQUEST_CUT) {
			Log.i("PPS", "PHOTO_REQUEST_CUT>>>>>>>");
			boolean hasdata = data.getExtras().getBoolean("hasdata", false);
			if (hasdata) {
				imgfile = new File(file, phote_name);
				Log.i("PPS", "imgfile.length()=" + imgfile.length());
				if (apptool.isNetworkAvailable(this)) {
					// The upload runs on its own thread and the analysis screen opens at once,
					// without waiting for the upload to finish.
					new Thread(uploadingThread).start();
					Intent intent = new Intent(Main0Activity.this,
							FenxiMainActivity.class);
					startActivity(intent);
				} else {
					ToastUtil.show(this, "网络不可用！");
				}
			}
		}
	}

	/**
	 * 剪切图片
	 * 
	 * @param from_file
	 * @param to_file
	 */
	private void startPhotoZoom(String from_file, String to_file) {
		Intent intent = new Intent(this, PhotoCropActivity.class);
		intent.putExtra("from_file", from_file);
		intent.putExtra("to_file", to_file);
		startActivityForResult(intent, PHOTO_REQUEST_CUT); // 剪切完了
	}

	private PushAgent mPushAgent;
	private Camera mCamera = null;
	public Handler handler = new Handler();

	/**
	 * Builds the form fields from mu_id and the device id. The image is attached only when
	 * external storage is mounted (read-only counts) and imgfile exists; otherwise null is posted.
	 */
	Runnable uploadingThread = new Runnable() {

		@Override
		public void run() {
			Map<String, String> params = new HashMap<String, String>();

			try {

				params.put("mu_id", mu_id);
				params.put("UUID", uuid);
				FormFile formfile = null;
				// 存储卡可用且图片存在时才附带图片上传
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)
						|| Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED_READ_ONLY)) {
					if (imgfile.exists()) {
						formfile = new FormFile(imgfile, phote_name,
								AdmsMime.getMime(phote_name));
					}
				}

				Record_DB record_DB = new Record_DB();
				record_DB.setPhoto_name(phote_name);
				long recordtime = new Date().getTime();
				record_DB.setUploadtime("" + recordtime);
				// The record is inserted with state "-1" before posting, so a failed or
				// interrupted upload leaves a row marked -1.
				record_DB.setState("-1");

				// RecordManager is rebuilt from the application context if missing, because this
				// runs on a worker thread that may outlive the UI.
				if (recordManager == null) {
					recordManager = new RecordManager(
							getApplicationContext());
				}
				recordManager.insert(record_DB);

				String netUrl = ApiConstants.API_URL_UPLOADINGIMAGE;
				String key_value = SocketHttpRequester.post(netUrl, params,
						formfile);
				// A reply of "-1" means failure and leaves the record at -1. Any other reply is
				// stored as the record's key, with state set to "0" for the matching photo name.
				if ("-1".equals(key_value)) {
					Log.i("PPS", "上传照片失败");
				} else {
					if (recordManager == null) {
						recordManager = new RecordManager(
								getApplicationContext());
					}
					recordManager.update(key_value, "0", phote_name);

					Log.i("PPS", "上传照片完成 thread>>>" + key_value);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		};

	};
	RecordManager recordManager;

	/**
	 * Counts back presses within the 3-second window used for double-press exit.
	 */
	private int keyBackClickCount = 0;

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When the popup is showing, back only closes it and the exit counter is left
			// unchanged.
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();

			} else {
				// Post-increment: the first press (0) shows the toast and schedules a reset to 0
				// after 3000 ms. A second press within that time (1) finishes and kills the
				// process. Case 2 does nothing.
				switch (keyBackClickCount++) {
				case 0:
					Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							keyBackClickCount = 0;
							timer.cancel();
						}
					}, 3000);
					break;
				case 1:
					this.finish();
					System.exit(0);
					break;
				case 2:
					break;
				}
			}
		} else {
			// Keys other than back keep the default handling.
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;

	}
}
