/*
 * Part of the stand-in for the shop's server (see StubServer): the product detail. Product data
 * from products.json (binding products of type 7/8 list their "parts"), the HTML detail from
 * files/detail/p<pid>.html, single-item and binding promotions from promotions.json, flash prices
 * from the flash area's flash.json (a sale running now, for the session's member level),
 * recommended sets from recommendations.json, comments from comments.json and their replies from
 * replies.json; replies posted by signed-in users are kept in memory and counted.
 */
package com.cyvovo.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ProductApi {

    static void register(StubServer s) {
        s.on("/api/web/getProductDetails.json", ProductApi::details);
        s.on("/api/web/getPromotionInfoNew.json", ProductApi::promotions);
        s.on("/api/web/getProductCommentsHead.json", ProductApi::commentsHead);
        s.on("/api/web/getProductComments.json", ProductApi::comments);
        s.on("/api/web/insertCommentReply.json", ProductApi::reply);
    }

    /** pid, selectInfo (any of mainInfo, type, photos, recommendation): those parts of the product. */
    static Object details(StubServer.Req r) throws Exception {
        JSONObject p = product(r.p("pid", ""));
        if (p == null) {
            return StubServer.fail("0", "商品不存在");
        }
        List<String> select = Arrays.asList(r.p("selectInfo", "").split(","));
        JSONObject out = new JSONObject();
        if (select.contains("mainInfo")) {
            out.put("mainInfo", mainInfo(p));
        }
        if (select.contains("type")) {
            out.put("type", p.getString("type"));
        }
        if (select.contains("photos")) {
            JSONArray photos = new JSONArray();
            JSONArray src = p.optJSONArray("photos");
            for (int i = 0; src != null && i < src.length(); i++) {
                photos.put(new JSONObject().put("source", src.getString(i)));
            }
            out.put("photos", photos);
        }
        if (select.contains("recommendation")) {
            JSONArray groups = new JSONArray();
            for (JSONObject g : each(Store.get().list("recommendations"))) {
                if (g.getString("pid").equals(p.getString("pid"))) {
                    JSONArray list = new JSONArray();
                    for (int i = 0; i < g.getJSONArray("products").length(); i++) {
                        JSONObject q = product(g.getJSONArray("products").getString(i));
                        list.put(new JSONObject().put("pid", q.getString("pid")).put("productName", q.getString("productName"))
                                .put("imageSrc", q.getString("imageSrc")).put("salePrice", q.getString("salePrice"))
                                .put("price", q.getString("price")));
                    }
                    groups.put(new JSONObject().put("productlist", list));
                }
            }
            out.put("recommendation", groups);
        }
        return StubServer.ok(StubServer.one(out));
    }

    /** A single product: title and HTML detail; a binding product: its name, prices, status and parts. */
    private static JSONObject mainInfo(JSONObject p) throws Exception {
        JSONObject m = new JSONObject().put("sellPointTitle", p.optString("sellPointTitle"));
        JSONArray parts = p.optJSONArray("parts");
        if (parts == null) {
            return m.put("detail", detail(p.getString("pid")));
        }
        JSONArray info = new JSONArray();
        for (JSONObject part : each(parts)) {
            JSONObject q = product(part.getString("pid"));
            info.put(new JSONObject().put("PRODUCT_NAME", q.getString("productName")).put("NUM", part.getString("num"))
                    .put("DETAIL", detail(q.getString("pid"))));
        }
        return m.put("pid", p.getString("pid")).put("PRODUCT_NAME", p.getString("productName"))
                .put("PRICE", p.getString("price")).put("SALE_PRICE", p.getString("salePrice"))
                .put("PRODUCT_STATUS", p.getString("showStatus")).put("buyLevel", p.optString("buyLevel", "1"))
                .put("INFO", info);
    }

    private static String detail(String pid) throws Exception {
        File f = new File(StubServer.DATA, "files/detail/p" + pid + ".html");
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * pid, selectInfo (any of single, flash, binding): PRODUCT_INFO always, and the product's
     * promotions of the kinds asked for ({} or [] when it has none).
     */
    static Object promotions(StubServer.Req r) throws Exception {
        JSONObject p = product(r.p("pid", ""));
        if (p == null) {
            return StubServer.fail("0", "商品不存在");
        }
        List<String> select = Arrays.asList(r.p("selectInfo", "").split(","));
        JSONObject flash = flash(p.getString("pid"), r.session());
        JSONObject info = new JSONObject().put("pid", p.getString("pid")).put("productName", p.getString("productName"))
                .put("englishName", p.optString("englishName")).put("price", p.getString("price"))
                .put("salePrice", p.getString("salePrice")).put("showStatus", p.getString("showStatus"))
                .put("buyLevel", p.optString("buyLevel", "1")).put("minBuyNum", p.optString("minBuyNum", "1"))
                .put("maxBuyNum", flash != null ? flash.getString("maxLimitNum") : p.optString("maxBuyNum", p.getString("stock")));
        JSONObject out = new JSONObject().put("PRODUCT_INFO", info);
        if (select.contains("flash")) {
            JSONObject f = new JSONObject();
            if (flash != null) {
                f.put("promotionId", flash.getString("promotionId")).put("FINAL_PRICE", flash.getString("finalPrice"))
                        .put("SHOWSTATUS", p.getString("showStatus")).put("GIFTS", new JSONArray());
            }
            out.put("FLASH", f);
        }
        if (select.contains("single")) {
            JSONObject sg = new JSONObject();
            JSONObject pr = single(p.getString("pid"));
            if (pr != null) {
                JSONArray gifts = new JSONArray();
                for (JSONObject g : each(pr.getJSONArray("gifts"))) {
                    JSONObject q = product(g.getString("pid"));
                    gifts.put(new JSONObject().put("title", q.getString("productName")).put("imageSrc", q.getString("imageSrc"))
                            .put("quantityMin", g.getString("quantity")));
                }
                sg.put("promotionId", pr.getString("promotionId")).put("FINAL_PRICE", pr.getString("price"))
                        .put("SHOWSTATUS", p.getString("showStatus")).put("GIFTS", gifts);
            }
            out.put("SINGLE", sg);
        }
        if (select.contains("binding")) {
            JSONArray bindings = new JSONArray();
            for (JSONObject b : each(Store.get().list("promotions"))) {
                if (!"binding".equals(b.getString("kind")) || !has(b, p.getString("pid"))) {
                    continue;
                }
                JSONArray products = new JSONArray();
                BigDecimal total = BigDecimal.ZERO;
                for (JSONObject m : each(b.getJSONArray("products"))) {
                    JSONObject q = product(m.getString("pid"));
                    total = total.add(new BigDecimal(q.getString("salePrice")).multiply(new BigDecimal(m.getString("num"))));
                    products.put(new JSONObject().put("pid", q.getString("pid")).put("productName", q.getString("productName"))
                            .put("imageSrc", q.getString("imageSrc")).put("salePrice", q.getString("salePrice")));
                }
                bindings.put(new JSONObject().put("promotionId", b.getString("promotionId"))
                        .put("PROMOTION_NAME", b.getString("PROMOTION_NAME")).put("bindingPrice", b.getString("bindingPrice"))
                        .put("totalPrice", total.toPlainString()).put("productInfo", products));
            }
            out.put("BINDING", bindings);
        }
        return StubServer.ok(StubServer.one(out));
    }

    /** The product's single-item promotion of promotions.json, or null. */
    static JSONObject single(String pid) throws Exception {
        for (JSONObject b : each(Store.get().list("promotions"))) {
            if ("single".equals(b.getString("kind")) && b.getString("pid").equals(pid)) {
                return b;
            }
        }
        return null;
    }

    /** The binding promotion of promotions.json with that id, or null. */
    static JSONObject binding(String promotionId) throws Exception {
        for (JSONObject b : each(Store.get().list("promotions"))) {
            if ("binding".equals(b.getString("kind")) && b.getString("promotionId").equals(promotionId)) {
                return b;
            }
        }
        return null;
    }

    /** The flash sale of flash.json running now for this product, not sold out, for the session's level (a guest counts as 1). */
    static JSONObject flash(String pid, Store.Session s) throws Exception {
        String level = s == null || s.user == null ? "1" : s.user.getString("USER_LEVEL_ID");
        JSONArray all = Store.get().list("flash");
        synchronized (all) {
            for (JSONObject f : each(all)) {
                if (f.getString("pid").equals(pid) && "0".equals(f.optString("flashType")) && f.getLong("startMin") <= 0
                        && f.getLong("endMin") > 0 && f.optInt("sold") < f.optInt("quantity")
                        && Arrays.asList(f.getString("userLevel").split(",")).contains(level)) {
                    return f;
                }
            }
        }
        return null;
    }

    private static boolean has(JSONObject binding, String pid) throws Exception {
        for (JSONObject m : each(binding.getJSONArray("products"))) {
            if (m.getString("pid").equals(pid)) {
                return true;
            }
        }
        return false;
    }

    // ---- comments ----

    /** Good: score 4-5, medium: 3, bad: 1-2. */
    private static String kind(JSONObject c) throws Exception {
        int score = Integer.parseInt(c.getString("score"));
        return score >= 4 ? "good" : score == 3 ? "medium" : "bad";
    }

    private static List<JSONObject> commentsOf(String pid, String type) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject c : each(Store.get().list("comments"))) {
            if (c.getString("pid").equals(pid) && ("all".equals(type) || kind(c).equals(type))) {
                out.add(c);
            }
        }
        return out;
    }

    /** pid: the number of comments of each kind. */
    static Object commentsHead(StubServer.Req r) throws Exception {
        String pid = r.p("pid", "");
        if (product(pid) == null) {
            return StubServer.fail("0", "商品不存在");
        }
        return StubServer.ok(StubServer.one(new JSONObject().put("commentNum", commentsOf(pid, "all").size())
                .put("goodComment", commentsOf(pid, "good").size()).put("mediumComment", commentsOf(pid, "medium").size())
                .put("badComment", commentsOf(pid, "bad").size())));
    }

    /**
     * pid, type (all, good, medium, bad), and currentPage with pageSize for one page (all of them
     * without). Status "2" when the product has no comment of that type; a page past the end is empty.
     */
    static Object comments(StubServer.Req r) throws Exception {
        String type = r.p("type", "all");
        if (!Arrays.asList("all", "good", "medium", "bad").contains(type)) {
            return StubServer.fail("0", "评论类型错误");
        }
        List<JSONObject> all = commentsOf(r.p("pid", ""), type);
        if (all.isEmpty()) {
            return StubServer.fail("2", "暂无评论");
        }
        int size = r.i("pageSize", all.size());
        int from = (Math.max(1, r.i("currentPage", 1)) - 1) * size;
        if (size < 1 || from >= all.size()) {
            return StubServer.ok(new JSONArray());
        }
        JSONArray page = new JSONArray();
        for (JSONObject c : all.subList(from, Math.min(all.size(), from + size))) {
            page.put(new JSONObject(c.toString()).put("replyNum", replies(c.getString("commentId"))));
        }
        return StubServer.ok(StubServer.one(new JSONObject().put("allCount", all.size()).put("commentInfo", page)));
    }

    private static int replies(String commentId) throws Exception {
        int n = 0;
        JSONArray all = Store.get().list("replies");
        synchronized (all) {
            for (JSONObject x : each(all)) {
                n += x.getString("commentId").equals(commentId) ? 1 : 0;
            }
        }
        return n;
    }

    /** POST pid, commentId, content and the session: a signed-in user's reply to a comment of that product. */
    static Object reply(StubServer.Req r) throws Exception {
        Store.Session ss = r.session();
        if (ss == null || ss.user == null) {
            return StubServer.fail("4", "请先登录！");
        }
        String content = r.p("content", "").trim();
        if (content.isEmpty()) {
            return StubServer.fail("0", "回复内容不能为空！");
        }
        boolean found = false;
        for (JSONObject c : commentsOf(r.p("pid", ""), "all")) {
            found |= c.getString("commentId").equals(r.p("commentId"));
        }
        if (!found) {
            return StubServer.fail("0", "评论不存在");
        }
        JSONArray all = Store.get().list("replies");
        synchronized (all) {
            all.put(new JSONObject().put("commentId", r.p("commentId")).put("pid", r.p("pid")).put("content", content)
                    .put("userName", ss.user.getString("USER_NAME"))
                    .put("createAt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        }
        return StubServer.ok(new JSONArray());
    }

    // ---- data ----

    /** The product of that pid in the catalogue, or null. */
    public static JSONObject product(String pid) throws Exception {
        for (JSONObject p : each(Store.get().list("products"))) {
            if (p.optString("pid").equals(pid)) {
                return p;
            }
        }
        return null;
    }

    private static List<JSONObject> each(JSONArray a) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }
}
