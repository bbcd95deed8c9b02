/*
 * Part of the stand-in for the shop's server (see StubServer): the cart. One cart per session
 * (session.bag "cart"): product lines (with their product gifts), suites (binding promotions and
 * binding products of type 7/8) and the selected state of each line. Full-gift promotions of a
 * seller (stubs/data/order_promotions.json) add their gift once the seller's selected sum reaches
 * the threshold. Every price, sum and count it answers is computed from the lines and the
 * catalogue through ProductApi: products.json (a binding product of type 7/8 is a suite of its
 * parts), promotions.json (single-item prices with their gifts, binding promotions) and flash.json
 * (the flash price running now).
 */
package com.cyvovo.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class CartApi {

    /** One line of the cart: a product (members has one entry) or a suite (promotionId set, suite true). */
    static class Line {
        boolean suite;
        String sellerId;
        String image;
        String promotionId = "";
        String name;
        String purType;
        int qty;
        boolean selected = true;
        BigDecimal unitPrice;   // product: the price paid per unit; suite: the binding price
        BigDecimal listPrice;   // product: salePrice; suite: the sum of its products' sale prices
        final List<Member> members = new ArrayList<Member>();
        final List<Member> gifts = new ArrayList<Member>();
    }

    /** A product inside a line: its cart item id, product and how many per unit of the line. */
    static class Member {
        String cartItemId;
        JSONObject product;
        int per;
    }

    /** The cart of one session. */
    static class Cart {
        final List<Line> lines = new ArrayList<Line>();
        int next = 100;

        String id() {
            return String.valueOf(++next);
        }
    }

    static void register(StubServer s) {
        s.on("/api/web/viewCart.json", r -> {
            Store.Session ss = r.session();
            if (ss == null) {
                return StubServer.ok(new JSONArray());
            }
            synchronized (ss) {
                String sellerId = r.p("sellerId");
                if (sellerId != null) {
                    JSONObject one = seller(ss, sellerId);
                    return StubServer.ok(one == null ? new JSONArray() : StubServer.one(one));
                }
                return StubServer.ok(view(ss));
            }
        });
        s.on("/api/web/addCart.json", r -> {
            Store.Session ss = r.session();
            if (ss == null) {
                return StubServer.fail("4", "会话已失效，请重新进入");
            }
            synchronized (ss) {
                String msg = add(ss, r.p("purType", "1"), r.p("pids", ""), r.i("purQuantity", 1));
                return msg != null ? StubServer.fail("0", msg) : StubServer.ok(view(ss));
            }
        });
        s.on("/api/web/updateCartItemStatus.json", r -> {
            Store.Session ss = r.session();
            if (ss == null) {
                return StubServer.fail("4", "会话已失效，请重新进入");
            }
            synchronized (ss) {
                List<String> ids = Arrays.asList(r.p("CART_ITEM_ID", "").split("\\^"));
                for (Line l : cart(ss).lines) {
                    if (ids.contains(l.members.get(0).cartItemId)) {
                        l.selected = "1".equals(r.p("STATUS"));
                    }
                }
                JSONArray out = new JSONArray();
                JSONArray all = view(ss);
                for (int i = 0; i < all.length(); i++) {
                    JSONObject v = all.getJSONObject(i);
                    JSONObject o = new JSONObject().put("sellerId", v.get("sellerId")).put("sumPrice", v.get("sumPrice"))
                            .put("itemCount", v.get("itemCount"));
                    JSONObject select = v.getJSONObject("ORDER_PROMOTION").getJSONObject("SELECT");
                    if (select.length() > 0) {
                        o.put("PROMOTION_ID", select.keys().next());
                    }
                    out.put(o);
                }
                return StubServer.ok(out);
            }
        });
        s.on("/api/web/updCartItem.json", r -> {
            Store.Session ss = r.session();
            if (ss == null) {
                return StubServer.fail("4", "会话已失效，请重新进入");
            }
            synchronized (ss) {
                Line l = find(ss, r.p("cartItemIds", ""));
                int qty = r.i("purQuantity", 0);
                if (l == null) {
                    return StubServer.fail("0", "购物车中没有该商品");
                }
                if (!l.selected) {
                    return StubServer.fail("0", "该商品未选中，不能修改数量");
                }
                if (qty < 1) {
                    return StubServer.fail("0", "购买数量至少为1");
                }
                for (Member m : l.members) {
                    if (m.per * qty > m.product.optInt("stock", 0)) {
                        return StubServer.fail("0", "库存不足：" + m.product.getString("productName"));
                    }
                }
                String why = "3".equals(l.purType) ? flashLimit(ss, l.members.get(0).product, qty) : null;
                if (why != null) {
                    return StubServer.fail("0", why);
                }
                l.qty = qty;
                return StubServer.ok(view(ss));
            }
        });
        s.on("/api/web/delCartItem.json", r -> {
            Store.Session ss = r.session();
            if (ss == null) {
                return StubServer.fail("4", "会话已失效，请重新进入");
            }
            synchronized (ss) {
                List<String> ids = Arrays.asList(r.p("cartItemIds", "").split(","));
                int removed = 0;
                for (Line l : new ArrayList<Line>(cart(ss).lines)) {
                    for (Member m : l.members) {
                        if (ids.contains(m.cartItemId)) {
                            cart(ss).lines.remove(l);
                            removed++;
                            break;
                        }
                    }
                }
                return removed == 0 ? StubServer.fail("0", "购物车中没有该商品") : StubServer.ok(view(ss));
            }
        });
        s.on("/api/web/clearCart.json", r -> {
            Store.Session ss = r.session();
            if (ss == null) {
                return StubServer.fail("4", "会话已失效，请重新进入");
            }
            synchronized (ss) {
                String sellerId = r.p("SELLER_ID", "");
                for (Line l : new ArrayList<Line>(cart(ss).lines)) {
                    if (sellerOf(l).equals(sellerId)) {
                        cart(ss).lines.remove(l);
                    }
                }
                return StubServer.ok(view(ss));
            }
        });
    }

    // ---- for the checkout area ----

    /** That seller as url_view_cart's sellerId variant answers it (selected lines only), or null. */
    public static JSONObject seller(Store.Session s, String sellerId) throws Exception {
        synchronized (s) {
            List<Line> lines = new ArrayList<Line>();
            for (Line l : cart(s).lines) {
                if (l.selected && sellerOf(l).equals(sellerId)) {
                    lines.add(l);
                }
            }
            return lines.isEmpty() ? null : block(s, sellerId, lines);
        }
    }

    /** Takes the selected lines of that seller out of the cart (after an order is made). */
    public static void removeSelected(Store.Session s, String sellerId) {
        synchronized (s) {
            for (Line l : new ArrayList<Line>(cart(s).lines)) {
                if (l.selected && sellerOf(l).equals(sellerId)) {
                    cart(s).lines.remove(l);
                }
            }
        }
    }

    // ---- the model ----

    static Cart cart(Store.Session s) {
        Cart c = (Cart) s.bag.get("cart");
        if (c == null) {
            c = new Cart();
            s.bag.put("cart", c);
        }
        return c;
    }

    private static String sellerOf(Line l) {
        return l.sellerId;
    }

    /** The line that has this cart item id (a suite is named by any of its ids, comma-joined). */
    private static Line find(Store.Session s, String ids) {
        List<String> want = Arrays.asList(ids.split(","));
        for (Line l : cart(s).lines) {
            for (Member m : l.members) {
                if (want.contains(m.cartItemId)) {
                    return l;
                }
            }
        }
        return null;
    }

    /** The product of products.json with that pid, or null. */
    static JSONObject product(String pid) throws Exception {
        return ProductApi.product(pid);
    }

    /** Adds to the cart; null when done, else the message why not. */
    private static String add(Store.Session s, String purType, String pids, int qty) throws Exception {
        if (qty < 1) {
            return "购买数量至少为1";
        }
        Cart c = cart(s);
        if ("2".equals(purType)) {
            Line nl = binding(s, pids.trim());
            if (nl == null) {
                return "该套装不存在";
            }
            for (Line l : c.lines) {
                if (l.suite && l.promotionId.equals(nl.promotionId)) {
                    nl = l;
                    break;
                }
            }
            String why = buyable(s, nl.members, nl.qty + qty);
            if (why != null) {
                return why;
            }
            if (c.lines.contains(nl)) {
                nl.qty += qty;
            } else {
                nl.qty = qty;
                c.lines.add(nl);
            }
            return null;
        }
        List<Line> adds = new ArrayList<Line>();
        for (String pid : pids.split(",")) {
            JSONObject p = ProductApi.product(pid.trim());
            if (p == null) {
                return "商品不存在：" + pid;
            }
            Line have = null;
            for (Line l : c.lines) {
                if (!l.suite && l.members.get(0).product == p && l.purType.equals(purType)) {
                    have = l;
                }
            }
            Member m = new Member();
            m.product = p;
            m.per = 1;
            List<Member> ms = new ArrayList<Member>();
            ms.add(m);
            int total = (have == null ? 0 : have.qty) + qty;
            String why = buyable(s, ms, total);
            if (why == null && "3".equals(purType)) {
                why = flashLimit(s, p, total);
            }
            if (why != null) {
                return why;
            }
            if (have != null) {
                adds.add(have);
                continue;
            }
            Line l = new Line();
            l.purType = purType;
            l.name = p.getString("productName");
            l.listPrice = money(p.getString("salePrice"));
            l.unitPrice = l.listPrice;
            l.sellerId = p.optString("sellerId");
            if ("3".equals(purType)) {
                JSONObject f = ProductApi.flash(p.getString("pid"), s);
                l.unitPrice = money(f.getString("finalPrice"));
                l.promotionId = f.getString("promotionId");
            } else {
                JSONObject promo = ProductApi.single(p.getString("pid"));
                if (promo != null) {
                    l.unitPrice = money(promo.getString("price"));
                    l.promotionId = promo.getString("promotionId");
                    JSONArray gifts = promo.getJSONArray("gifts");
                    for (int i = 0; i < gifts.length(); i++) {
                        Member gm = new Member();
                        gm.product = ProductApi.product(gifts.getJSONObject(i).getString("pid"));
                        gm.per = Math.max(1, gifts.getJSONObject(i).optInt("quantity", 1));
                        l.gifts.add(gm);
                    }
                }
            }
            m.cartItemId = c.id();
            for (Member gm : l.gifts) {
                gm.cartItemId = c.id();
            }
            l.members.add(m);
            l.qty = 0;
            adds.add(l);
        }
        for (Line l : adds) {
            l.qty += qty;
            if (!c.lines.contains(l)) {
                c.lines.add(l);
            }
        }
        return null;
    }

    /** A flash buy: why there is no sale running now for this session or it can't take that many, or null. */
    private static String flashLimit(Store.Session s, JSONObject p, int qty) throws Exception {
        JSONObject f = ProductApi.flash(p.getString("pid"), s);
        if (f == null) {
            return "该商品当前没有闪购：" + p.getString("productName");
        }
        if (qty > f.optInt("maxLimitNum", qty) || qty > f.optInt("quantity") - f.optInt("sold")) {
            return "超出闪购限购数量：" + p.getString("productName");
        }
        return null;
    }

    /** Why these products can't be bought that many times by this session, or null. */
    private static String buyable(Store.Session s, List<Member> ms, int qty) throws Exception {
        int level = s.user == null ? 0 : Integer.parseInt(s.user.optString("USER_LEVEL_ID", "0"));
        for (Member m : ms) {
            JSONObject p = m.product;
            if (!"6".equals(p.optString("showStatus", "6"))) {
                return "该商品暂不能购买：" + p.getString("productName");
            }
            if (p.optInt("buyLevel", 1) > 1 && p.optInt("buyLevel", 1) > level) {
                return "等级不足无法购买！";
            }
            if (m.per * qty > p.optInt("stock", 0)) {
                return "库存不足：" + p.getString("productName");
            }
        }
        return null;
    }

    /** A new suite line (qty 0) for a binding promotion id or a binding product's pid, or null. */
    private static Line binding(Store.Session s, String id) throws Exception {
        JSONObject b = ProductApi.binding(id);
        Line l = new Line();
        l.suite = true;
        l.purType = "2";
        if (b != null) {
            l.promotionId = b.getString("promotionId");
            l.name = b.getString("PROMOTION_NAME");
            l.unitPrice = money(b.getString("bindingPrice"));
            JSONArray ps = b.getJSONArray("products");
            for (int i = 0; i < ps.length(); i++) {
                Member m = new Member();
                m.product = ProductApi.product(ps.getJSONObject(i).getString("pid"));
                m.per = Math.max(1, ps.getJSONObject(i).optInt("num", 1));
                if (m.product == null) {
                    return null;
                }
                l.members.add(m);
            }
            if (l.members.isEmpty()) {
                return null;
            }
            l.sellerId = l.members.get(0).product.optString("sellerId");
            l.image = l.members.get(0).product.optString("imageSrc");
        } else {
            // a binding product (type 7/8): a suite of its parts, at its own sale price, sold by its seller
            JSONObject p = ProductApi.product(id);
            JSONArray parts = p == null ? null : p.optJSONArray("parts");
            if (parts == null || parts.length() == 0) {
                return null;
            }
            l.promotionId = "B" + id;
            l.name = p.getString("productName");
            l.unitPrice = money(p.getString("salePrice"));
            l.sellerId = p.optString("sellerId");
            l.image = p.optString("imageSrc");
            for (int i = 0; i < parts.length(); i++) {
                Member m = new Member();
                m.product = ProductApi.product(parts.getJSONObject(i).getString("pid"));
                m.per = Math.max(1, parts.getJSONObject(i).optInt("num", 1));
                if (m.product == null) {
                    return null;
                }
                l.members.add(m);
            }
        }
        l.listPrice = BigDecimal.ZERO;
        for (Member m : l.members) {
            l.listPrice = l.listPrice.add(money(m.product.getString("salePrice")).multiply(BigDecimal.valueOf(m.per)));
        }
        for (Line have : cart(s).lines) {
            if (have.suite && have.promotionId.equals(l.promotionId)) {
                return have;
            }
        }
        for (Member m : l.members) {
            m.cartItemId = cart(s).id();
        }
        return l;
    }

    // ---- the answers ----

    /** url_view_cart: every seller with lines, by seller id, all lines. */
    static JSONArray view(Store.Session s) throws Exception {
        TreeMap<String, List<Line>> by = new TreeMap<String, List<Line>>();
        for (Line l : cart(s).lines) {
            String sid = sellerOf(l);
            if (!by.containsKey(sid)) {
                by.put(sid, new ArrayList<Line>());
            }
            by.get(sid).add(l);
        }
        JSONArray out = new JSONArray();
        for (String sid : by.keySet()) {
            out.put(block(s, sid, by.get(sid)));
        }
        return out;
    }

    /** One seller's block: products, suites, the full gift it has earned, sums and counts. */
    private static JSONObject block(Store.Session s, String sellerId, List<Line> lines) throws Exception {
        JSONArray products = new JSONArray();
        JSONArray suites = new JSONArray();
        BigDecimal sum = BigDecimal.ZERO;
        int count = 0;
        for (Line l : lines) {
            BigDecimal q = BigDecimal.valueOf(l.qty);
            if (l.selected) {
                sum = sum.add(l.unitPrice.multiply(q));
            }
            if (!l.suite) {
                count += l.qty;
                Member m = l.members.get(0);
                JSONObject o = item(m.product, m.cartItemId);
                o.put("productId", m.product.getString("pid")).put("promotionId", l.promotionId)
                        .put("salePrice", str(l.listPrice)).put("reduce", str(l.listPrice.subtract(l.unitPrice)))
                        .put("points", String.valueOf(points(l.unitPrice))).put("purchaseQuantity", String.valueOf(l.qty))
                        .put("groupQuantity", "1").put("ITEM_STATUS", l.selected ? "1" : "0")
                        .put("PROMOTION_TYPE", l.promotionId.isEmpty() ? "0" : "3".equals(l.purType) ? "3" : "1");
                JSONArray gifts = new JSONArray();
                for (Member g : l.gifts) {
                    gifts.put(item(g.product, g.cartItemId)
                            .put("productId", g.product.getString("pid")).put("groupQuantity", String.valueOf(g.per))
                            .put("purchaseQuantity", String.valueOf(g.per * l.qty)));
                }
                products.put(o.put("gift", gifts));
            } else {
                JSONArray info = new JSONArray();
                for (Member m : l.members) {
                    count += m.per * l.qty;
                    info.put(item(m.product, m.cartItemId).put("productId", m.product.getString("pid"))
                            .put("minBuyNum", String.valueOf(m.per)).put("groupQuantity", String.valueOf(m.per))
                            .put("salePrice", str(money(m.product.getString("salePrice"))))
                            .put("points", "0"));
                }
                suites.put(new JSONObject().put("promotionId", l.promotionId).put("PROMOTION_NAME", l.name)
                        .put("ITEM_STATUS", l.selected ? "1" : "0").put("bindingPrice", str(l.unitPrice))
                        .put("totalSalePrice", str(l.listPrice)).put("reduce", str(l.listPrice.subtract(l.unitPrice)))
                        .put("points", "0").put("purchaseQuantity", String.valueOf(l.qty))
                        .put("IMAGE", l.image).put("productInfo", info));
            }
        }
        // the full gift of this seller, once its selected sum reaches the threshold
        JSONArray gift = new JSONArray();
        JSONObject select = new JSONObject();
        JSONObject op = orderPromotion(sellerId, sum);
        if (op != null) {
            JSONObject g = ProductApi.product(op.getString("giftPid"));
            int min = op.optInt("QUANTITY_MIN", 1);
            count += min;
            gift.put(item(g, "G" + op.getString("PROMOTION_ID")).put("NAME", op.getString("NAME"))
                    .put("SUB_TYPE", "12").put("PRODUCT_ID", g.getString("pid")).put("PROMOTION_ID", op.getString("PROMOTION_ID"))
                    .put("QUANTITY_MIN", String.valueOf(min)).put("purchaseQuantity", String.valueOf(min))
                    .put("salePrice", str(money(g.getString("salePrice")))));
            select.put(op.getString("PROMOTION_ID"), g.getString("pid"));
        }
        return new JSONObject().put("sellerId", sellerId).put("sumPrice", str(sum))
                .put("itemCount", String.valueOf(count)).put("products", products).put("suite", suites)
                .put("ORDER_PROMOTION", new JSONObject().put("GIFT", gift).put("SELECT", select));
    }

    /** The seller's full-gift promotion with the highest threshold that sum reaches, or null. */
    private static JSONObject orderPromotion(String sellerId, BigDecimal sum) throws Exception {
        if (!new File(StubServer.DATA, "order_promotions.json").isFile()) {
            return null;
        }
        JSONArray all = Store.get().list("order_promotions");
        JSONObject best = null;
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (o.getString("sellerId").equals(sellerId) && sum.compareTo(money(o.getString("threshold"))) >= 0
                    && ProductApi.product(o.getString("giftPid")) != null
                    && (best == null || money(o.getString("threshold")).compareTo(money(best.getString("threshold"))) > 0)) {
                best = o;
            }
        }
        return best;
    }

    /** The fields every product-like entry carries: name, picture, and what the freight needs. */
    private static JSONObject item(JSONObject p, String cartItemId) throws Exception {
        return new JSONObject().put("cartItemId", cartItemId).put("productName", p.getString("productName"))
                .put("imageSrc", p.optString("imageSrc")).put("pid", p.getString("pid"))
                .put("eb_id", p.optString("sellerId")).put("weight", p.optString("weight", "1"))
                .put("isLarge", "0").put("wide", "0").put("high", "0").put("pLong", "0");
    }

    /** Points per unit: one for every ten yuan paid. */
    private static int points(BigDecimal unit) {
        return unit.divide(BigDecimal.TEN, 0, RoundingMode.DOWN).intValue();
    }

    static BigDecimal money(String s) {
        return new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP);
    }

    static String str(BigDecimal b) {
        return b.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
