/*
 * Part of the stand-in for the shop's server (see StubServer): the recommendation groups that a
 * type-6 banner names (url_get_group_info_by_id). stubs/data/groups.json maps a group id to the
 * pids of its products, in order; the answer carries those products of products.json. (The
 * carousels themselves are ShellApi's; a type-3 banner's page is a file, files/activity/.)
 */
package com.cyvovo.stub;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerApi {

    static void register(StubServer s) {
        s.on("/api/web/getGroupInfoById.json", BannerApi::group);
    }

    /** keyId: the group. Answers [{keyId: [product, ...]}]; an unknown group has no products. */
    static Object group(StubServer.Req req) throws Exception {
        String id = req.p("keyId", "");
        JSONArray pids = Store.get().map("groups").optJSONArray(id);
        JSONArray items = new JSONArray();
        for (int i = 0; pids != null && i < pids.length(); i++) {
            JSONObject p = ProductApi.product(pids.getString(i));
            if (p != null) {
                items.put(new JSONObject()
                        .put("pid", p.optString("pid"))
                        .put("productName", p.optString("productName"))
                        .put("type", p.optString("type"))
                        .put("price", p.optString("price"))
                        .put("salePrice", p.optString("salePrice"))
                        .put("is_promotion", p.optString("isPromotion", "0"))
                        .put("imageSrc", p.optString("imageSrc"))
                        .put("buyLevel", p.optString("buyLevel", "1")));
            }
        }
        return StubServer.ok(StubServer.one(new JSONObject().put(id, items)));
    }
}
