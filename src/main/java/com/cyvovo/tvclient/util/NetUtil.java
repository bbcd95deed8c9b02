package com.cyvovo.tvclient.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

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
 * 网络访问：GET/POST 请求服务器并把返回的 JSON 解析成 ResultVo（规则见 JsonUtil）。
 * get/post never throw: any failure (no answer, HTTP error without a JSON body, text that is not
 * a JSON object) gives null.
 */
public class NetUtil {
    private static final String TAG = "NetUtil";
    private static final String UTF8 = "UTF-8";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    // characters that may stand in a URL as they are (RFC 3986 unreserved and reserved)
    private static final String URL_SAFE_MARKS = "-._~:/?#[]@!$&'()*+,;=";

    /**
     * Whether the device has a connected active network.
     */
    public static boolean hasNetwork(Context context) {
        try {
            Context ctx = context;
            if (ctx == null) {
                MyApplication app = MyApplication.getInstance();
                ctx = app.getBaseContext() == null ? null : app;
            }
            if (ctx == null) {
                // nothing to ask: let the request itself find out
                return true;
            }
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (RuntimeException e) {
            Logger.e(TAG, "hasNetwork: " + e);
            return false;
        }
    }

    /**
     * GET reqVo.requestUrl.
     */
    public static ResultVo get(RequestVo reqVo) {
        if (reqVo == null) {
            return null;
        }
        return request(reqVo, null);
    }

    /**
     * POST reqVo.requestDataMap (may be null) as a UTF-8 form to reqVo.requestUrl, which may
     * carry a query string of its own.
     */
    public static ResultVo post(RequestVo reqVo) {
        if (reqVo == null) {
            return null;
        }
        try {
            return request(reqVo, buildForm(reqVo.requestDataMap).getBytes(UTF8));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * body null means GET. Tries 1 + retryTimes times while no answer could be read.
     */
    private static ResultVo request(RequestVo reqVo, byte[] body) {
        if (reqVo.requestUrl == null || reqVo.requestUrl.length() == 0) {
            return null;
        }
        String url = encodeIllegalChars(reqVo.requestUrl);
        int attempts = 1 + Math.max(0, reqVo.retryTimes);
        for (int i = 0; i < attempts; i++) {
            String text = fetch(url, body);
            if (text != null) {
                Map<String, Object> map = JsonUtil.parseJSON2Map(text);
                if (map == null) {
                    Logger.e(TAG, "not a JSON object from " + url);
                    return null;
                }
                return new ResultVo(map);
            }
        }
        return null;
    }

    /**
     * Returns the body of the answer, or null when none could be read. An HTTP error answer is
     * returned as well, so that a JSON error envelope still reaches the caller.
     */
    private static String fetch(String url, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setRequestProperty("Accept", "application/json, text/plain, */*");
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                    out.flush();
                } finally {
                    out.close();
                }
            } else {
                conn.setRequestMethod("GET");
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (code >= 400) {
                Logger.e(TAG, url + " -> HTTP " + code);
            }
            if (in == null) {
                return null;
            }
            try {
                return new String(readAll(in), charsetOf(conn.getContentType()));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.e(TAG, url + " failed: " + e);
        } catch (RuntimeException e) {
            Logger.e(TAG, url + " failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Form body from the map. Entries with a null or empty key (the {"": ""} of an empty
     * S_LINKDATA cookie) are skipped; a null value is sent empty.
     */
    private static String buildForm(Map<String, String> params) throws UnsupportedEncodingException {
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
            sb.append(URLEncoder.encode(key, UTF8)).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value, UTF8));
        }
        return sb.toString();
    }

    /**
     * Percent-encodes (as UTF-8) every character that cannot stand in a URL, such as non-ASCII
     * text and spaces from raw query values. Existing %XX escapes are left alone; a '%' that
     * starts no escape becomes %25.
     */
    private static String encodeIllegalChars(String url) {
        StringBuilder sb = new StringBuilder(url.length() + 16);
        int len = url.length();
        int i = 0;
        while (i < len) {
            int cp = url.codePointAt(i);
            int n = Character.charCount(cp);
            if (cp == '%') {
                if (i + 2 < len && isHex(url.charAt(i + 1)) && isHex(url.charAt(i + 2))) {
                    sb.append('%');
                } else {
                    sb.append("%25");
                }
            } else if (cp < 0x80 && isUrlSafe((char) cp)) {
                sb.append((char) cp);
            } else {
                byte[] bytes = new String(Character.toChars(cp)).getBytes(Charset.forName(UTF8));
                for (byte b : bytes) {
                    sb.append('%').append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
                }
            }
            i += n;
        }
        return sb.toString();
    }

    private static boolean isUrlSafe(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || URL_SAFE_MARKS.indexOf(c) >= 0;
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                if (p.regionMatches(true, 0, "charset=", 0, 8)) {
                    String name = p.substring(8).trim().replace("\"", "");
                    try {
                        if (Charset.isSupported(name)) {
                            return name;
                        }
                    } catch (IllegalArgumentException e) {
                        // unknown name: fall back to UTF-8
                    }
                }
            }
        }
        return UTF8;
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
