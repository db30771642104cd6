package com.meldarel.pps;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Writes real JPEG files for the photo tests. */
final class TestPhotos {
	/** A gradient photo; with noise, a photo too large to upload as it is. */
	static void jpeg(File file, int width, int height, boolean noise) throws Exception {
		java.util.Random random = new java.util.Random(1);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, ((x * 255 / width) << 16 | (y * 255 / height) << 8) + (noise ? random.nextInt(32) * 0x010101 : 0));
			}
		}
		file.getParentFile().mkdirs();
		ImageIO.write(image, "jpg", file);
	}
}
