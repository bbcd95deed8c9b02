/*
 * Part of the stand-in for the shop's server (see StubServer): its data files and its state.
 * Accounts come from stubs/data/accounts.json and change in memory; a session is a guest until
 * it logs in; every area keeps what it needs of a session (cart, orders, ...) in its bag.
 */
package com.cyvovo.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Store {

    /** The parameter that carries the session in linkdata and s_linkdata. */
    public static final String SID = "SESSION_ID";

    public static class Session {
        public final String id = UUID.randomUUID().toString().replace("-", "");
        /** The signed-in account, null for a guest. */
        public JSONObject user;
        /** What the areas keep per session, e.g. the cart. */
        public final Map<String, Object> bag = new HashMap<String, Object>();
    }

    private static final Store STORE = new Store();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Object> data = new HashMap<String, Object>();

    public static Store get() {
        return STORE;
    }

    public synchronized Session newSession() {
        Session s = new Session();
        sessions.put(s.id, s);
        return s;
    }

    public synchronized Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    /** The cookies a session is known by: linkdata for GETs, s_linkdata for POST forms, the user's level. */
    public static JSONObject cookies(Session s) throws Exception {
        JSONObject c = new JSONObject();
        c.put("COOKIE_SESSION_ID", s.id);
        c.put("COOKIE_LINKDATA", SID + "=" + s.id);
        c.put("COOKIE_S_LINKDATA", SID + "=" + s.id);
        c.put("COOKIE_USER_ID", s.user == null ? "" : s.user.getString("USER_ID"));
        c.put("COOKIE_USER_NAME", s.user == null ? "" : s.user.getString("USER_NAME"));
        c.put("COOKIE_USER_LEVEL_ID", s.user == null ? "0" : s.user.getString("USER_LEVEL_ID"));
        return c;
    }

    /** A data file of stubs/data, read once: accounts.json -> data("accounts"). */
    public synchronized Object data(String name) throws Exception {
        Object d = data.get(name);
        if (d == null) {
            String text = new String(Files.readAllBytes(new File(StubServer.DATA, name + ".json").toPath()),
                    StandardCharsets.UTF_8).trim();
            d = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
            data.put(name, d);
        }
        return d;
    }

    public JSONArray list(String name) throws Exception {
        return (JSONArray) data(name);
    }

    public JSONObject map(String name) throws Exception {
        return (JSONObject) data(name);
    }

    /** The account of that user name, or null. */
    public synchronized JSONObject account(String userName) throws Exception {
        JSONArray all = list("accounts");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("USER_NAME").equals(userName)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }
}
