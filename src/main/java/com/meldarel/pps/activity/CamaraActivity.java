/*
 * The screen shows a live camera preview, lets the user take a JPEG or pick a gallery image, sends
 * that image through a crop step and then uploads the result. When the surface is created,
 * initCamera opens camera 0 and starts the preview, and camera_bt's capture reaches myJpegCallback
 * and saveToSDCard. That writes a timestamped file under pps_images and starts a crop. The crop
 * result arrives in onActivityResult, which may shrink the file and then runs uploadingThread on a
 * new thread before opening FenxiMainActivity. phote_name, file, imgfile and cropImageUri carry
 * the image between these steps, so phote_name must be set before the crop result comes back.
 */
package com.meldarel.pps.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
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
import com.meldarel.pps.utils.ToastUtil;
import com.meldarel.pps.utils.apptool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CamaraActivity extends BaseActivity {
	public static String Tag = "PPS";
	SurfaceView mSurfaceview;
	SurfaceHolder mSurfaceHolder = null;
	ImageButton sgd_bt, xiangce_bt, cancel_bt, camera_bt;
	TextView tishi_tv;

	private Camera mCamera = null;
	/**
	 * True only when surfaceCreated left an open camera; every stopPreview call is guarded by it.
	 */
	private boolean preview;
	// One callback for the screen's life: adding it again on each resume does nothing
	private final MySurfaceCallback mSurfaceCallback = new MySurfaceCallback();
	private static final int REQUEST_CODE_GETCITY = 4;
	private Animation mAnimationRight;
	/**
	 * file is the pps_images directory; imgfile is the cropped image that uploadingThread sends.
	 */
	File file, imgfile;
	/**
	 * Name of the current image inside file, 14 timestamp digits plus ".jpg"; crop, compression,
	 * database record and upload all look the file up by it.
	 */
	String phote_name = "";
	String uuid = "";
	String mu_id = "";
	Parameters parameters;
	RecordManager recordManager;
	Long time;
	/**
	 * Only assigned true in onCreate, so the system crop intent is the path taken; the
	 * PhotoCropActivity branches run only if this is changed.
	 */
	boolean user_sys_crop;
	/**
	 * Marks that the gallery was opened, so the pause that follows keeps the activity alive;
	 * onResume clears it.
	 */
	boolean is_xiangce;

	@SuppressLint("SdCardPath")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		// Both ids are read once here and sent as form fields with every upload.
		uuid = apptool.getAndroid_Id(this);
		mu_id = apptool.getPreferencesByKey(this, "mu_id");
		// 获得当前位置存放图片的文件
		file = new File(Environment.getExternalStorageDirectory() + File.separator + "pps_images" + File.separator);
		recordManager = new RecordManager(this);
		if (!file.exists()) {
			file.mkdir();
		}
		user_sys_crop = true;
		Toast.makeText(this, "请横屏进行拍照！", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared on each resume so a return from the gallery does not leave the flag set for the
		// next pause.
		is_xiangce = false;
		init();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(Tag, "onPause>>>>");
		// Releases the preview camera, then briefly opens the default camera only to force the
		// flash off and releases it again, so a torch left on does not stay lit after the screen
		// is left.
		if (mCamera != null && parameters != null) {
			if (preview) {
				mCamera.stopPreview();
			}
			mCamera.release();// 释放
			mCamera = Camera.open();
			parameters = mCamera.getParameters();
			parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
			Log.i(Tag, "onPause>22222222>>>FLASH_MODE_OFF");
			mCamera.setParameters(parameters);
			mCamera.release();
			mCamera = null;
			Log.i(Tag, "onPause>>>>FLASH_MODE_OFF");
		} else {
			mCamera = Camera.open();
			parameters = mCamera.getParameters();
			parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
			Log.i(Tag, "onPause>22222222>>>FLASH_MODE_OFF");
			mCamera.setParameters(parameters);
			mCamera.setPreviewCallback(null);

			if (preview) {
				mCamera.stopPreview();
			}
			mCamera.release();
			mCamera = null;

		}
		// Unless the gallery was opened, the pause ends with a direct call to onDestroy.
		if (!is_xiangce) {
			onDestroy();
		}
	}

	/**
	 * Runs on every resume, rebinding the views, the surface callback and the button listeners.
	 */
	private void init() {
		mSurfaceview = (SurfaceView) findViewById(R.id.surfaceView);
		sgd_bt = (ImageButton) findViewById(R.id.sgd_bt);
		camera_bt = (ImageButton) findViewById(R.id.camera_bt);
		xiangce_bt = (ImageButton) findViewById(R.id.xiangce_bt);
		cancel_bt = (ImageButton) findViewById(R.id.cancel_bt);
		tishi_tv = (TextView) findViewById(R.id.tishi_tv);
		mAnimationRight = AnimationUtils.loadAnimation(this, R.anim.rotate_right);
		mAnimationRight.setFillAfter(true);
		tishi_tv.setAnimation(mAnimationRight);

		mSurfaceHolder = mSurfaceview.getHolder();
		mSurfaceHolder.addCallback(mSurfaceCallback);
		mSurfaceHolder.setKeepScreenOn(true);
		// Push-buffer surfaces are what camera preview needs on older Android versions; newer ones
		// ignore this setting.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		sgd_bt.setBackgroundResource(R.drawable.sanguandeng);
		sgd_bt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// mCamera is null after initCamera failed or after the surface was destroyed, and
				// parameters may be stale then.
				if (mCamera == null) {
					return;
				}
				// Toggles between off and torch; any other reported mode, such as auto or null,
				// goes to off on the first press.
				if (Parameters.FLASH_MODE_OFF.equals(parameters.getFlashMode())) {
					sgd_bt.setBackgroundResource(R.drawable.sanguandeng0);
					parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
				} else {
					parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
					sgd_bt.setBackgroundResource(R.drawable.sanguandeng);
				}
				mCamera.setParameters(parameters);
			}
		});
		camera_bt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The fast-click check stops a second takePicture while one capture is still
				// pending.
				if (mCamera != null && !TimeCommonUtils.isFastDoubleClick()) {
					mCamera.takePicture(null, null, myJpegCallback);
				}
			}
		});

		xiangce_bt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Set before the gallery covers this screen, so the onPause it triggers skips
				// onDestroy; the torch is also switched off first.
				is_xiangce = true;
				if (mCamera != null && !Parameters.FLASH_MODE_OFF.equals(parameters.getFlashMode())) {
					parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(parameters);
				}
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
			}
		});
		cancel_bt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Ties the camera's life to the preview surface: opened when the surface exists, released when
	 * it goes away.
	 */
	private class MySurfaceCallback implements SurfaceHolder.Callback {
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		public void surfaceCreated(SurfaceHolder holder) {
			initCamera();
			preview = mCamera != null;
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mCamera != null) {
				if (preview) {
					mCamera.stopPreview();
				}
				mCamera.release();
				mCamera = null;
			}
		}
	}

	/**
	 * Picks the widest picture size under 4010 pixels: from 4032x3024, 3264x2448 and 1920x1080 it
	 * takes 3264x2448. A width that stays at 100 or below, for example because no size qualified,
	 * leaves the camera default.
	 */
	private void initCamera() {
		try {

			mCamera = Camera.open(0);
			parameters = mCamera.getParameters();
			int width = 0;
			int height = 0;
			List<Size> pictureSizes = parameters.getSupportedPictureSizes();// 获取支持的图片大小
			for (int i = 0; i < pictureSizes.size(); i++) {
				Size size = pictureSizes.get(i);
				if (size.width > width && size.width < 4010) {
					width = size.width;
					height = size.height;
				}
			}
			if (width > 100) {
				parameters.setPictureSize(width, height);
				Log.i(Tag, "设置的PictureSize>>>>>" + width + " * " + height);
			}
			width = 0;
			height = 0;
			// Unlike the picture size, the preview size has no upper cap; the widest supported
			// size is used.
			List<Size> previewSizes = parameters.getSupportedPreviewSizes();// 获取支持的预览大小
			for (int i = 0; i < previewSizes.size(); i++) {
				Size size = previewSizes.get(i);
				if (size.width > width) {
					width = size.width;
					height = size.height;
				}
			}
			if (width > 100) {
				parameters.setPreviewSize(width, height);
				Log.i(Tag, "设置的PreviewSizes >>>" + width + " * " + height);
			}
			// 设置图片格式
			parameters.setPictureFormat(ImageFormat.JPEG);
			parameters.set("jpeg-quality", 100);
			parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			mCamera.setParameters(parameters);
			mCamera.setPreviewDisplay(mSurfaceHolder);// 通过SurfaceView显示取景画面
			// Rotates only the on-screen preview by 90 degrees; the saved JPEG keeps the sensor
			// orientation.
			mCamera.setDisplayOrientation(90);
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			// The camera can't be used: none is kept, so the buttons leave it alone
			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}
			parameters = null;
		}
	}

	// 拍照响应
	Camera.PictureCallback myJpegCallback = new Camera.PictureCallback() {
		// The preview stops after takePicture; on success the crop screen takes over, so it is
		// only restarted here on failure.
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				saveToSDCard(data);
			} catch (IOException e) {
				e.printStackTrace();
				// Nothing to crop: say so, and let the user shoot again
				ToastUtil.show(CamaraActivity.this, "保存失败！");
				camera.startPreview();
			}
		}
	};
	Uri cropImageUri;

	/**
	 * Builds the name from the current time to the second, so it has 14 digits from year to second
	 * plus ".jpg". cropImageUri points at the same file, so the system crop writes its output over
	 * the captured picture.
	 */
	public void saveToSDCard(byte[] data) throws IOException {
		String dateString = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new java.util.Date());
		phote_name = dateString + ".jpg";
		File img_file = new File(file, phote_name);
		cropImageUri = Uri.fromFile(img_file);
		FileOutputStream outputStream = new FileOutputStream(img_file); // 文件输出流
		// The stream is closed even if write fails; the IOException then reaches myJpegCallback.
		try {
			outputStream.write(data); // 写入sd卡中
		} finally {
			outputStream.close(); // 关闭输出流
		}
		Log.i(Tag, "图像保存完成！！！！");
		if (user_sys_crop) {
			startPhotoZoom(cropImageUri);
		} else {
			startPhotoZoom(img_file.toString(), img_file.toString());
		}

	}

	@SuppressLint("SdCardPath")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(Tag, "onActivityResult.length()=" + requestCode + ">>" + resultCode);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// A fresh name and cropImageUri are made so the crop writes a new file in pps_images
			// and the picked image itself is left unchanged.
			case PHOTO_REQUEST_GALLERY:
				if (data != null) {
					// 得到图片的全路径
					Log.i(Tag, "data.getData()=" + data.getData());
					String dateString = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new java.util.Date());
					phote_name = dateString + ".jpg";
					File img_file = new File(file, phote_name);
					cropImageUri = Uri.fromFile(img_file);
					if (user_sys_crop) {
						startPhotoZoom(data.getData());
					} else {
						Uri uri = data.getData();
						String[] proj = { MediaStore.Images.Media.DATA };
						// Resolves the picked content URI to a file path through the DATA column,
						// because PhotoCropActivity takes paths, not URIs.
						Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
						int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						actualimagecursor.moveToFirst();
						String img_path = actualimagecursor.getString(actual_image_column_index);
						startPhotoZoom(img_path, img_file.toString());
					}
				}
				break;
			case PHOTO_REQUEST_CUT:
				if (data != null) {
					imgfile = new File(file, phote_name);
					Log.i(Tag, "imgfile.length()=" + imgfile.length());
					// Only files above 1,000,000 bytes are shrunk: a 2,400,000-byte crop is
					// decoded smaller by PictureUtil and rewritten as a quality-100 JPEG under the
					// same name.
					if (imgfile.length() > 1000000) {
						Bitmap bitmap = PictureUtil.getSmallBitmap(imgfile.toString());
						FileOutputStream fOut;
						// A picture that can't be decoded is kept as it is, not truncated
						if (bitmap != null) {
							try {
								fOut = new FileOutputStream(imgfile);
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
								fOut.close();
								fOut.flush();
								Log.i(Tag, "图像压缩保存");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Without a network the user gets a toast and stays here; no record is stored
					// and nothing is queued.
					if (apptool.isNetworkAvailable(this)) {
						// The upload runs on its own thread while this activity finishes at once,
						// so the thread reads this activity's fields after finish.
						new Thread(uploadingThread).start();
						Intent intent = new Intent(CamaraActivity.this, FenxiMainActivity.class);
						startActivity(intent);
						finish();
					} else {
						ToastUtil.show(this, "网络不可用！");
					}
				}
				break;
			default:
				break;
			}
		}
		// Runs after the switch for every crop result. A cancel that still returns data is treated
		// like a success: the file is shrunk and uploaded.
		if (requestCode == PHOTO_REQUEST_CUT) {
			if (resultCode == RESULT_CANCELED) {
				if (data != null) {
					imgfile = new File(file, phote_name);
					Log.i(Tag, "imgfile.length()=" + imgfile.length());
					if (imgfile.length() > 1000000) {
						Bitmap bitmap = PictureUtil.getSmallBitmap(imgfile.toString());
						FileOutputStream fOut;
						// A picture that can't be decoded is kept as it is, not truncated
						if (bitmap != null) {
							try {
								fOut = new FileOutputStream(imgfile);
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
								fOut.close();
								fOut.flush();
								Log.i(Tag, "图像压缩保存");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					if (apptool.isNetworkAvailable(this)) {
						new Thread(uploadingThread).start();
						Intent intent = new Intent(CamaraActivity.this, FenxiMainActivity.class);
						startActivity(intent);
						finish();
					} else {
						ToastUtil.show(this, "网络不可用！");
					}
				}
			} else {
				Log.i(Tag, "PHOTO_REQUEST_CUT>>>>>>>");
				Bundle extras = data != null ? data.getExtras() : null;
				if (extras != null && extras.getBoolean("hasdata", false)) {
					imgfile = new File(file, phote_name);
					Log.i(Tag, "imgfile.length()=" + imgfile.length());
					if (apptool.isNetworkAvailable(this)) {
						new Thread(uploadingThread).start();
						Intent intent = new Intent(CamaraActivity.this, FenxiMainActivity.class);
						startActivity(intent);
						finish();
					} else {
						ToastUtil.show(this, "网络不可用！");
					}
				}
			}
		}
	}

	/**
	 * Opens the in-app cropper with file paths; the camera path passes one file as both source and
	 * target, and the gallery path passes the picked image and a new file.
	 */
	private void startPhotoZoom(String from_file, String to_file) {
		Intent intent = new Intent(this, PhotoCropActivity.class);

		intent.putExtra("from_file", from_file);
		intent.putExtra("to_file", to_file);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	/**
	 * System crop intent: with return-data false the result is written to cropImageUri rather than
	 * returned in the intent.
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// 裁剪结果写入cropImageUri
		intent.putExtra("output", cropImageUri);
		intent.putExtra("return-data", false);

		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	/**
	 * onActivityResult uses these codes to tell a gallery pick from a crop result.
	 */
	private static final int PHOTO_REQUEST_CUT = 3;// 裁剪

	/**
	 * Inserts a record with state "-1" and the upload time in milliseconds before posting. Any
	 * reply other than "-1" updates that record with the reply value and state "0". Exceptions are
	 * only printed, so a failed post leaves the record at "-1".
	 */
	Runnable uploadingThread = new Runnable() {
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("mu_id", mu_id);
				params.put("UUID", uuid);
				FormFile mFormFile = null;
				// The file is attached only when external storage is mounted and the image exists;
				// otherwise a null FormFile is posted with just the two ids.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
						|| Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
					if (imgfile.exists()) {
						mFormFile = new FormFile(imgfile, phote_name, AdmsMime.getMime(phote_name));
					}
				}
				Record_DB record = new Record_DB();
				record.setPhoto_name(phote_name);
				time = new Date().getTime();
				record.setUploadtime(time + "");
				record.setState("-1");
				// Recreated with the application context because the activity may already be
				// finished when this runs.
				if (recordManager == null)
					recordManager = new RecordManager(
							CamaraActivity.this.getApplicationContext());
				recordManager.insert(record);

				String key_value = SocketHttpRequester.post(ApiConstants.API_URL_UPLOADINGIMAGE, params, mFormFile);
				if ("-1".equals(key_value)) {
					Log.i(Tag, "上传照片失败");
				} else {
					if (recordManager == null)
						recordManager = new RecordManager(CamaraActivity.this.getApplicationContext());
					recordManager.update(key_value, "0", phote_name);
					Log.i(Tag, "上传照片完成 thread>>>" + key_value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Changes nothing when the camera, its parameters or its list of supported flash modes is
	 * null, which is how a camera without a flash unit reports. Writes parameters only when the
	 * flash is not already off and off is a supported mode.
	 */
	public static void turnLightOff(Camera mCamera) {
		Log.i(Tag, "turnLightOff  supported");
		if (mCamera == null) {
			return;
		}
		Parameters parameters = mCamera.getParameters();
		if (parameters == null) {
			return;
		}
		List<String> flashModes = parameters.getSupportedFlashModes();
		// Check if camera flash exists
		if (flashModes == null) {
			return;
		}
		String flashMode = parameters.getFlashMode();
		if (!Parameters.FLASH_MODE_OFF.equals(flashMode)) {
			// Turn off the flash
			if (flashModes.contains(Parameters.FLASH_MODE_OFF)) {
				parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(parameters);
				Log.e(Tag, "FLASH_MODE_OFF supported");
			} else {
				Log.i(Tag, "FLASH_MODE_OFF not supported");
			}
		}
	}
}
