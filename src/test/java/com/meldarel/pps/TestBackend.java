package com.meldarel.pps;

import android.view.View;

import com.meldarel.pps.api.ApiConstants;
import com.meldarel.pps.fileupload.FormFile;
import com.meldarel.pps.fileupload.SocketHttpRequester;
import com.meldarel.pps.utils.MD5;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import stub.backend.BackendStub;

/**
 * Starts the backend stand-in once for the test JVM and points the app at it (the setting
 * pps.api.host), before ApiConstants is first read; and what the tests do around the app.
 * The stand-in's state is shared: tests use fresh phones.
 */
final class TestBackend {
	private static final AtomicLong PHONE = new AtomicLong(13900000000L + (System.nanoTime() % 1000000) * 100);
	private static long lastClick;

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
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** Clicks v, waiting out the app's 500 ms double-click guard (it reads the real clock). */
	static void click(View v) throws InterruptedException {
		Thread.sleep(Math.max(0, lastClick + 510 - System.currentTimeMillis()));
		lastClick = System.currentTimeMillis();
		v.performClick();
	}

	static String newPhone() {
		return "" + PHONE.incrementAndGet();
	}

	/** Makes an account on the stand-in as the register screen does; answers its JSON. */
	static String register(String phone, String name, String password) throws Exception {
		String sign = MD5.md5s(phone + password + ApiConstants.MD5_KEY_STR);
		return post(ApiConstants.API_URL_REGISTER, "phone=" + phone + "&name=" + URLEncoder.encode(name, "UTF-8")
				+ "&password=" + password + "&sign=" + sign);
	}

	/** Uploads a photo as the app's screens do; answers the stand-in's annex id. */
	static String upload(String uuid, String muId, String name, byte[] bytes) throws Exception {
		File f = File.createTempFile("upload", ".jpg");
		Files.write(f.toPath(), bytes);
		Map<String, String> params = new HashMap<String, String>();
		params.put("mu_id", muId);
		params.put("UUID", uuid);
		return SocketHttpRequester.post(ApiConstants.API_URL_UPLOADINGIMAGE, params, new FormFile(f, name, "image/jpeg"));
	}

	/** The operator's call: gives the stand-in the reading of annex anId. */
	static void analyse(String anId, String json) throws Exception {
		post(host() + "/stub/analysis?an_id=" + anId, json);
	}

	private static String post(String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}
}
