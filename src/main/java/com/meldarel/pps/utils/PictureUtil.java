/*
 * Decodes an image file at reduced size by first reading only its bounds and then decoding with a
 * sample size.
 */
package com.meldarel.pps.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PictureUtil {
	private static final int MAX_WIDTH = 480;
	private static final int MAX_HEIGHT = 800;

	/** Decodes the image at path scaled down to about 480×800, keeping its aspect. */
	public static Bitmap getSmallBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		if (options.outWidth > MAX_WIDTH || options.outHeight > MAX_HEIGHT) {
			// Takes the smaller of the rounded width and height ratios, so one side may stay above
			// its bound. For example, 2000×3000 gives min(4, 4)=4 and a 500×750 result, while
			// 600×900 gives 1 and 1, so the image stays full size.
			inSampleSize = Math.max(1, Math.min(Math.round((float) options.outWidth / MAX_WIDTH),
					Math.round((float) options.outHeight / MAX_HEIGHT)));
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
