/*
 * Part of the stand-in for the shop's server (see StubServer): the flash sales behind the flash-sale
 * screens (url_get_flash_promotion_list). Promotions come from stubs/data/flash.json: each names its
 * session (flashType 0 today, 1 preview, 2 past), the member levels it is for, a product of
 * products.json, its flash price, its times as minutes from now, its quantity and how many were sold.
 */
package com.cyvovo.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FlashApi {

    static void register(StubServer s) {
        s.on("/api/web/getFlashPromotionList.json", FlashApi::list);
    }

    /**
     * Query: flashType (0, 1 or 2), userLevel (levels joined by ","; a promotion for any of them is
     * listed), TYPE. Answers the promotions of that session in the data's order.
     */
    static Object list(StubServer.Req req) throws Exception {
        String flashType = req.p("flashType", "");
        if (!Arrays.asList("0", "1", "2").contains(flashType)) {
            return StubServer.fail("0", "flashType 参数错误");
        }
        List<String> levels = Arrays.asList(req.p("userLevel", "").split(","));
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        JSONArray out = new JSONArray();
        JSONArray all = Store.get().list("flash");
        synchronized (all) {
            for (int i = 0; i < all.length(); i++) {
                JSONObject f = all.getJSONObject(i);
                JSONObject p = ProductApi.product(f.optString("pid"));
                if (!flashType.equals(f.optString("flashType")) || p == null || !forLevels(f, levels)) {
                    continue;
                }
                int left = Math.max(0, f.optInt("quantity") - f.optInt("sold"));
                out.put(new JSONObject()
                        .put("promotionId", f.getString("promotionId"))
                        .put("productId", p.getString("pid"))
                        .put("productName", p.optString("productName"))
                        .put("englishName", p.optString("englishName"))
                        .put("price", p.optString("price"))
                        .put("finalPrice", f.getString("finalPrice"))
                        .put("startAt", fmt.format(new Date(now + f.getLong("startMin") * 60000L)))
                        .put("endAt", fmt.format(new Date(now + f.getLong("endMin") * 60000L)))
                        .put("remainingQuantity", String.valueOf(left))
                        .put("maxLimitNum", f.optString("maxLimitNum"))
                        .put("proImage", p.optString("imageSrc"))
                        .put("MEDIA_LIST", StubServer.one(new JSONObject().put("IS_MASTER", "1")
                                .put("MEDIA_URL", p.optString("imageSrc")))));
            }
        }
        return StubServer.ok(out);
    }

    private static boolean forLevels(JSONObject f, List<String> levels) {
        for (String l : f.optString("userLevel").split(",")) {
            if (levels.contains(l.trim())) {
                return true;
            }
        }
        return false;
    }
}
