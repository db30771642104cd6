/*
 * Shows a camera preview on a SurfaceView and lets the user switch the torch, take a JPEG or pick
 * an image from the gallery; either image then goes to PhotoCropActivity for cropping. The surface
 * callback opens the camera through initCamera. A shot goes through myJpegCallback to
 * saveToSDCard, which writes a timestamped file and starts the crop screen; a gallery pick looks
 * up the file's path and does the same with a new timestamped target. When the crop screen returns
 * result code 3 with "hasdata", uploadingThread records the photo in the database with state "-1",
 * posts it, and updates the record with the returned number. phote_name is shared state: it is set
 * when the target is named and read later by the crop result handler and the upload, so those
 * steps must run in that order.
 */
package com.meldarel.pps.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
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

public class Camara0Activity extends BaseActivity{
	
	SurfaceView mSurfaceview; //预览相机
	Camera.Parameters parameters; 
	SurfaceHolder mSurfaceHolder = null;  //Suface管理的角色
	private Camera mCamera = null;  //相机实例
	/**
	 * True only when surfaceCreated ended with an open camera; it guards every stopPreview call.
	 */
	private boolean preview;	//是否在浏览中		
	// One callback for the screen's life: adding it again on each resume does nothing
	private final MySurfaceCallback mSurfaceCallback = new MySurfaceCallback();

	ImageButton sgd_bt,camera_bt,xiangce_bt,cancel_bt;
	TextView tishi_tv;
	
	private Animation mAnimationRight;//旋转动画
	
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1; // 拍照 
	private static final int PHOTO_REQUEST_GALLERY = 2; 	// 相册
	private static final int PHOTO_REQUEST_CUT = 3; 		// 裁剪
	@SuppressWarnings("unused")
	private static final int REQUEST_CODE_GETCITY = 4;
	
	String phote_name = "";  // 文件名
	public static String Tag="PPS"; 
	
	/**
	 * file is the "liuyu" folder where every saved and cropped image is written; imgfile is the
	 * cropped result that the upload sends.
	 */
	File file, imgfile;
	
	Uri cropImageUri; // The Uri to store the big bitmap
	/**
	 * Set true just before the gallery opens, so the next onPause skips its onDestroy call;
	 * onResume sets it back to false.
	 */
	boolean is_xiangce;
	
	/**
	 * Both ids are read once in onCreate and sent as form fields by the upload.
	 */
	String uuid="";
	String mu_id="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		
		uuid=apptool.getAndroid_Id(Camara0Activity.this); // 手机唯一ID
		
		mu_id=apptool.getPreferencesByKey(Camara0Activity.this, "mu_id");
		
		// 要保存图片的文件夹
		file = new File(Environment.getExternalStorageDirectory()+ File.separator + "liuyu" + File.separator);
		recordManager=new RecordManager(this);
		
