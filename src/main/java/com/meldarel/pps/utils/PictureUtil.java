package com.meldarel.pps.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PictureUtil {
	private static final int MAX_WIDTH = 480;
	private static final int MAX_HEIGHT = 800;

	/** Decodes the image at path scaled down by a power of two to about 480×800. */
	public static Bitmap getSmallBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= MAX_WIDTH
				&& options.outHeight / (inSampleSize * 2) >= MAX_HEIGHT) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
