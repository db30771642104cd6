package com.meldarel.pps.utils;

import java.util.Locale;

public class AdmsMime {
	/** The MIME type for a file name, by its extension. */
	public static String getMime(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		if (ext.equals("jpg") || ext.equals("jpeg")) {
			return "image/jpeg";
		} else if (ext.equals("png") || ext.equals("gif") || ext.equals("bmp")) {
			return "image/" + ext;
		}
		return "application/octet-stream";
	}
}
