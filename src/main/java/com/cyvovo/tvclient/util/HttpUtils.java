package com.cyvovo.tvclient.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * HTTP 工具：提交表单。
 */
public class HttpUtils {
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * POSTs params as an application/x-www-form-urlencoded form, encoded with the given charset
     * (UTF-8 when it is null or unknown), and returns the response body decoded with the same
     * charset. Never returns null: any failure gives "". Entries with a null or empty key are
     * skipped; a null value is sent empty.
     */
    public static String submitPostDataWithUrl(String url, Map<String, String> params, String encoding) {
        if (url == null || url.length() == 0) {
            return "";
        }
        String charset = "UTF-8";
        try {
            if (encoding != null && Charset.isSupported(encoding)) {
                charset = encoding;
            }
        } catch (IllegalArgumentException e) {
            // illegal charset name: keep UTF-8
        }
        HttpURLConnection conn = null;
        try {
            byte[] body = buildForm(params, charset).getBytes(charset);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
                out.flush();
            } finally {
                out.close();
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Logger.e("HttpUtils", "POST " + url + " -> HTTP " + code);
                return "";
            }
            InputStream in = conn.getInputStream();
            try {
                return new String(readAll(in), charset);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.e("HttpUtils", "POST " + url + " failed: " + e);
        } catch (RuntimeException e) {
            Logger.e("HttpUtils", "POST " + url + " failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return "";
    }

    private static String buildForm(Map<String, String> params, String charset)
            throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            String value = entry.getValue();
            sb.append(URLEncoder.encode(key, charset)).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value, charset));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bos.write(buffer, 0, n);
        }
        return bos.toByteArray();
    }
}
