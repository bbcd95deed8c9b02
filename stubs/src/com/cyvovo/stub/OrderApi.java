/*
 * Part of the stand-in for the shop's server (see StubServer): my orders. The orders of every
 * account live in one list: the shipped history of stubs/data/orders.json (dates counted back from
 * today, names and prices from the catalogue) and the orders that checkout (CheckoutApi) adds. The
 * list, the detail and the cancel answers all read the one status table below.
 */
package com.cyvovo.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OrderApi {

    /**
     * The order status table: ORDER_STATUS_ID, its name, and the group that the list's status
     * filter (order_status_id 1..7) and the statistics count it in: 1 submitted, 2 awaiting payment,
     * 3 awaiting review, 4 leaving the warehouse, 5 awaiting receipt, 6 finished, 7 cancelled.
     */
    static final String[][] STATUS = {
        {"0", "提交订单", "1"}, {"1", "已取消订单", "7"}, {"2", "已取消订单", "7"}, {"3", "提交订单", "1"},
        {"4", "待审核", "3"}, {"5", "等待付款", "2"}, {"6", "正在出库", "4"}, {"7", "正在出库", "4"},
        {"8", "正在出库", "4"}, {"9", "等待收货", "5"}, {"10", "等待收货", "5"}, {"20", "完成订单", "6"},
    };
    static final String SUBMITTED = "0", CANCELLED = "2", REVIEW = "4", UNPAID = "5";

    static String[] status(String id) {
        for (String[] s : STATUS) {
            if (s[0].equals(id)) {
                return s;
            }
        }
        return new String[] {id, "", "0"};
    }

    /** Orders not yet leaving the warehouse can still be cancelled. */
    static boolean cancellable(String id) {
        int g = Integer.parseInt(status(id)[2]);
        return g >= 1 && g <= 3;
    }

    static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static synchronized String now() {
        return TIME.format(new Date());
    }

    static void register(StubServer s) {
        s.on("/api/web/orderperipheryQuery.json", r -> {
            Store.Session ss = r.session();
            if (ss == null || ss.user == null) {
                return StubServer.fail("4", "请先登录");
            }
            String from = r.p("start_date", "0000-00-00"), to = r.p("end_date", "9999-99-99");
            String type = r.p("type", ""), info = r.p("order_info", "").trim();
            String group = r.p("order_status_id", "");
            List<JSONObject> hits = new ArrayList<JSONObject>();
            int[] count = new int[8];
            synchronized (Store.get()) {
                for (JSONObject o : mine(ss)) {
                    count[Integer.parseInt(status(o.getString("ORDER_STATUS_ID"))[2])]++;
                    String day = o.getString("CREATE_AT").substring(0, 10);
                    if (day.compareTo(from) < 0 || day.compareTo(to) > 0
                            || !group.isEmpty() && !group.equals(status(o.getString("ORDER_STATUS_ID"))[2])
                            || !info.isEmpty() && !matches(o, type, info)) {
                        continue;
                    }
                    hits.add(o);
                }
            }
            int size = Math.max(1, r.i("maxNum", 5)), page = Math.max(1, r.i("page", 1));
            JSONArray rows = new JSONArray();
            for (int i = (page - 1) * size; i < hits.size() && i < page * size; i++) {
                JSONObject o = hits.get(i);
                rows.put(new JSONObject().put("ORDER_ID", o.get("ORDER_ID")).put("RECEIVER", o.get("RECEIVER"))
                        .put("ORDER_AMOUNT", o.get("ORDER_AMOUNT")).put("CREATE_AT", o.get("CREATE_AT"))
                        .put("ORDER_STATUS_ID", o.get("ORDER_STATUS_ID")));
            }
            int total = 0;
            for (int c : count) {
                total += c;
            }
            JSONObject stats = new JSONObject().put("WAITCNT", count[2]).put("FINISHCNT", count[6])
                    .put("CANCELCNT", count[7]).put("NOFINISHCNT", count[1] + count[2] + count[3] + count[4] + count[5])
                    .put("TOTALCNT", total);
            return StubServer.ok(StubServer.one(new JSONObject().put("MYORDERS", rows)
                    .put("MYORDERSTATISTICS", stats).put("ALLCOUNT", hits.size())));
        });
        s.on("/api/web/orderperipheryDetail.json", r -> {
            Store.Session ss = r.session();
            if (ss == null || ss.user == null) {
                return StubServer.fail("4", "请先登录");
            }
            synchronized (Store.get()) {
                JSONObject o = find(ss, r.p("order_id", ""));
                if (o == null) {
                    return StubServer.fail("0", "没有该订单");
                }
                JSONObject order = new JSONObject();
                for (String k : new String[] {"ORDER_ID", "RECEIVER", "PROVINCE_NAME", "CITY_NAME", "DISTRICT_NAME",
                        "ADDRESS", "TELPHONE", "MOBILE", "ZIP_CODE", "SHIPPING_NAME", "SHIPPING_TIME_NAME",
                        "PAYMENT_NAME", "INVOICE_TYPE_NAME", "ORDER_DESC", "ORDER_AMOUNT", "ON_AMOUNT"}) {
                    order.put(k, o.opt(k));
                }
                order.put("CNSTATUSNAMEFORTOP", status(o.getString("ORDER_STATUS_ID"))[1]);
                JSONObject items = new JSONObject();
                JSONArray all = o.getJSONArray("ITEMS");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject it = all.getJSONObject(i);
                    String kind = it.getString("KIND");
                    JSONObject row = new JSONObject(it.toString()).put("ORDER_ID", o.getString("ORDER_ID"));
                    JSONObject pic = new JSONObject().put("imageSrc", it.optString("imageSrc"));
                    if ("SUITE".equals(kind)) {
                        row.put("ITEMNUMS", it.get("QUANTITY")).put("PRODUCT", pic);
                    } else {
                        row.put("PRODUCTS", pic);
                    }
                    if (!items.has(kind)) {
                        items.put(kind, new JSONArray());
                    }
                    items.getJSONArray(kind).put(row);
                }
                return StubServer.ok(StubServer.one(new JSONObject().put("ORDER", order)
                        .put("ORDERLOGS", o.getJSONArray("LOGS")).put("ORDERITEMS", items)));
            }
        });
        s.on("/api/web/orderRequestcancel.json", r -> {
            Store.Session ss = r.session();
            if (ss == null || ss.user == null) {
                return StubServer.fail("4", "请先登录");
            }
            synchronized (Store.get()) {
                JSONObject o = find(ss, r.p("order_id", ""));
                if (o == null) {
                    return StubServer.fail("0", "没有该订单");
                }
                String st = o.getString("ORDER_STATUS_ID");
                if (!cancellable(st)) {
                    return StubServer.fail("0", "订单" + status(st)[1] + "，不能取消");
                }
                CheckoutApi.refund(ss.user, o);
                o.put("ORDER_STATUS_ID", CANCELLED);
                log(o, "订单已取消", ss.user.optString("USER_NAME"));
                return StubServer.ok(StubServer.one(new JSONObject().put("ORDER_ID", o.get("ORDER_ID"))
                        .put("ORDER_STATUS_ID", CANCELLED)));
            }
        });
    }

    private static boolean matches(JSONObject o, String type, String info) throws Exception {
        if ("2".equals(type)) {
            return o.getString("ORDER_ID").contains(info);
        }
        JSONArray items = o.getJSONArray("ITEMS");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("PRODUCT_NAME").contains(info)) {
                return true;
            }
        }
        return false;
    }

    static void log(JSONObject o, String what, String who) throws Exception {
        o.getJSONArray("LOGS").put(new JSONObject().put("OPERATE_DATE", now()).put("DESCRIPTION", what)
                .put("OPERATOR_NAME", who));
    }

    /** The account's order of that id, or null. */
    static JSONObject find(Store.Session ss, String id) throws Exception {
        for (JSONObject o : mine(ss)) {
            if (o.getString("ORDER_ID").equals(id)) {
                return o;
            }
        }
        return null;
    }

    /** The signed-in account's orders, newest first. */
    static List<JSONObject> mine(Store.Session ss) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray all = all();
        for (int i = all.length() - 1; i >= 0; i--) {
            if (all.getJSONObject(i).getString("USER_ID").equals(ss.user.getString("USER_ID"))) {
                out.add(all.getJSONObject(i));
            }
        }
        out.sort((a, b) -> b.optString("CREATE_AT").compareTo(a.optString("CREATE_AT")));
        return out;
    }

    /** Every order; the history of orders.json is filled in from the catalogue when first read. */
    static JSONArray all() throws Exception {
        synchronized (Store.get()) {
            return fill(Store.get().list("orders"));
        }
    }

    private static JSONArray fill(JSONArray all) throws Exception {
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (o.has("CREATE_AT")) {
                continue;
            }
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, -o.getInt("DAYS_AGO"));
            String at = TIME.format(c.getTime());
            JSONArray items = new JSONArray();
            BigDecimal sum = BigDecimal.ZERO;
            for (int k = 0; k < o.getJSONArray("ITEMS").length(); k++) {
                JSONObject it = o.getJSONArray("ITEMS").getJSONObject(k);
                JSONObject p = CartApi.product(it.getString("pid"));
                BigDecimal price = CartApi.money(p.getString("salePrice"));
                sum = sum.add(price.multiply(new BigDecimal(it.getString("qty"))));
                items.put(CheckoutApi.item("SINGLEPRODUCT", p, CartApi.str(price), it.getString("qty"),
                        price.intValue() / 10 * it.getInt("qty"), "0"));
            }
            BigDecimal freight = CheckoutApi.freight(o.getString("SHIPPING_METHOD_ID"), sum, BigDecimal.ZERO);
            o.put("ITEMS", items).put("CREATE_AT", at).put("ORDER_AMOUNT", CartApi.str(sum.add(freight)))
                    .put("ON_AMOUNT", "0.00").put("PAYMENTS", new JSONArray());
            CheckoutApi.names(o);
            o.put("LOGS", new JSONArray().put(new JSONObject().put("OPERATE_DATE", at).put("DESCRIPTION", "订单已提交")
                    .put("OPERATOR_NAME", o.getString("RECEIVER"))));
            if (!SUBMITTED.equals(o.getString("ORDER_STATUS_ID"))) {
                o.getJSONArray("LOGS").put(new JSONObject().put("OPERATE_DATE", at)
                        .put("DESCRIPTION", status(o.getString("ORDER_STATUS_ID"))[1]).put("OPERATOR_NAME", "系统"));
            }
        }
        return all;
    }
}
