/*
 * Part of the stand-in for the shop's server (see StubServer): the start and the shell. The
 * channel menu, guest sessions, the carousels, the version answer, the session check and logout.
 */
package com.cyvovo.stub;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShellApi {

    static void register(StubServer s) {
        s.on("/api/web/channelList.json", r -> StubServer.ok(Store.get().map("channels")));
        s.on("/api/web/generateSession.json", r -> {
            Store.Session old = r.session();
            return StubServer.ok(StubServer.one(Store.cookies(old != null ? old : Store.get().newSession())));
        });
        s.on("/api/web/getCarouselChartById.json", r -> {
            String space = r.p("spaceId", "");
            JSONObject all = Store.get().map("carousels");
            if (!all.has(space)) {
                return StubServer.fail("0", "没有该广告位");
            }
            return StubServer.ok(StubServer.one(new JSONObject().put(space, all.getJSONObject(space))));
        });
        s.on("/api/web/getLastestVersion.json", r -> {
            JSONObject v = Store.get().map("version");
            // both readers: {version, name, url} and {versionnum, versiondescription, forceupdate, updateurl}
            JSONObject o = new JSONObject(v.toString());
            o.put("version", v.get("versionnum")).put("url", v.get("updateurl"));
            return StubServer.ok(StubServer.one(o));
        });
        s.on("/api/web/query/sessionAuth.json", r -> {
            Store.Session ss = r.session();
            boolean in = ss != null && ss.user != null;
            return StubServer.ok(StubServer.one(new JSONObject().put("RESULT_CODE", in ? "1" : "0")
                    .put("USER_LEVEL_ID", in ? ss.user.getString("USER_LEVEL_ID") : "0")));
        });
        s.on("/api/web/logout.json", r -> {
            // the app sends no linkdata here: it forgets its session and takes the new guest one
            Store.Session ss = r.session();
            if (ss != null) {
                ss.user = null;
            }
            return StubServer.ok(StubServer.one(Store.cookies(Store.get().newSession())));
        });
    }
}
