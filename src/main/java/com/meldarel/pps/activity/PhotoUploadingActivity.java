/*
 * Shows a photo from a local folder, rewrites it as a downscaled JPEG, and uploads it with the
 * device id and the stored mu_id when the user confirms. onCreate builds img_file from the
 * phote_name extra, then init sets up the preview and the buttons. The upload runs on a background
 * thread that records the photo through RecordManager before posting. The thread reports to the
 * main thread through handler messages 0, 1 and 2, which dismiss the loading dialog and then
 * either open FenxiMainActivity or show a toast.
 */
package com.meldarel.pps.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldarel.pps.R;
import com.meldarel.pps.api.ApiConstants;
import com.meldarel.pps.biz.RecordManager;
import com.meldarel.pps.entity.Record_DB;
import com.meldarel.pps.fileupload.FormFile;
import com.meldarel.pps.fileupload.SocketHttpRequester;
import com.meldarel.pps.utils.AdmsMime;
import com.meldarel.pps.utils.PictureUtil;
import com.meldarel.pps.utils.TimeCommonUtils;
import com.meldarel.pps.utils.apptool;
import com.meldarel.pps.view.CustomProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PhotoUploadingActivity extends BaseActivity {
	ImageView image_iv;
	Button uploading_bt;
	ImageButton header_left_bt;
	TextView header_titile;
	String phote_name = "";
	String key_value = "";
	private Dialog proDialog;
	String uri;
	File file, img_file;
	String uuid = "", mu_id = "";
	RecordManager recordManager;
	Bitmap bitmap;
	Long time;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_uploading);
		// The folder sits directly in external storage, and mkdir creates only this one level.
		file = new File(Environment.getExternalStorageDirectory()
				+ java.io.File.separator + "liuyu" + java.io.File.separator);
		if (!file.exists()) {
			file.mkdir();
		}
		// The Android id and the saved mu_id become the UUID and mu_id form fields of every
		// upload.
		uuid = apptool.getAndroid_Id(this);
		mu_id = apptool.getPreferencesByKey(PhotoUploadingActivity.this,
				"mu_id");

		uri = getIntent().getExtras().getString("uri");
		phote_name = getIntent().getExtras().getString("phote_name");
		recordManager = new RecordManager(this);
		// phote_name serves as the file name inside that folder, the name sent with the upload,
		// and the name stored in the record.
		img_file = new java.io.File(file, phote_name);
		Log.i("PPS", "img_file" + img_file);
		Log.i("PPS", "uri = " + uri);
		init();

	}

	private void init() {
		header_titile = (TextView) findViewById(R.id.header_titile);
		header_titile.setText("照片上传");
		header_left_bt = (ImageButton) findViewById(R.id.header_left_bt);
		header_left_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		image_iv = (ImageView) findViewById(R.id.image_iv);
		
		// The downscaled bitmap overwrites img_file, so the upload sends the smaller JPEG, not the
		// original. A photo that can't be decoded is kept and sent as it is.
		bitmap = PictureUtil.getSmallBitmap(img_file.toString());
		image_iv.setImageBitmap(bitmap);
		
		// A null bitmap means the decode failed. The preview then shows nothing and the file is
		// left as it is.
		if (bitmap != null) {
			try {
				FileOutputStream fOut = new FileOutputStream(img_file);
				// Quality 100 is the highest JPEG setting, so any size saving comes from the
				// downscale and not from the compression.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.close();
				fOut.flush();
				Log.i("PPS", "图像压缩保存");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
       

		uploading_bt = (Button) findViewById(R.id.uploading_bt);
		proDialog = CustomProgressDialog.createLoadingDialog(
				PhotoUploadingActivity.this, "提交中...");
		uploading_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TimeCommonUtils.isFastDoubleClick()) {
					return;
				}
				if (proDialog == null) {
					proDialog = CustomProgressDialog
							.createLoadingDialog(PhotoUploadingActivity.this,
									"提交中...");
				}
				// The dialog can be dismissed by tapping outside it, while the upload thread keeps
				// running.
				proDialog.setCanceledOnTouchOutside(true);
				proDialog.show();

				// A new thread starts for every tap that passes the fast-click check.
				new Thread(uploadingThread).start();
			}
		});

	}

	Runnable uploadingThread = new Runnable() {

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("mu_id", mu_id);
				params.put("UUID", uuid);
				// file stays null when storage is neither mounted nor mounted read-only, or when
				// img_file is missing. It is then passed to post as null.
				FormFile file = null;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)
						|| Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED_READ_ONLY)) {
					if (img_file.exists()) {
						file = new FormFile(img_file, phote_name,
								AdmsMime.getMime(phote_name));
					}
				}
				if (apptool.isNetworkAvailable(PhotoUploadingActivity.this)) {
					// The record is written with "-1" and the upload time in milliseconds since
					// the epoch before any network call, so it exists even when the post fails.
					Record_DB rd = new Record_DB();
					rd.setPhoto_name(phote_name);
					time=new Date().getTime();
					rd.setUploadtime(time+"");
					rd.setState("-1");
					recordManager.insert(rd);
					// Message 0 is sent before the post, so the screen switches to
					// FenxiMainActivity and closes while the upload continues on this thread.
					handler.sendEmptyMessage(0);
					// A returned "-1" is treated as a failed upload, and any other value is used
					// as the key.
					key_value = SocketHttpRequester
							.post(ApiConstants.API_URL_UPLOADINGIMAGE, params, file);
					if ("-1".equals(key_value)) {
						Log.i("PPS", "上传照片失败");
					} else {
						if (recordManager == null) {
							recordManager = new RecordManager(
									getApplicationContext());
						}
						// update receives the returned key, "0" in place of the "-1" written at
						// insert, and phote_name.
						recordManager.update(key_value, "0", phote_name);
						Log.i("PPS", "上传照片完成 thread>>>" + key_value);
					}
					

				} else {
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception posts message 1, even one thrown after message 0 has already been
				// sent.
				handler.sendEmptyMessage(1);

			}

		}
	};
	/**
	 * The handler is created during construction on the main thread, so handleMessage runs there
	 * and may touch views and dialogs.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Case 0 moves on to FenxiMainActivity, while cases 1 and 2 keep this screen open and
			// show a toast.
			case 0:
				if(proDialog!=null){
				proDialog.dismiss();
				}
				Intent intent2 = new Intent(PhotoUploadingActivity.this, FenxiMainActivity.class);
				startActivity(intent2);
				PhotoUploadingActivity.this.finish();
				break;
			case 1:
				if(proDialog!=null){
				proDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), "保存失败！",
						Toast.LENGTH_LONG).show();
				break;
			case 2:
				if(proDialog!=null){
				proDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), "请确保网络可用！",
						Toast.LENGTH_LONG).show();

				break;

			default:
				break;
			}

		}
	};

}
