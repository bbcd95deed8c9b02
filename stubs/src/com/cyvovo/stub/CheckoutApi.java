/*
 * Part of the stand-in for the shop's server (see StubServer): checkout. Shipping ways by the
 * address's province, the dictionaries, freight, pay method groups and the pool of issued gift
 * cards and coupons come from stubs/data/checkout.json; balances, bound cards and coupons are the
 * account's (accounts.json). An order is made from the seller's selected cart lines (CartApi),
 * checked against the account, stored with the orders (OrderApi) and taken out of the cart. The
 * online payment step only hands out a transaction number: the order stays unpaid.
 */
package com.cyvovo.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CheckoutApi {

    private static int seq = 1000;

    static void register(StubServer s) {
        s.on("/api/web/destination.json", r -> {
            JSONArray ways = ways(r.p("destination_district_id", ""));
            return ways.length() == 0 ? StubServer.fail("0", "该地区暂不支持配送") : StubServer.ok(ways);
        });
        s.on("/api/web/shippingdict.json", r -> {
            JSONObject dicts = data().getJSONObject("dicts"), out = new JSONObject();
            for (String key : r.p("dict_key", "").split("\\^")) {
                if (!key.isEmpty()) {
                    out.put(key, dicts.has(key) ? dicts.getJSONArray(key) : new JSONArray());
                }
            }
            return StubServer.ok(StubServer.one(out));
        });
        s.on("/api/web/getPayMethodGroup.json", r -> {
            JSONObject u = AccountApi.user(r);
            if (u == null) {
                return StubServer.fail("4", "请先登录");
            }
            BigDecimal cash = amount(r.p("cash", "0"));
            JSONArray va = new JSONArray(), gc = new JSONArray(), cp = new JSONArray();
            synchronized (Store.get()) {
                if (amount(u.optString("VA_CASH", "0")).signum() > 0) {
                    va.put(new JSONObject().put("CASH", u.getString("VA_CASH")));
                }
                for (JSONObject c : list(u, "GIFT_CARDS")) {
                    if (amount(c.getString("BALANCE")).signum() > 0 && valid(c)) {
                        gc.put(c);
                    }
                }
                for (JSONObject c : list(u, "COUPONS")) {
                    if (valid(c) && cash.compareTo(amount(c.optString("MIN_AMOUNT", "0"))) >= 0) {
                        cp.put(c);
                    }
                }
            }
            return StubServer.ok(new JSONArray().put(group("ACC-VA", va)).put(group("ACC-GC", gc)).put(group("ACC-COUPON", cp)));
        });
        s.on("/api/web/query/shippingAmount.json", r -> {
            JSONObject way = way(r.p("destination_district_id", ""), r.p("shipping_method_id", ""));
            if (way == null) {
                return StubServer.fail("0", "该地区不支持所选配送方式");
            }
            BigDecimal kg = BigDecimal.ZERO;
            for (String one : r.p("product_info_list", "").split("\\^")) {
                String[] f = one.split("_");
                if (f.length > 2) {
                    kg = kg.add(amount(f[0]).multiply(amount(f[2])));
                }
            }
            int[] fee = fee(way, amount(r.p("order_amount", "0")), kg);
            return StubServer.ok(StubServer.one(new JSONObject().put("AMOUNT", fee[0]).put("DISCOUNT", fee[1])));
        });
        s.on("/api/web/accBindToUser.json", r -> {
            JSONObject u = AccountApi.user(r);
            if (u == null) {
                return StubServer.fail("4", "请先登录");
            }
            synchronized (Store.get()) {
                return bind(u, r.p("type", ""), r.p("card_no", "").trim(), r.p("card_pwd", ""));
            }
        });
        s.on("/api/web/generateOrder.json", r -> {
            Store.Session ss = r.session();
            if (ss == null || ss.user == null) {
                return StubServer.fail("4", "请先登录");
            }
            // the session first, as the cart takes it before the store's data
            synchronized (ss) {
                synchronized (Store.get()) {
                    return order(ss, r);
                }
            }
        });
        s.on("/api/web/paymobile.json", r -> {
            Store.Session ss = r.session();
            if (ss == null || ss.user == null) {
                return StubServer.fail("4", "请先登录");
            }
            synchronized (Store.get()) {
                JSONObject o = OrderApi.find(ss, r.p("order_id", ""));
                if (o == null) {
                    return StubServer.fail("0", "没有该订单");
                }
                if (!OrderApi.UNPAID.equals(o.getString("ORDER_STATUS_ID"))) {
                    return StubServer.fail("0", "该订单无需在线支付");
                }
                if (!o.getString("PAYMENT_METHOD_ID").equals(r.p("pm_name"))
                        || amount(r.p("amountFee", "0")).compareTo(amount(o.getString("ON_AMOUNT"))) != 0) {
                    return StubServer.fail("0", "支付信息与订单不符");
                }
                String tn = "TN" + o.getString("ORDER_ID") + (++seq);
                o.put("TN", tn);
                OrderApi.log(o, "发起在线支付，交易号" + tn, ss.user.optString("USER_NAME"));
                return new JSONObject().put("status", "1").put("message", "")
                        .put("result", new JSONObject().put("payData", tn).put("order_id", o.get("ORDER_ID")));
            }
        });
    }

    // ---- orders ----

    private static Object order(Store.Session ss, StubServer.Req r) throws Exception {
        JSONObject u = ss.user;
        String sellerId = r.p("seller_id", "");
        JSONObject cart = CartApi.seller(ss, sellerId);
        if (cart == null) {
            return StubServer.fail("0", "购物车中没有要结算的商品");
        }
        List<String> want = new ArrayList<String>(), sent = new ArrayList<String>();
        Collections.addAll(sent, r.p("productid_promotionid_quantityingroup_quantity", "").split("\\^"));
        JSONArray items = items(cart, want);
        Collections.sort(want);
        Collections.sort(sent);
        if (!want.equals(sent)) {
            return StubServer.fail("0", "购物车已变化，请返回购物车重新结算");
        }
        String district = r.p("district_id", ""), city = parent(district);
        if (r.p("receiver", "").isEmpty() || r.p("address", "").isEmpty() || city == null
                || !city.equals(r.p("city_id")) || !r.p("province_id", "").equals(parent(city))) {
            return StubServer.fail("5", "收货地址有误，请修改收货地址");
        }
        String mobile = none(r.p("mobile", "")), phone = none(r.p("phone", ""));
        if (mobile.isEmpty() && phone.isEmpty()) {
            return StubServer.fail("5", "请填写收货人的手机或电话");
        }
        JSONObject way = way(district, r.p("shipping_method_id", ""));
        JSONObject time = dict("shippingTime", "SHIPPING_TIME_ID", r.p("shipping_option", ""));
        if (way == null || time == null) {
            return StubServer.fail("5", "该地区不支持所选配送方式");
        }
        String invoiceType = r.p("invoice_type", "");
        JSONObject invoice = dict("invoiceType", "INVOICE_TYPE_ID", invoiceType);
        if (invoice == null || "2".equals(invoiceType) && (r.p("invoice_title", "").trim().isEmpty()
                || dict("invoiceCategory", "INVOICE_CATEGORY_ID", r.p("invoice_cotent", "")) == null)) {
            return StubServer.fail("5", "发票信息有误");
        }
        // the payments: METHOD_NO_PW_AMOUNT joined by ^, paying the goods' sum together
        BigDecimal sum = amount(cart.getString("sumPrice")), paid = BigDecimal.ZERO, account = BigDecimal.ZERO;
        String main = r.p("payment_method_id", "");
        JSONArray pays = new JSONArray();
        StringBuilder names = new StringBuilder();
        int coupons = 0, cods = 0;
        for (String one : r.p("paymentmethodid_paymentno_paymentpw_paymentamount", "").split("\\^")) {
            String[] f = one.split("_");
            BigDecimal amt = f.length == 4 ? amount(f[3]) : BigDecimal.ONE.negate();
            if (amt.signum() < 0 || payName(f[0]) == null) {
                return StubServer.fail("2", "支付方式有误");
            }
            if (amt.signum() == 0) {
                continue;
            }
            String why = null;
            if ("ACC-VA".equals(f[0])) {
                why = amt.compareTo(amount(u.optString("VA_CASH", "0"))) > 0 ? "虚拟账户余额不足" : null;
            } else if ("ACC-GC".equals(f[0])) {
                JSONObject c = card(u, "GIFT_CARDS", f[1]);
                why = c == null || !valid(c) || amt.compareTo(amount(c.getString("BALANCE"))) > 0 ? "礼品卡余额不足或不可用" : null;
            } else if ("ACC-COUPON".equals(f[0])) {
                JSONObject c = card(u, "COUPONS", f[1]);
                why = ++coupons > 1 || c == null || !valid(c) || amt.compareTo(amount(c.getString("CASH"))) > 0
                        || sum.compareTo(amount(c.optString("MIN_AMOUNT", "0"))) < 0 ? "优惠券不可用" : null;
            } else {
                why = ++cods > 1 || !f[0].equals(main) ? "支付方式有误" : null;
            }
            if (why != null) {
                return StubServer.fail("2", why);
            }
            if (f[0].startsWith("ACC")) {
                account = account.add(amt);
            }
            paid = paid.add(amt);
            pays.put(new JSONObject().put("METHOD", f[0]).put("NO", f[1]).put("AMOUNT", CartApi.str(amt)));
            names.append(names.length() > 0 ? "+" : "").append(payName(f[0]));
        }
        if (payName(main) == null || paid.subtract(sum).abs().compareTo(new BigDecimal("0.01")) > 0) {
            return StubServer.fail("2", "支付金额与订单金额不符");
        }
        // take the amounts from the account
        for (int i = 0; i < pays.length(); i++) {
            JSONObject p = pays.getJSONObject(i);
            take(u, p, BigDecimal.ONE);
        }
        BigDecimal freight = freight(way.getString("SHIPPING_METHOD_ID"), sum, weight(cart));
        BigDecimal total = sum.add(freight), due = total.subtract(account).max(BigDecimal.ZERO);
        String status = main.startsWith("COD") ? OrderApi.SUBMITTED : due.signum() > 0 ? OrderApi.UNPAID : OrderApi.REVIEW;
        String id = new SimpleDateFormat("yyyyMMdd").format(new Date()) + (++seq);
        JSONObject o = new JSONObject().put("ORDER_ID", id).put("USER_ID", u.getString("USER_ID"))
                .put("ORDER_STATUS_ID", status).put("CREATE_AT", OrderApi.now()).put("SELLER_ID", sellerId)
                .put("RECEIVER", r.p("receiver")).put("PROVINCE_NAME", AccountApi.areaName(r.p("province_id")))
                .put("CITY_NAME", AccountApi.areaName(city)).put("DISTRICT_NAME", AccountApi.areaName(district))
                .put("ADDRESS", r.p("address")).put("MOBILE", mobile).put("TELPHONE", phone)
                .put("ZIP_CODE", r.p("zip_code", "")).put("SHIPPING_METHOD_ID", way.getString("SHIPPING_METHOD_ID"))
                .put("SHIPPING_TIME_ID", time.getString("SHIPPING_TIME_ID")).put("PAYMENT_METHOD_ID", main)
                .put("INVOICE_TYPE_ID", invoiceType).put("INVOICE_TITLE", r.p("invoice_title", "")).put("ORDER_DESC", "0")
                .put("ITEMS", items).put("PAYMENTS", pays).put("FREIGHT", CartApi.str(freight))
                .put("ORDER_AMOUNT", CartApi.str(total)).put("ON_AMOUNT", CartApi.str(due))
                .put("LOGS", new JSONArray());
        names(o);
        o.put("PAYMENT_NAME", names.toString());
        OrderApi.log(o, "订单已提交", u.optString("USER_NAME"));
        OrderApi.all().put(o);
        CartApi.removeSelected(ss, sellerId);
        return StubServer.ok(StubServer.one(new JSONObject().put("order_id", id).put("ON_AMOUNT", o.get("ON_AMOUNT"))
                .put("PAYMENT_METHOD_ID", main).put("ORDER_AMOUNT", o.get("ORDER_AMOUNT"))));
    }

    /** The order's rows, and into want the product entries the client sends for this cart. */
    private static JSONArray items(JSONObject cart, List<String> want) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray products = cart.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            JSONArray gifts = p.getJSONArray("gift");
            String kind = gifts.length() > 0 ? "SINGLEPRODUCTANDGIFT" : "SINGLEPRODUCT";
            String q = p.getString("purchaseQuantity"), promo = p.getString("promotionId");
            want.add(p.getString("productId") + "_" + promo + "_" + p.getString("groupQuantity") + "_" + q);
            out.put(item(kind, p, CartApi.str(amount(p.getString("salePrice")).subtract(amount(p.getString("reduce")))), q,
                    p.getInt("points") * p.getInt("purchaseQuantity"),
                    CartApi.str(amount(p.getString("reduce")).multiply(amount(q)))));
            for (int k = 0; k < gifts.length(); k++) {
                JSONObject g = gifts.getJSONObject(k);
                want.add(g.getString("productId") + "_" + promo + "_" + g.getString("groupQuantity") + "_" + q);
                out.put(item(kind, g, "0.00", g.getString("purchaseQuantity"), 0, "0.00"));
            }
        }
        JSONArray suites = cart.getJSONArray("suite");
        for (int i = 0; i < suites.length(); i++) {
            JSONObject s = suites.getJSONObject(i);
            JSONArray info = s.getJSONArray("productInfo");
            for (int k = 0; k < info.length(); k++) {
                JSONObject m = info.getJSONObject(k);
                want.add(m.getString("productId") + "_" + s.getString("promotionId") + "_" + m.getString("groupQuantity")
                        + "_" + s.getString("purchaseQuantity"));
            }
            JSONObject first = new JSONObject(info.getJSONObject(0).toString()).put("productName", s.getString("PROMOTION_NAME"));
            out.put(item("SUITE", first, s.getString("bindingPrice"), s.getString("purchaseQuantity"), 0,
                    CartApi.str(amount(s.getString("reduce")).multiply(amount(s.getString("purchaseQuantity"))))));
        }
        JSONArray gifts = cart.getJSONObject("ORDER_PROMOTION").getJSONArray("GIFT");
        for (int i = 0; i < gifts.length(); i++) {
            JSONObject g = gifts.getJSONObject(i);
            want.add(g.getString("PRODUCT_ID") + "_" + g.getString("PROMOTION_ID") + "_" + g.getString("QUANTITY_MIN") + "_1");
            out.put(item("SINGLEPRODUCTANDGIFT", g.put("productId", g.getString("PRODUCT_ID")), "0.00",
                    g.getString("QUANTITY_MIN"), 0, "0.00"));
        }
        return out;
    }

    /** One row of an order: a product (a catalogue or cart entry with pid/productId, name, picture). */
    static JSONObject item(String kind, JSONObject p, String price, String qty, int points, String reduce) throws Exception {
        return new JSONObject().put("KIND", kind).put("PRODUCT_ID", p.optString("productId", p.optString("pid")))
                .put("PRODUCT_NAME", p.getString("productName")).put("PRODUCT_PRICE", price).put("QUANTITY", qty)
                .put("POINTS", String.valueOf(points)).put("REDUCE", reduce).put("imageSrc", p.optString("imageSrc"));
    }

    /** The names of an order's shipping way, time and invoice type, and of its main pay method. */
    static void names(JSONObject o) throws Exception {
        JSONObject way = null;
        for (JSONObject w : list(data(), "shippingMethods")) {
            way = w.getString("SHIPPING_METHOD_ID").equals(o.getString("SHIPPING_METHOD_ID")) ? w : way;
        }
        JSONObject time = dict("shippingTime", "SHIPPING_TIME_ID", o.getString("SHIPPING_TIME_ID"));
        JSONObject inv = dict("invoiceType", "INVOICE_TYPE_ID", o.getString("INVOICE_TYPE_ID"));
        o.put("SHIPPING_NAME", way == null ? "" : way.getString("SHIPPING_METHOD_NAME"))
                .put("SHIPPING_TIME_NAME", time == null ? "" : time.getString("SHIPPING_TIME_NAME"))
                .put("INVOICE_TYPE_NAME", inv == null ? "" : inv.getString("INVOICE_TYPE_NAME"))
                .put("PAYMENT_NAME", payName(o.getString("PAYMENT_METHOD_ID")));
    }

    /** Gives back what a cancelled order took from the account. */
    static void refund(JSONObject u, JSONObject o) throws Exception {
        JSONArray pays = o.optJSONArray("PAYMENTS");
        for (int i = 0; pays != null && i < pays.length(); i++) {
            take(u, pays.getJSONObject(i), BigDecimal.ONE.negate());
        }
    }

    /** Takes a payment from the account (sign 1) or gives it back (sign -1). */
    private static void take(JSONObject u, JSONObject p, BigDecimal sign) throws Exception {
        BigDecimal amt = amount(p.getString("AMOUNT")).multiply(sign);
        String m = p.getString("METHOD");
        if ("ACC-VA".equals(m)) {
            u.put("VA_CASH", CartApi.str(amount(u.getString("VA_CASH")).subtract(amt)));
        } else if ("ACC-GC".equals(m)) {
            JSONObject c = card(u, "GIFT_CARDS", p.getString("NO"));
            c.put("BALANCE", CartApi.str(amount(c.getString("BALANCE")).subtract(amt)));
        } else if ("ACC-COUPON".equals(m) && sign.signum() > 0) {
            JSONArray all = u.getJSONArray("COUPONS");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("CARD_NO").equals(p.getString("NO"))) {
                    p.put("COUPON", all.remove(i));
                    break;
                }
            }
        } else if ("ACC-COUPON".equals(m)) {
            u.getJSONArray("COUPONS").put(p.remove("COUPON"));
        }
    }

    // ---- cards ----

    private static Object bind(JSONObject u, String type, String no, String pwd) throws Exception {
        boolean gift = "ACC-GC".equals(type);
        if (!gift && !"ACC-COUPON".equals(type)) {
            return StubServer.fail("0", "卡类型有误");
        }
        String kind = gift ? "礼品卡" : "优惠券";
        if (no.isEmpty()) {
            return StubServer.fail("0", "请输入" + kind + "号");
        }
        if (card(u, gift ? "GIFT_CARDS" : "COUPONS", no) != null) {
            return StubServer.fail("0", "该" + kind + "已绑定到您的账户");
        }
        JSONObject c = null;
        for (JSONObject one : list(data().getJSONObject("cards"), gift ? "giftCards" : "coupons")) {
            c = one.getString("CARD_NO").equals(no) ? one : c;
        }
        if (c == null || gift && !c.getString("CARD_PWD").equals(pwd)) {
            return StubServer.fail("0", kind + "号或密码错误");
        }
        if (c.has("BOUND_TO")) {
            return StubServer.fail("0", "该" + kind + "已被绑定");
        }
        if (!valid(c)) {
            return StubServer.fail("0", "该" + kind + "已过期");
        }
        c.put("BOUND_TO", u.getString("USER_ID"));
        JSONObject mine = new JSONObject(c.toString());
        mine.remove("CARD_PWD");
        mine.remove("BOUND_TO");
        u.getJSONArray(gift ? "GIFT_CARDS" : "COUPONS").put(mine);
        return new JSONObject().put("status", "1").put("message", kind + "绑定成功")
                .put("result", StubServer.one(new JSONObject().put("type", type).put("list", StubServer.one(mine))));
    }

    private static JSONObject card(JSONObject u, String field, String no) throws Exception {
        for (JSONObject c : list(u, field)) {
            if (c.getString("CARD_NO").equals(no)) {
                return c;
            }
        }
        return null;
    }

    /** Not past its last day of use. */
    private static boolean valid(JSONObject c) {
        return c.optString("USE_END_DATE", "9999-12-31").compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) >= 0;
    }

    // ---- shipping ----

    /** The shipping ways to that district's province. */
    private static JSONArray ways(String district) throws Exception {
        JSONArray out = new JSONArray();
        String province = parent(parent(district));
        if (province == null) {
            return out;
        }
        for (JSONObject w : list(data(), "shippingMethods")) {
            JSONArray only = w.getJSONArray("PROVINCES");
            if (only.length() == 0 || only.toString().contains("\"" + province + "\"")) {
                out.put(new JSONObject().put("SHIPPING_METHOD_ID", w.getString("SHIPPING_METHOD_ID"))
                        .put("SHIPPING_METHOD_NAME", w.getString("SHIPPING_METHOD_NAME")));
            }
        }
        return out;
    }

    private static JSONObject way(String district, String id) throws Exception {
        JSONArray ways = ways(district);
        for (int i = 0; i < ways.length(); i++) {
            if (ways.getJSONObject(i).getString("SHIPPING_METHOD_ID").equals(id)) {
                for (JSONObject w : list(data(), "shippingMethods")) {
                    if (w.getString("SHIPPING_METHOD_ID").equals(id)) {
                        return w;
                    }
                }
            }
        }
        return null;
    }

    /** {AMOUNT, DISCOUNT} in whole yuan: the first kilos, each further kilo begun; free from an order amount. */
    private static int[] fee(JSONObject way, BigDecimal orderAmount, BigDecimal kg) throws Exception {
        BigDecimal over = kg.subtract(amount(way.getString("FIRST_KG"))).max(BigDecimal.ZERO).setScale(0, RoundingMode.UP);
        int fee = amount(way.getString("FIRST")).add(over.multiply(amount(way.getString("PER_KG")))).intValue();
        BigDecimal free = amount(way.getString("FREE_OVER"));
        return new int[] {fee, free.signum() > 0 && orderAmount.compareTo(free) >= 0 ? fee : 0};
    }

    /** The freight to pay for a way, an order amount and a weight. */
    static BigDecimal freight(String wayId, BigDecimal orderAmount, BigDecimal kg) throws Exception {
        for (JSONObject w : list(data(), "shippingMethods")) {
            if (w.getString("SHIPPING_METHOD_ID").equals(wayId)) {
                int[] fee = fee(w, orderAmount, kg);
                return new BigDecimal(fee[0] - fee[1]);
            }
        }
        return BigDecimal.ZERO;
    }

    /** The weight of a seller's cart, counted as the client counts it for the freight. */
    private static BigDecimal weight(JSONObject cart) throws Exception {
        BigDecimal kg = BigDecimal.ZERO;
        JSONArray products = cart.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            kg = kg.add(amount(p.getString("purchaseQuantity")).multiply(amount(p.optString("weight", "0"))));
            for (JSONObject g : list(p, "gift")) {
                kg = kg.add(amount(g.getString("purchaseQuantity")).multiply(amount(g.optString("weight", "0"))));
            }
        }
        for (JSONObject s : list(cart, "suite")) {
            for (JSONObject m : list(s, "productInfo")) {
                kg = kg.add(amount(s.getString("purchaseQuantity")).multiply(amount(m.optString("weight", "0"))));
            }
        }
        for (JSONObject g : list(cart.getJSONObject("ORDER_PROMOTION"), "GIFT")) {
            kg = kg.add(amount(g.getString("purchaseQuantity")).multiply(amount(g.optString("weight", "0"))));
        }
        return kg;
    }

    // ---- data ----

    private static JSONObject data() throws Exception {
        return Store.get().map("checkout");
    }

    private static JSONObject group(String name, JSONArray list) throws Exception {
        return new JSONObject().put("PM_NAME", name).put("list", list);
    }

    private static String payName(String pm) throws Exception {
        for (JSONObject m : list(data(), "payMethods")) {
            if (m.getString("PM_NAME").equals(pm)) {
                return m.getString("NAME");
            }
        }
        return null;
    }

    private static JSONObject dict(String dict, String key, String id) throws Exception {
        for (JSONObject d : list(data().getJSONObject("dicts"), dict)) {
            if (d.getString(key).equals(id)) {
                return d;
            }
        }
        return null;
    }

    /** The area's parent id, or null for an unknown area. */
    private static String parent(String id) throws Exception {
        JSONArray all = Store.get().list("areas");
        for (int i = 0; id != null && i < all.length(); i++) {
            if (all.getJSONObject(i).getString("AREA_ID").equals(id)) {
                return all.getJSONObject(i).getString("PARENT_ID");
            }
        }
        return null;
    }

    private static List<JSONObject> list(JSONObject o, String field) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray a = o.optJSONArray(field);
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    /** "0" stands for no number. */
    private static String none(String v) {
        return "0".equals(v) ? "" : v;
    }

    private static BigDecimal amount(String s) {
        try {
            return new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }
}
