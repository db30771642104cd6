/*
 * Lets the user crop a photo read from the path in the from_file extra, and writes the crop as a
 * JPEG to the to_file path. onCreate decodes the photo, turns it 90 degrees clockwise and hands
 * the turned copy to the crop view. Each press of xuanzhuan_ib turns it another 90 degrees. On
 * confirm the crop is turned 270 degrees, compressed, and the activity returns result code 3. The
 * bitmap and sourceBitmap fields are shared with adjustPhotoRotation, whose out-of-memory fallback
 * can replace sourceBitmap with a reload from from_file.
 */
package com.meldarel.pps.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.meldarel.pps.R;
import com.meldarel.pps.utils.PictureUtil;
import com.meldarel.pps.utils.TimeCommonUtils;
import com.meldarel.pps.view.cropview.CropImageView3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoCropActivity extends BaseActivity {
	CropImageView3 mCropImage;
	Bitmap croppedImageBitmap;
	RelativeLayout crop_layout;
	ImageButton sure_ib, xuanzhuan_ib, cancel_bt;

	private Animation mAnimationRight;

	private static final int ROTATE_NINETY_DEGREES = 90; // 控制顺时针选择
	Bitmap bitmap;
	File file;
	String from_file, to_file;
	Bitmap sourceBitmap;
	private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photocrop);
		// Both paths fall back to an empty string when the extra is absent, but getExtras() must
		// not be null, so the launching intent has to carry extras.
		from_file = getIntent().getExtras().getString("from_file", "");
		to_file = getIntent().getExtras().getString("to_file", "");
		Log.i("PPS", "file_name>>>" + from_file);
		Log.i("PPS", "原始图片大小 from_file.length()= "
				+ new File(from_file).length());
		try {
			// The downscaled decode is used when the full decode runs out of memory.
			sourceBitmap = BitmapFactory.decodeFile(from_file);
		} catch (Exception | OutOfMemoryError e) {
			Log.i("PPS", "Bitmap 溢出了.....");
			sourceBitmap = PictureUtil.getSmallBitmap(from_file);
		}
		// The displayed image starts a quarter turn clockwise from the file, and the save handler
		// turns the crop by 270 degrees.
		bitmap = adjustPhotoRotation(sourceBitmap, ROTATE_NINETY_DEGREES);

		// Only the rotated copy is kept. If rotation ran out of memory, sourceBitmap now holds the
		// downscaled reload, and that is what gets recycled here, unless it is shown unturned.
		if (sourceBitmap != bitmap) {
			sourceBitmap.recycle();
		}


		Log.i("PPS", "bitmap>>>" + bitmap.getWidth() + "*" + bitmap.getHeight());
		mCropImage = (CropImageView3) findViewById(R.id.c_imageview);
		// Every bitmap shown goes through setDrawable with the same 300 and 400 arguments, here
		// and in the rotate handler.
		mCropImage.setDrawable(bitmap, new BitmapDrawable(bitmap), 300, 400);

		sure_ib = (ImageButton) findViewById(R.id.sure_ib);
		xuanzhuan_ib = (ImageButton) findViewById(R.id.xuanzhuan_ib);
		cancel_bt = (ImageButton) findViewById(R.id.cancel_bt);

		sure_ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				FileOutputStream out = null;
				try {
					// FileOutputStream creates or truncates to_file here, before the crop is
					// taken.
					out=new FileOutputStream(to_file);
					Bitmap cropbitmap = mCropImage.getCropImage();

					
					// The 270-degree turn only undoes the turn from onCreate. After one press of
					// xuanzhuan_ib the view shows the photo at 180 degrees, and 180 + 270 = 450,
					// so the saved file sits 90 degrees from the original.
					Bitmap savebitmap = adjustPhotoRotation(cropbitmap, 270);
					Log.i("PPS", "save图像大小》savebitmap》。"+savebitmap.getByteCount());
					Log.i("PPS", "save图像大小》savebitmap》。"+savebitmap.getWidth()+"*"+ savebitmap.getHeight());

					// The result is set and the screen closed only when compress reports success.
					// On false the activity stays open, and the finally block still closes the
					// stream.
					if(savebitmap.compress(Bitmap.CompressFormat.JPEG, 100, out )){
						out.flush();
						out.close();		
						Intent intent = new Intent(); 
						intent.putExtra("hasdata", true);
						setResult(3, intent);
						finish();
					}

				} catch (Exception e) {
					// Any exception closes the screen without calling setResult, so the caller
					// gets the default canceled result.
					e.printStackTrace();
					Log.i("PPS", "截图异常！！！");
					finish();
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
			}
		});

		xuanzhuan_ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps that TimeCommonUtils judges too close to the previous one are dropped, so
				// one burst gives one quarter turn.
				if (TimeCommonUtils.isFastDoubleClick()) {
					return;
				}
				// The current bitmap is rotated, not the source, so the turns add up.
				bitmap = adjustPhotoRotation(bitmap, ROTATE_NINETY_DEGREES);
				mCropImage.setDrawable(bitmap, new BitmapDrawable(bitmap), 300,
						400);

			}
		});
		cancel_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TimeCommonUtils.isFastDoubleClick()) {
					return;
				}
				finish();

			}
		});

	}

	// 顺时间旋转
	/**
	 * 
	 * @param bm
	 *            the bitmap to adjust
	 * @param orientationDegree
	 *            the degree to rotate
	 * @return the adjusted bitmap
	 * 
	 *         函数要传递两个参数，存储原图的Bitmap和旋转的角度
	 */
	private Bitmap adjustPhotoRotation(Bitmap bm, final int orientationDegree) {

		// The rotation is about the bitmap centre, and createBitmap sizes the output to the
		// rotated bounds, so turning a 400x300 bitmap by 90 degrees yields 300x400. The final true
		// enables filtering.
		Matrix m = new Matrix();
		m.setRotate(orientationDegree, (float) bm.getWidth() / 2,
				(float) bm.getHeight() / 2);

		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
					bm.getHeight(), m, true);
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			// Out of memory: turn a smaller copy by the same angle instead, a downscaled reload
			// when bm is the source, else bm at half size
			Bitmap small;
			// This is a reference comparison: only the exact source object is replaced by a
			// downscaled reload. That also updates the field onCreate checks before recycling.
			if (bm == sourceBitmap) {
				sourceBitmap = PictureUtil.getSmallBitmap(from_file);
				small = sourceBitmap;
			} else {
				// Other bitmaps, such as the displayed one or a crop, are halved by integer
				// division, so 2000x1500 becomes 1000x750.
				small = Bitmap.createScaledBitmap(bm, bm.getWidth() / 2, bm.getHeight() / 2, true);
			}
			Log.i("PPS", "旋转溢出  另取压缩");
			bitmap=adjustPhotoRotation2(small, orientationDegree);
		}

		return bitmap;
	}
	/**
	 * This applies the same rotation with no further fallback. On OutOfMemoryError it returns bm
	 * itself, unrotated, so callers can get back their own input.
	 */
	private Bitmap adjustPhotoRotation2(Bitmap bm, final int orientationDegree) {

		Matrix m = new Matrix();
		m.setRotate(orientationDegree, (float) bm.getWidth() / 2,
				(float) bm.getHeight() / 2);

		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
					bm.getHeight(), m, true);
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			bitmap =bm;
			Log.i("PPS", "未能选转");
		}

		return bitmap;
	}
}