		// mkdir creates only the last folder level, so it fails quietly if the storage root is
		// missing.
		if (!file.exists()) { // 如果不存在该文件夹
			file.mkdir();  // 创建文件夹
		}
		Toast.makeText(this, "请横屏进行拍照！", Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		is_xiangce = false; // 从相册进入，不释放相机
		// init runs on every resume, so views are looked up and click listeners set again each
		// time.
		init();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.i("PPS", "onPause>>>>");
		// Both branches end with mCamera null and the flash mode set to OFF. The first branch
		// releases the live camera, then reopens it only to write OFF and releases it again.
		if (mCamera != null && parameters != null) {
			if (preview) {
				mCamera.stopPreview();  // 停止相机预览
			}
			mCamera.release();  // 释放相机资源
			
			mCamera = Camera.open();  //打开相机
			parameters = mCamera.getParameters();  //获取相机参数
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF); //关闭闪光灯功能
			Log.i("PPS", "onPause>22222222>>>FLASH_MODE_OFF");
			mCamera.setParameters(parameters); //设置相机参数
			mCamera.release();  //释放相机资源
			mCamera = null;
			Log.i("PPS", "onPause>>>>FLASH_MODE_OFF");
		} else {
			mCamera = Camera.open();					// 打开相机
			parameters = mCamera.getParameters();		// 获取相机参数
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF); 		// 关闭闪光灯功能
			Log.i("PPS", "onPause>22222222>>>FLASH_MODE_OFF");
			mCamera.setParameters(parameters);		// 设置相机参数
			mCamera.setPreviewCallback(null);  	// 去除相机预览回调
			if (preview) {
				mCamera.stopPreview();			// 停止相机预览
			}
			mCamera.release();	// 释放相机资源
			mCamera = null;
		}
		if(!is_xiangce){// 不是从相册进入
			onDestroy(); // 销毁
		}
	}
	
	private void init() {
		mSurfaceview = (SurfaceView) findViewById(R.id.surfaceView);
		sgd_bt=(ImageButton) findViewById(R.id.sgd_bt);
		camera_bt=(ImageButton) findViewById(R.id.camera_bt);
		xiangce_bt=(ImageButton) findViewById(R.id.xiangce_bt);
		cancel_bt=(ImageButton) findViewById(R.id.cancel_bt);
		tishi_tv=(TextView) findViewById(R.id.tishi_tv);
		
		mAnimationRight = AnimationUtils.loadAnimation(this, R.anim.rotate_right); 
		mAnimationRight.setFillAfter(true);// 设置保持动画最后的状态
		tishi_tv.setAnimation(mAnimationRight); // 设置动画
		
		mSurfaceHolder = mSurfaceview.getHolder();

		// Creating the surface calls initCamera through this callback, so the camera opens only
		// once the surface exists.
		mSurfaceHolder.addCallback(mSurfaceCallback);  	//为SurfaceView的Holder添加事件   回调函数SurfaceHolder.Callback 
		mSurfaceHolder.setKeepScreenOn(true);			 //保持常亮的屏幕
		// Needed for camera preview on older Android versions; newer ones ignore it.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		sgd_bt.setBackgroundResource(R.drawable.sanguandeng);
		sgd_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 三色灯
				if (mCamera == null) {
					return;
				}
				// Only OFF turns into TORCH; any other mode, such as auto, goes to OFF.
				if(Camera.Parameters.FLASH_MODE_OFF.equals(parameters.getFlashMode())){//现在是关灯
					sgd_bt.setBackgroundResource(R.drawable.sanguandeng0);
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				}else{
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF); //关闭闪光灯功能
					sgd_bt.setBackgroundResource(R.drawable.sanguandeng);
				}
				mCamera.setParameters(parameters);
			}
		});
		camera_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//　拍照
				if (mCamera != null) {
					// Drops the tap when TimeCommonUtils.isFastDoubleClick returns true.
					if(TimeCommonUtils.isFastDoubleClick()){
						return;
					}
					// Only the JPEG callback is given; shutter and raw are null. Preview stops
					// after a picture, and only the failure path restarts it.
					mCamera.takePicture(null, null, myJpegCallback);
				}
			}
		});
		xiangce_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 相册显示
				is_xiangce=true;
				// The torch is switched off before leaving for the gallery, since the camera stays
				// held while the gallery is shown.
				if(mCamera != null && !Camera.Parameters.FLASH_MODE_OFF.equals(parameters.getFlashMode())){//现在是开灯
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF); //关闭闪光灯功能
					mCamera.setParameters(parameters);
				}
				Intent intent = new Intent(Intent.ACTION_PICK, null);  
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");  // 跳到相册
				// The pick returns through onActivityResult with PHOTO_REQUEST_GALLERY.
				startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
			}
		});
		cancel_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Opens camera 0 and sets the picture size with the largest width. Sizes 640x480, 2592x1944
	 * and 1920x1080 give 2592x1944. The strict > keeps the first of two equal widths. An empty
	 * list leaves the width at 0, which fails the > 100 check, so the default size stays.
	 */
	private void initCamera() {
		try {
			mCamera = Camera.open(0); //打开0相机
			
			parameters = mCamera.getParameters(); // 获取相机参数
			// 设置图像像素，取宽度最大的尺寸
			int poto_width=0;
			int poto_height=0;
	        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
	        for(int i=0; i<sizes.size(); i++){
				int current = sizes.get(i).width;
	            if(current > poto_width) {
	            	poto_width = sizes.get(i).width;
	            	poto_height = sizes.get(i).height;
	            }
	        }
	        if(poto_width>100){
	        	parameters.setPictureSize(poto_width, poto_height);
	        	Log.i("PPS", "PictureSize>>>>>"+poto_width+" * "+poto_height);
	        }
			
			parameters.setPictureFormat(PixelFormat.JPEG);
			
			// Set through the raw key string; 100 is the top of the 1 to 100 quality range.
			parameters.set("jpeg-quality", 100);  //照片质量
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);//连续对焦
			// If the device rejects a value, setParameters throws and the catch below leaves no
			// camera.
			mCamera.setParameters(parameters);  // 设置相机参数
			mCamera.setPreviewDisplay(mSurfaceHolder);  //通过SurfaceView显示取景画面
			// Turns only the on-screen preview; the saved JPEG keeps the sensor's orientation.
			mCamera.setDisplayOrientation(90);
			mCamera.startPreview(); //开始预览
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
	
	private class MySurfaceCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			initCamera(); //实例化相机
			// A failed open leaves preview false, so later cleanup skips stopPreview.
			preview = mCamera != null;
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mCamera != null) {
				if (preview) {
					mCamera.stopPreview();
				}
				mCamera.release(); //释放资源
				mCamera = null;
			}
		}
	}

	Camera.PictureCallback myJpegCallback = new Camera.PictureCallback() { //拍照回调函数
		public void onPictureTaken(byte[] data,
				Camera camera) {
			try { 
				// Success goes on to the crop screen; failure is handled below.
				saveToSDCard(data);

			} catch (IOException e) {
				e.printStackTrace();
				// Nothing to crop: say so, and let the user shoot again
				ToastUtil.show(Camara0Activity.this, "保存失败！");
				camera.startPreview();
			}

		}

	};

	/**
	 * Names the file from the current time to the second: 14 digits plus ".jpg". Two saves within
	 * the same second reuse the name and overwrite the earlier file.
	 */
	public void saveToSDCard(byte[] data) throws IOException {
		String dateString = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new Date());
		 phote_name = dateString+".jpg";
		File img_file = new File(file, phote_name);

		cropImageUri = Uri.fromFile(img_file);

		FileOutputStream outputStream = new FileOutputStream(img_file); // 文件输出流
		// finally closes the stream even when the write throws; the IOException still reaches
		// myJpegCallback.
		try {
			outputStream.write(data); // 写入sd卡中
		} finally {
			outputStream.close(); // 关闭输出流
		}
		Log.i(Tag, "图像保存完成！！！！");
		// Source and target are the same path, so the crop overwrites the photo just taken.
		startPhotoZoom(img_file.toString(), img_file.toString());
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.i("PPS", "requestCode>>>>>>>"+requestCode);
		Log.i("PPS", "resultCode>>>>>>>"+resultCode);
		// Only RESULT_OK reaches the gallery case; a cancelled pick does nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			
			case PHOTO_REQUEST_GALLERY:
				if (data!= null) {
					Log.i("PPS", "data.getData()="+data.getData());
					String dateString = new SimpleDateFormat("yyyyMMddHHmmss")
							.format(new Date());
					 phote_name = dateString+".jpg";
					// The crop target is a new file in the app folder; the gallery image is only
					// the source.
					File img_file = new File(file, phote_name);

					cropImageUri = Uri.fromFile(img_file);
					
					Uri uri = data.getData();  // 选中图片的Uri
					String[] proj = { MediaStore.Images.Media.DATA }; // 图片路径列
					// The DATA column holds the picked image's file path on disk.
					Cursor actualimagecursor = managedQuery(uri, proj, null,
							null, null);
					int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					actualimagecursor.moveToFirst();
					String img_path = actualimagecursor.getString(actual_image_column_index); // 图片在的相册路径
					
					Log.i("PPS", "相册选取img_path= "+img_path);
					startPhotoZoom(img_path, img_file.toString());
				}

				break;
			}
		}

		// Checks the result code rather than the request code, and reads the extras of data
		// directly.
		if (resultCode == 3) { // 如果返回码是3
			Log.i("PPS", "PHOTO_REQUEST_CUT>>>>>>>");
			boolean hasdata = data.getExtras().getBoolean("hasdata", false); // 是否有裁剪结果
			if (hasdata) {
				// Rebuilt from phote_name, the name set most recently by saveToSDCard or the
				// gallery branch.
				imgfile = new File(file, phote_name);
				Log.i("PPS", "imgfile.length()="+imgfile.length());
				if(apptool.isNetworkAvailable(Camara0Activity.this)){
					// The upload runs on its own thread and goes on after this activity finishes
					// and FenxiMainActivity opens.
					new Thread(uploadingThread).start();
					Intent intent=new Intent(Camara0Activity.this,FenxiMainActivity.class);
					startActivity(intent);
					finish();
				}else{
					ToastUtil.show(Camara0Activity.this,"网络不可用！"); 
				}
			}
		}
	}
	
	// 打开裁剪界面
	private void startPhotoZoom(String from_file, String to_file) {
		// The crop screen reads both paths from these extras and returns through onActivityResult.
		Intent intent =new Intent(this,PhotoCropActivity.class);
		intent.putExtra("from_file", from_file);// 原图
		intent.putExtra("to_file", to_file); // 保存的位置
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}
	
	// 上传照片文件、 数据库放一份
	RecordManager recordManager;
	/**
	 * Holds the upload time in milliseconds, stored on the record as text.
	 */
	Long time;
	Runnable uploadingThread = new Runnable() {
		@Override
		public void run() {
			try {
				String requestUrl = ApiConstants.API_URL_UPLOADINGIMAGE;
				Map<String, String> params = new HashMap<String, String>();
				
				params.put("mu_id", mu_id);
				params.put("UUID", uuid);

				FormFile file = null;
				// A file is attached only when storage is mounted and the cropped image exists;
				// otherwise file stays null when posted.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)|| Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
					if(imgfile.exists()){
						file= new FormFile(imgfile,phote_name, AdmsMime.getMime(phote_name));
					}
				}
				Record_DB record=new Record_DB();
				record.setPhoto_name(phote_name);
				time=new Date().getTime();
				record.setUploadtime(time+"");
				// The record is saved as "-1" before the post. Only a post result other than "-1"
				// moves it to "0", so a failed or throwing post leaves it at "-1".
				record.setState("-1");
				// recordManager is normally set in onCreate; the check covers a null one.
				if(recordManager==null){
					recordManager=new RecordManager(getApplicationContext());
				}
				recordManager.insert(record);
				// A result of "-1" means failure; any other value is stored on the record as its
				// number.
				String number=SocketHttpRequester.post(requestUrl, params, file);
				if("-1".equals(number)){
					Log.i("PPS", "上传照片失败");
				}else{
					if(recordManager==null){
						recordManager=new RecordManager(getApplicationContext());
					}
					recordManager.update(number,"0",phote_name);
					Log.i("PPS", "上传照片完成 thread>>>"+number);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Switches the given camera's flash to OFF only when the device reports flash modes, the
	 * current mode isn't OFF, and OFF is among the supported modes; a null camera or null
	 * parameters returns at once.
	 */
	public static void turnLightOff(Camera mCamera) { // 关闭灯
		Log.i("PPS", "turnLightOff  supported");
		if (mCamera == null) {
			return;
		}
		Camera.Parameters parameters = mCamera.getParameters();
		if (parameters == null) {
			return;
		}
		List<String> flashModes = parameters.getSupportedFlashModes();
		// Check if camera flash exists
		if (flashModes != null) {
			// Turn off the flash
			String flashMode = parameters.getFlashMode();
			if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
				if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
					parameters
							.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(parameters);
					Log.e("PPS", "FLASH_MODE_OFF supported");
				} else {
					Log.i("PPS", "FLASH_MODE_OFF not supported");
				}
			}
		}
	}
}
