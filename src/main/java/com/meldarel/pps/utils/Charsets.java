package com.meldarel.pps.utils;

import java.io.UnsupportedEncodingException;

public class Charsets {
	public static final String ISO8859_1 = "ISO-8859-1";

	/** Reads the bytes as text in the given charset. */
	public static String encode(byte[] bytes, String charset) throws UnsupportedEncodingException {
		return new String(bytes, charset);
	}
}
