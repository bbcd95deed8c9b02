/*
 * A plain HttpURLConnection helper: form turns a map into a form body, fetch encodes the URL,
 * sends a GET or POST and reads the whole answer as text, and submitPostDataWithUrl joins the two
 * and turns a failure into "". NetUtil calls form and fetch directly, which is why they are
 * package-private rather than private.
 */
package com.cyvovo.tvclient.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP 工具：提交表单。
 */
public class HttpUtils {

	/**
	 * POSTs params as a form in the given encoding and returns the response body, or "" on any
	 * failure (never null).
	 */
	public static String submitPostDataWithUrl(String url, Map<String, String> params, String encoding) {
		// Null from fetch, on any I/O failure, becomes "" here, so callers parsing the result get
		// a parse error rather than a null.
		String body = fetch(url, form(params, encoding));
		return body == null ? "" : body;
	}

	/**
	 * The params as an application/x-www-form-urlencoded body. Entries with an empty key (the
	 * {"": ""} of an empty S_LINKDATA cookie) are skipped.
	 */
	static byte[] form(Map<String, String> params, String encoding) {
		StringBuilder form = new StringBuilder();
		try {
			if (params != null) {
				// The pairs follow the map's iteration order, which for a HashMap is not fixed.
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (entry.getKey() != null && entry.getKey().length() > 0) {
						// URLEncoder writes spaces as "+", so {"q": "x y", "a": "1"} may give
						// "q=x+y&a=1"; a null value becomes the text "null".
						form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), encoding))
								.append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), encoding));
					}
				}
			}
			return form.toString().getBytes(encoding);
		} catch (IOException e) {
			// Only an unknown encoding name throws here, as UnsupportedEncodingException, rethrown
			// as an unchecked exception.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * GET the url, or POST the body to it when body is not null; the answer's text, or null.
	 */
	static String fetch(String url, byte[] body) {
		try {
			// A malformed URL throws MalformedURLException, an IOException, so it also ends in the
			// catch and gives null.
			HttpURLConnection conn = (HttpURLConnection) new URL(encodeIllegalChars(url)).openConnection();
			// Up to 15 seconds to connect and 30 seconds between reads; a timeout throws an
			// IOException and gives null.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// For an HTTP error status of 400 or more getInputStream throws, so the error body is
			// not read and the result is null.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
			in.close();
			// The body is always decoded as UTF-8, whatever charset the server declares.
			return new String(bos.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Logger.e("HttpUtils", url + " failed: " + e);
			return null;
		}
	}

	/**
	 * Percent-encodes (as UTF-8) what cannot stand in a URL, such as the non-ASCII text and
	 * spaces of raw query values; existing %XX escapes stay as they are.
	 */
	private static String encodeIllegalChars(String url) {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			// Printable ASCII is kept except space and the listed characters; '%', '?', '&' and
			// '#' pass through, so the structure of the URL is untouched.
			if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
				sb.append((char) c);
			} else {
				// Every other byte becomes two hex digits: a space gives "%20", and "é", two bytes
				// in UTF-8, gives "%C3%A9".
				sb.append(String.format("%%%02X", c));
			}
		}
		return sb.toString();
	}
}
