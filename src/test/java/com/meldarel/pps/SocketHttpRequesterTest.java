/*
 * Tests SocketHttpRequester.post against a loopback HttpServer that each test instance starts on a
 * free port and @After stops. /echo answers with the request's Content-Type on the first line and
 * the raw request body after it, so a test can rebuild the multipart boundary and find each part
 * in the text. /broken answers 500 with no body.
 */
package com.meldarel.pps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldarel.pps.fileupload.FormFile;
import com.meldarel.pps.fileupload.SocketHttpRequester;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** A local server answers the multipart post with what it received. */
public class SocketHttpRequesterTest {
	private final HttpServer server;
	private final String base;

	public SocketHttpRequesterTest() throws Exception {
		// Port 0 lets the system pick a free port, which base then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			String answer = exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("UTF-8");
			byte[] bytes = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.createContext("/broken", exchange -> {
			// A length of -1 sends the headers with no response body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void postsFieldsAndFileAsMultipartAndReturnsTheBody() throws Exception {
		File photo = File.createTempFile("photo", ".jpg");
		Files.write(photo.toPath(), "JPEG-BYTES-体检".getBytes("UTF-8"));
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("mu_id", "3");
		params.put("UUID", "device-1");

		String body = SocketHttpRequester.post(base + "/echo", params,
				new FormFile(photo, "20261216101010.jpg", "image/jpeg"));

		// The boundary is whatever follows boundary= up to the end of the echoed Content-Type
		// line, which assumes no other parameter comes after it.
		String boundary = body.substring(body.indexOf("boundary=") + 9, body.indexOf('\n'));
		assertTrue(body.startsWith("multipart/form-data"));
		assertTrue(body.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"mu_id\"\r\n\r\n3\r\n"));
		assertTrue(body.contains("name=\"UUID\"\r\n\r\ndevice-1\r\n"));
		assertTrue(body.contains("filename=\"20261216101010.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEG-BYTES-体检\r\n"));
		// The closing delimiter ends the body with no CRLF after it.
		assertTrue(body.endsWith("--" + boundary + "--"));
	}

	@Test
	public void failedRequestsAnswerMinusOne() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// A 500 answer gives "-1".
		assertEquals("-1", SocketHttpRequester.post(base + "/broken", params, null));
		// With the server stopped the connection fails, and that also gives "-1".
		server.stop(0);
		assertEquals("-1", SocketHttpRequester.post(base + "/echo", params, null));
	}
}
