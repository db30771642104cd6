/*
 * Downloads the photo named by the intent extra on a worker thread, decodes it into a bitmap and
 * hands it to a main-thread Handler, which shows it or toasts a failure. The download passes no
 * progress listener.
 */
package com.meldarel.pps.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldarel.pps.R;
import com.meldarel.pps.api.ApiConstants;
import com.meldarel.pps.utils.NetworkUtils;
import com.meldarel.pps.utils.ProgressUpdate;
import com.meldarel.pps.utils.ToastUtil;

/** Shows an uploaded photo (extra photo_name), downloaded from the server. */
public class PhotoLookActivity extends BaseActivity {
	ImageView image_iv;
	String photo_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_look);
		photo_name = getIntent().getStringExtra("photo_name");
		((TextView) findViewById(R.id.header_titile)).setText("查看原图");
		findViewById(R.id.header_left_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		image_iv = (ImageView) findViewById(R.id.image_iv);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The photo name is appended as it is to the download address; a null result from
				// download leads to a null bitmap.
				byte[] data = NetworkUtils.download(ApiConstants.API_URL_IMAGEDOWANLOAD + photo_name, (ProgressUpdate) null);
				Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
				// Sends message code 0 with the bitmap, possibly null, as obj. handleMessage runs
				// on the thread that created the Handler, the main thread here, so it may touch
				// image_iv.
				handler.obtainMessage(0, bitmap).sendToTarget();
			}
		}).start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				image_iv.setImageBitmap((Bitmap) msg.obj);
			} else {
				ToastUtil.show(PhotoLookActivity.this, "图片加载失败！");
			}
		}
	};
}
