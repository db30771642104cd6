package com.meldarel.pps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldarel.pps.api.ApiConstants;
import com.meldarel.pps.fileupload.FormFile;
import com.meldarel.pps.fileupload.SocketHttpRequester;
import com.meldarel.pps.utils.HttpUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's upload and list calls against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
	static {
		TestBackend.host();
	}

	static String upload(String uuid, String muId, String name, byte[] bytes) throws Exception {
		File f = File.createTempFile("upload", ".jpg");
		Files.write(f.toPath(), bytes);
		Map<String, String> params = new HashMap<String, String>();
		params.put("mu_id", muId);
		params.put("UUID", uuid);
		return SocketHttpRequester.post(ApiConstants.API_URL_UPLOADINGIMAGE, params, new FormFile(f, name, "image/jpeg"));
	}

	@Test
	public void uploadAnswersAnAnnexIdAndTheStandInKeepsThePhoto() throws Exception {
		byte[] photo = { (byte) 0xff, (byte) 0xd8, 13, 10, 45, 45, 0, 1, 2 };
		String id = upload("dev-up", "", "20261216000001.jpg", photo);
		assertTrue(id, id.matches("\\d+"));
		File back = File.createTempFile("down", ".jpg");
		assertTrue(com.meldarel.pps.utils.NetworkUtils.download(ApiConstants.API_URL_IMAGEDOWANLOAD + "20261216000001.jpg", back.getPath()));
		assertArrayEquals(photo, Files.readAllBytes(back.toPath()));
		assertEquals("-1", SocketHttpRequester.post(ApiConstants.API_URL_UPLOADINGIMAGE, new HashMap<String, String>(), null));
	}

	@Test
	public void reportListPagesNewestFirstUntilNonext() throws Exception {
		String uuid = "dev-" + System.nanoTime();
		for (int i = 0; i < 3; i++) {
			String id = upload(uuid, "", "p" + i + ".jpg", new byte[] { 1 });
			TestBackend.analyse(id, "{\"name\":\"n\",\"table_name\":\"血常规" + i + "\",\"hospital\":\"h\",\"items\":[]}");
		}
		JSONObject page = new JSONObject(HttpUtils.getContent(ApiConstants.API_URL_MYREPORTLIST + "?page=1&rows=2&UUID=" + uuid + "&mu_id=", "UTF-8"));
		assertEquals(2, page.getJSONArray("rows").length());
		assertEquals("血常规2", page.getJSONArray("rows").getJSONObject(0).getString("table_name"));
		JSONObject next = new JSONObject(HttpUtils.getContent(ApiConstants.API_URL_MYREPORTLIST_MORE + page.getString("nexturl"), "UTF-8"));
		assertEquals("nonext", next.getString("nexturl"));
		assertEquals("血常规0", next.getJSONArray("rows").getJSONObject(0).getString("table_name"));
		assertEquals("error", HttpUtils.getContent(ApiConstants.API_HOST + "/nothing", "UTF-8"));
	}
}
