/*
 * Stand-in for the shop's server, which can't be had: a small working replacement on the JDK's
 * com.sun.net.httpserver (HTTP on port 80, HTTPS on 443 for the https URLs the app names). It
 * binds to the address that the app's host names resolve to (stubs/hosts points them at this
 * machine), answers every URL the app calls from the data files in stubs/data and from what the
 * requests change (accounts, sessions, carts, orders). Each *Api class registers one area.
 */
package com.cyvovo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    /** One API call: answers a JSON object, or raw bytes for files. */
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** A request: query and form parameters together, and the session they name. */
    public static class Req {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<String, String>();

        Req(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String p(String name) {
            return params.get(name);
        }

        public String p(String name, String dflt) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? dflt : v;
        }

        public int i(String name, int dflt) {
            try {
                return Integer.parseInt(p(name, String.valueOf(dflt)).trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }

        /** The session named by the sid that linkdata (GET) or s_linkdata (POST) carries; null if none. */
        public Store.Session session() {
            return Store.get().session(p(Store.SID));
        }
    }

    public static final File DATA = new File(System.getProperty("stub.data", "stubs/data"));
    private static StubServer running;
    private final Map<String, Handler> routes = new HashMap<String, Handler>();

    public void on(String path, Handler h) {
        routes.put(path, h);
    }

    /** Starts the server once per JVM; a port already served (a stub started by hand) is used as it is. */
    public static synchronized void startOnce() throws Exception {
        if (running != null) {
            return;
        }
        StubServer s = new StubServer();
        ShellApi.register(s);
        BannerApi.register(s);
        AccountApi.register(s);
        ProductApi.register(s);
        MallApi.register(s);
        FlashApi.register(s);
        CartApi.register(s);
        CheckoutApi.register(s);
        OrderApi.register(s);
        VideoApi.register(s);
        InetAddress addr = InetAddress.getByName("api.shop.example");
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(addr, 80), 50);
            http.createContext("/", s::serve);
            http.setExecutor(Executors.newFixedThreadPool(8));
            http.start();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(addr, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(s.tls()));
            https.createContext("/", s::serve);
            https.setExecutor(Executors.newFixedThreadPool(4));
            https.start();
            System.out.println("stub server on " + addr.getHostAddress() + ":80 and :443");
        } catch (BindException e) {
            System.out.println("stub server: port taken, using the one that runs");
        }
        running = s;
    }

    private SSLContext tls() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = "changeit".toCharArray();
        InputStream in = new FileInputStream(new File(DATA.getParentFile(), "stub.p12"));
        try {
            ks.load(in, pw);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void serve(HttpExchange ex) {
        byte[] body;
        int code = 200;
        String type = "application/json;charset=utf-8";
        try {
            Req req = new Req(ex.getRequestMethod(), ex.getRequestURI().getPath());
            parse(ex.getRequestURI().getRawQuery(), req.params);
            if ("POST".equals(req.method)) {
                parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), req.params);
            }
            Handler h = routes.get(req.path);
            Object out = h != null ? h.handle(req) : file(req.path);
            if (out == null) {
                code = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else if (out instanceof byte[]) {
                body = (byte[]) out;
                type = req.path.endsWith(".apk") ? "application/vnd.android.package-archive"
                        : req.path.endsWith(".html") ? "text/html;charset=utf-8" : "image/png";
            } else {
                body = out.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        } catch (Exception e) {
            // the client went away
        }
    }

    /** Files under stubs/data/files: pictures (any _S/_M/_L size of one picture), pages, the APK. */
    private static byte[] file(String path) throws Exception {
        String name = path.replaceAll("^/+", "").replaceAll("_[SML]$", "");
        File f = new File(new File(DATA, "files"), name);
        if (!f.isFile() && new File(f.getPath() + ".png").isFile()) {
            f = new File(f.getPath() + ".png");
        }
        return f.isFile() && !name.contains("..") ? Files.readAllBytes(f.toPath()) : null;
    }

    private static void parse(String raw, Map<String, String> into) throws Exception {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (!k.isEmpty()) {
                into.put(k, URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    // ---- answers ----

    /** {"status":"1","message":"","result":[...]} */
    public static JSONObject ok(Object result) throws Exception {
        return new JSONObject().put("status", "1").put("message", "").put("result", result);
    }

    /** {"status":status,"message":msg,"result":[]} */
    public static JSONObject fail(String status, String msg) throws Exception {
        return new JSONObject().put("status", status).put("message", msg).put("result", new JSONArray());
    }

    /** A list of one object. */
    public static JSONArray one(JSONObject o) {
        return new JSONArray().put(o);
    }

    public static void main(String[] args) throws Exception {
        startOnce();
        Thread.currentThread().join();
    }
}
