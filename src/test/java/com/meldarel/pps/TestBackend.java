package com.meldarel.pps;

import com.meldarel.pps.api.ApiConstants;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

import stub.backend.BackendStub;

/**
 * Starts the backend stand-in once for the test JVM and points the app at it (the setting
 * pps.api.host), before ApiConstants is first read. State is shared: tests use fresh phones.
 */
final class TestBackend {
	private static final AtomicLong PHONE = new AtomicLong(13900000000L + (System.nanoTime() % 1000000) * 100);

	static synchronized String host() {
		String host = System.getProperty("pps.api.host");
		if (host == null) {
			try {
				host = "http://127.0.0.1:" + BackendStub.start(0, ApiConstants.MD5_KEY).port();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("pps.api.host", host);
		}
		return host;
	}

	static String newPhone() {
		return "" + PHONE.incrementAndGet();
	}

	/** The operator's call: gives the stand-in the reading of annex anId. */
	static void analyse(String anId, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(host() + "/stub/analysis?an_id=" + anId).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		OutputStream out = c.getOutputStream();
		out.write(json.getBytes("UTF-8"));
		out.close();
		if (c.getResponseCode() != 200) {
			throw new IllegalStateException("analysis refused: " + c.getResponseCode());
		}
	}
}
