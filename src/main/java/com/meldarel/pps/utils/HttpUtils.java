package com.meldarel.pps.utils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
	/** GETs url and returns the body read in charset, or "error" on any failure. */
	public static String getContent(String url, String charset) {
		try {
			HttpResponse response = CustomerHttpClient.getHttpClient().execute(new HttpGet(url));
			byte[] body = EntityUtils.toByteArray(response.getEntity());
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return "error";
			}
			return new String(body, charset);
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		}
	}
}
