/*
 * Builds a single DefaultHttpClient on the first request and returns that same instance
 * afterwards. It uses 30-second timeouts and a pooled, thread-safe connection manager for http on
 * port 80 and https on port 443.
 */
package com.meldarel.pps.utils;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/** The one HttpClient the app shares; safe to use from several threads. */
public class CustomerHttpClient {
	/**
	 * Applies to three waits: getting a pooled connection, connecting, and each socket read.
	 */
	private static final int TIMEOUT_MS = 30 * 1000;
	private static HttpClient customerHttpClient;

	/**
	 * synchronized so that two first callers cannot each build a client.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (customerHttpClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			ConnManagerParams.setTimeout(params, TIMEOUT_MS);
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
			SchemeRegistry schemes = new SchemeRegistry();
			schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemes);
			customerHttpClient = new DefaultHttpClient(manager, params);
		}
		return customerHttpClient;
	}
}
