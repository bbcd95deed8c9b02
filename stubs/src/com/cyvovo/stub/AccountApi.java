/*
 * Part of the stand-in for the shop's server (see StubServer): accounts. Login checks the user
 * name and password of stubs/data/accounts.json and signs the session in.
 */
package com.cyvovo.stub;

import org.json.JSONObject;

public class AccountApi {

    static void register(StubServer s) {
        s.on("/api/web/login.json", r -> {
            JSONObject user = Store.get().account(r.p("USER_NAME", ""));
            if (user == null || !user.getString("PASSWORD").equals(r.p("PASSWORD"))) {
                return StubServer.fail("0", "用户名或密码错误");
            }
            Store.Session ss = r.session();
            if (ss == null) {
                ss = Store.get().newSession();
            }
            ss.user = user;
            return StubServer.ok(StubServer.one(Store.cookies(ss)));
        });
    }
}
