/*
 * Builds the whole multipart/form-data body in memory, each field and then the optional file as a
 * part between boundaries, then opens a plain or TLS socket to the URL's host. It writes a
 * hand-built HTTP/1.1 POST with an exact Content-Length and reads until the server closes the
 * connection, which Connection: close asks for. Headers and body are split at the first blank
 * line.
 */
package com.meldarel.pps.fileupload;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

/** Posts form fields and one file as multipart/form-data straight over a socket. */
public class SocketHttpRequester {
	private static final String LINE_END = "\r\n";

	/**
	 * Returns the answer's body, or "-1" when the request fails or is not answered with 200.
	 * A null file sends the fields alone.
	 */
	public static String post(String path, Map<String, String> params, FormFile file) {
		Socket socket = null;
		try {
			// A random UUID keeps the boundary from appearing inside field values or file bytes.
			String boundary = "---------" + UUID.randomUUID().toString();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				body.write(("--" + boundary + LINE_END
						+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\""
						+ LINE_END + LINE_END + entry.getValue() + LINE_END).getBytes("UTF-8"));
			}
			if (file != null) {
				body.write(("--" + boundary + LINE_END
						+ "Content-Disposition: form-data; name=\"" + file.getParameterName()
						+ "\"; filename=\"" + file.getFilname() + "\"" + LINE_END
						+ "Content-Type: " + file.getContentType() + LINE_END + LINE_END)
						.getBytes("UTF-8"));
				InputStream in = new FileInputStream(file.getFile());
				copy(in, body);
				in.close();
				body.write(LINE_END.getBytes("UTF-8"));
			}
			// The closing boundary carries two trailing dashes, which ends the multipart body.
			body.write(("--" + boundary + "--" + LINE_END).getBytes("UTF-8"));

			URL url = new URL(path);
			boolean https = "https".equals(url.getProtocol());
			// URL.getPort returns -1 when the address names no port, so the scheme's default is
			// used.
			int port = url.getPort() != -1 ? url.getPort() : (https ? 443 : 80);
			socket = https ? SSLSocketFactory.getDefault().createSocket(url.getHost(), port)
					: new Socket(url.getHost(), port);
			OutputStream out = socket.getOutputStream();
			// getFile holds the path and query; an address with neither still needs the root path
			// on the request line.
			String file_path = url.getFile().length() == 0 ? "/" : url.getFile();
			out.write(("POST " + file_path + " HTTP/1.1" + LINE_END
					+ "Host: " + url.getHost() + ":" + port + LINE_END
					+ "Content-Type: multipart/form-data; boundary=" + boundary + LINE_END
					+ "Content-Length: " + body.size() + LINE_END
					+ "Connection: close" + LINE_END + LINE_END).getBytes("UTF-8"));
			// The body is built in full first, so Content-Length is its exact byte count.
			body.writeTo(out);
			out.flush();

			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			copy(socket.getInputStream(), answer);
			String response = new String(answer.toByteArray(), "UTF-8");
			int headEnd = response.indexOf(LINE_END + LINE_END);
			// The first line must carry status 200; any other code, or a reply with no end of
			// headers, gives "-1".
			if (headEnd < 0 || !response.matches("(?s)HTTP/1\\.[01] 200.*")) {
				return "-1";
			}
			// Skips the four characters of CRLF CRLF and trims surrounding whitespace.
			return response.substring(headEnd + 4).trim();
		} catch (Exception e) {
			e.printStackTrace();
			return "-1";
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
