/*
 * Part of the stand-in for the shop's server (see StubServer): the product search behind the mall,
 * wine-accessory and carousel-mall pages (url_search). It filters the catalogue of products.json,
 * sorts it by the requested order and pages it, reporting the number of hits and the page.
 */
package com.cyvovo.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MallApi {

    /** The wine page's tabs post one of these names (with an empty value) to pick a wineKind. */
    static final String[] WINE_KINDS = {"wine_cabinet", "bottle_opener", "wine_glass", "decanter", "wine_nose"};

    static void register(StubServer s) {
        s.on("/api/web/search.json", MallApi::search);
    }

    /**
     * Form: type (1 mall, 2 wine: the product's category), keyword (in the Chinese or English
     * name), purpose (mall tab), a wine kind's name, sort ("sale_count|sale_price|ctime|comment_count
     * asc|desc"), start (page, from 1), pagecount. Other names (the session, ad keys) are ignored.
     */
    static Object search(StubServer.Req req) throws Exception {
        String type = req.p("type", "");
        String keyword = req.p("keyword", "").trim().toLowerCase();
        String purpose = req.p("purpose", "");
        String kind = "";
        for (String k : WINE_KINDS) {
            if (req.params.containsKey(k)) {
                kind = k;
            }
        }
        List<JSONObject> hits = new ArrayList<JSONObject>();
        JSONArray all = Store.get().list("products");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if ((!type.isEmpty() && !type.equals(p.optString("category")))
                    || (!keyword.isEmpty() && !p.optString("productName").toLowerCase().contains(keyword)
                            && !p.optString("englishName").toLowerCase().contains(keyword))
                    || (!purpose.isEmpty() && !purpose.equals(p.optString("purpose")))
                    || (!kind.isEmpty() && !kind.equals(p.optString("wineKind")))) {
                continue;
            }
            hits.add(p);
        }
        String[] sort = req.p("sort", "").trim().split("\\s+");
        Comparator<JSONObject> order = null;
        switch (sort[0]) {
        case "sale_count":
            order = Comparator.comparingDouble(p -> p.optDouble("saleCount", 0));
            break;
        case "sale_price":
            order = Comparator.comparingDouble(p -> p.optDouble("salePrice", 0));
            break;
        case "comment_count":
            order = Comparator.comparingDouble(p -> p.optDouble("commentCount", 0));
            break;
        case "ctime":
            order = Comparator.comparing(p -> p.optString("ctime"));
            break;
        default:
        }
        if (order != null) {
            hits.sort(sort.length > 1 && "desc".equalsIgnoreCase(sort[1]) ? order.reversed() : order);
        }
        int per = Math.max(1, req.i("pagecount", 10));
        int page = Math.max(1, req.i("start", 1));
        JSONArray result = new JSONArray();
        for (int i = (page - 1) * per; i < Math.min(hits.size(), page * per); i++) {
            JSONObject p = hits.get(i);
            result.put(new JSONObject()
                    .put("pid", p.optString("pid"))
                    .put("product_name", p.optString("productName"))
                    .put("type", p.optString("type"))
                    .put("price", p.optString("price"))
                    .put("sale_price", p.optString("salePrice"))
                    .put("is_promotion", p.optString("isPromotion", "0"))
                    .put("image_src", p.optString("imageSrc"))
                    .put("stock", p.optString("stock"))
                    .put("ctime", p.optString("ctime"))
                    .put("valuation_count", p.optString("commentCount"))
                    .put("buyLevel", p.optString("buyLevel", "1")));
        }
        return StubServer.ok(result).put("maxnum", hits.size()).put("nowpage", page);
    }
}
