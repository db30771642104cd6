/*
 * Exercises NetworkUtils' upload, download, GET and POST calls against the backend started by
 * TestBackend.host(). It also downloads from a local HttpServer that sends no length, and checks
 * the static query-string helpers. The first test also shows that GET and POST answer null once
 * Robolectric's ConnectivityManager reports no active network.
 */
package com.meldarel.pps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.meldarel.pps.api.ApiConstants;
import com.meldarel.pps.utils.NetworkUtils;
import com.meldarel.pps.utils.ProgressUpdate;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NetworkUtils's public calls against the backend stand-in, and its parameter rules. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
	@Test
	public void uploadsDownloadsGetsAndPostsThroughTheBackend() throws Exception {
		TestBackend.host();
		Context c = RuntimeEnvironment.getApplication();
		NetworkUtils net = new NetworkUtils();
		byte[] photo = new byte[600000]; // more than one read, so that the progress adds up
		Arrays.fill(photo, (byte) 7);
		// The nanoTime suffix gives each run its own upload name, and url is the download address
		// for that same name.
		String name = "net" + System.nanoTime() + ".jpg", url = ApiConstants.API_URL_IMAGEDOWANLOAD + name;
		// The upload's response body must consist of digits only.
		assertTrue(new String(net.sendFileByPost(c, ApiConstants.API_URL_UPLOADINGIMAGE,
				NetworkUtils.CONTENT_TYPE_IMAGE, "file", name, photo), "UTF-8").matches("\\d+"));
		// The one-element array lets the anonymous callback store the last done count. After the
		// download it must equal the full 600000 bytes.
		int[] completed = {0};
		// The callback is registered for this exact URL before the download, which reports
		// progress to it.
		NetworkUtils.setDirectDownloadCallback(url, new ProgressUpdate() {
			public void preDownload(int length, int bufferSize) {}
			public void updateProgress(String u, int length, int done) { completed[0] = done; }
			public void endDownload() {}
		});
		File file = new File(Files.createTempDirectory("dl").toFile(), name);
		assertTrue(NetworkUtils.download(url, file.getPath()));
		assertArrayEquals(photo, Files.readAllBytes(file.toPath()));
		assertEquals(photo.length, completed[0]);
		// After the download, the size recorded for the URL equals the byte count.
		assertEquals(photo.length, NetworkUtils.getDirectDownloadSize(url));
		String list = ApiConstants.API_URL_MYREPORTLIST + "?page=1&rows=10&UUID=none&mu_id=none";
		assertEquals("{\"nexturl\":\"nonext\",\"rows\":[]}", new String(net.getDataByGet(c, list), "UTF-8"));
		assertEquals("0", new String(net.sendDataByPost(c, ApiConstants.API_URL_LOGIN, "phone=1&password=2&sign=x"), "UTF-8"));
		// Clearing the active network makes both following calls answer null.
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(net.getDataByGet(c, list));
		assertNull(net.sendDataByPost(c, ApiConstants.API_URL_LOGIN, "phone=1"));
	}

	@Test
	public void downloadsWithNoContentLengthReadToTheEnd() throws Exception {
		byte[] photo = "a photo sent in chunks".getBytes("UTF-8");
		// Port 0 lets the system pick a free port, which is read back from getAddress for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0); // chunked: the length is unknown (-1)
			ex.getResponseBody().write(photo);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p.jpg";
			File file = File.createTempFile("chunked", ".jpg");
			assertTrue(NetworkUtils.download(url, file.getPath()));
			assertArrayEquals(photo, Files.readAllBytes(file.toPath()));
			// The same URL is read into memory here. The cast to ProgressUpdate selects the
			// byte-array overload rather than the one taking a path.
			assertArrayEquals(photo, NetworkUtils.download(url, (ProgressUpdate) null));
		} finally {
			// Stopping in finally frees the port even when an assert fails.
			server.stop(0);
		}
	}

	@Test
	public void parameterRulesAsTheCommentsSay() {
		// The expected output shows the parser's rules. Pairs with an empty name ("=x"), with a
		// second "=" ("c=1=2") or with no "=" ("d") are dropped. An empty value ("b=") is kept.
		assertEquals("[a=1, b=]", NetworkUtils.httpParam2NameValuePair("a=1&b=&=x&c=1=2&d").toString());
		assertTrue(NetworkUtils.httpParam2NameValuePair("").isEmpty());
		// The first occurrence wins, so "a" gives 1, not 2. An empty value, as for b, answers
		// null, as does a name that is absent.
		assertEquals("1", NetworkUtils.getValueFormHttpParams("a=1&b=&a=2", "a"));
		assertNull(NetworkUtils.getValueFormHttpParams("a=1&b=&a=2", "b"));
		assertNull(NetworkUtils.getValueFormHttpParams("a=1", "z"));
		// The URL is split at "?" into the address and the query.
		assertEquals("[http://h/p, x=1]", Arrays.toString(NetworkUtils.url2StringArray("http://h/p?x=1")));
	}
}
