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

	/** Runs the main looper until done holds (background work posts back to it), 10 s at most. */
	static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			org.robolectric.shadows.ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	private static long lastClick;

	/** Clicks v, waiting out the app's 500 ms double-click guard (it reads the real clock). */
	static void click(android.view.View v) throws InterruptedException {
		Thread.sleep(Math.max(0, lastClick + 510 - System.currentTimeMillis()));
		lastClick = System.currentTimeMillis();
		v.performClick();
	}

	static String newPhone() {
		return "" + PHONE.incrementAndGet();
	}

	/** Makes an account on the stand-in as the register screen does; answers its JSON. */
	static String register(String phone, String name, String password) throws Exception {
		String sign = com.meldarel.pps.utils.MD5.md5s(phone + password + ApiConstants.MD5_KEY_STR);
		return post(ApiConstants.API_URL_REGISTER, "phone=" + phone + "&name=" + java.net.URLEncoder.encode(name, "UTF-8")
				+ "&password=" + password + "&sign=" + sign);
	}

	static String post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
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
