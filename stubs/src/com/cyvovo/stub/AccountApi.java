/*
 * Part of the stand-in for the shop's server (see StubServer): accounts. Login checks the user
 * name and password of stubs/data/accounts.json and signs the session in; the user centre,
 * profile update (with the server's checks), the areas of stubs/data/areas.json, the levels of
 * stubs/data/levels.json and the signed-in user's delivery addresses (at most five) work on the
 * accounts in memory.
 */
package com.cyvovo.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Arrays;
import java.util.List;

public class AccountApi {

    /** Addresses an account may keep. */
    static final int MAX_ADDRESSES = 5;
    static final String NOT_SIGNED_IN = "4";
    private static final String MOBILE = "^1[3-9][0-9]{9}$";
    private static final String E_MAIL = "^[A-Za-z0-9_.\\-]+@([A-Za-z0-9\\-]+\\.)+[A-Za-z]{2,6}$";
    private static final String POSTCODE = "^[1-9][0-9]{5}$";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("uuuu-MM-dd")
            .withResolverStyle(ResolverStyle.STRICT);

    static void register(StubServer s) {
        s.on("/api/web/login.json", r -> {
            JSONObject user = Store.get().account(r.p("USER_NAME", ""));
            // the app posts the password in the form body, not in the address
            if (user == null || !"POST".equals(r.method) || !user.getString("PASSWORD").equals(r.p("PASSWORD"))) {
                return StubServer.fail("0", "用户名或密码错误");
            }
            Store.Session ss = r.session();
            if (ss == null) {
                ss = Store.get().newSession();
            }
            ss.user = user;
            return StubServer.ok(StubServer.one(Store.cookies(ss)));
        });
        s.on("/api/web/userCenter.json", AccountApi::userCenter);
        s.on("/api/web/userUpdate.json", AccountApi::userUpdate);
        s.on("/api/web/childArea.json", r -> {
            JSONArray out = new JSONArray();
            JSONArray all = Store.get().list("areas");
            for (int i = 0; i < all.length(); i++) {
                JSONObject a = all.getJSONObject(i);
                if (a.getString("PARENT_ID").equals(r.p("parent_id", "0"))) {
                    out.put(new JSONObject().put("AREA_ID", a.get("AREA_ID")).put("AREA_NAME", a.get("AREA_NAME")));
                }
            }
            return out.length() == 0 ? StubServer.fail("0", "没有下级地区") : StubServer.ok(out);
        });
        s.on("/api/web/userAddress.json", r -> {
            JSONObject user = user(r);
            if (user == null) {
                return StubServer.fail(NOT_SIGNED_IN, "请先登录");
            }
            boolean onlyDefault = "1".equals(r.p("is_default"));
            JSONArray out = new JSONArray();
            synchronized (Store.get()) {
                JSONArray list = user.getJSONArray("ADDRESSES");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject a = list.getJSONObject(i);
                    if (!onlyDefault || "1".equals(a.getString("IS_DEFAULT"))) {
                        out.put(withNames(a));
                    }
                }
            }
            return onlyDefault && out.length() == 0 ? StubServer.fail("0", "没有默认收货地址") : StubServer.ok(out);
        });
        s.on("/api/web/addressByid.json", r -> onAddress(r, (user, list, i) -> StubServer.ok(
                StubServer.one(withNames(list.getJSONObject(i))))));
        s.on("/api/web/addressDelete.json", r -> onAddress(r, (user, list, i) -> {
            list.remove(i);
            return StubServer.ok(new JSONArray());
        }));
        s.on("/api/web/addressDefault.json", r -> onAddress(r, (user, list, i) -> {
            for (int k = 0; k < list.length(); k++) {
                list.getJSONObject(k).put("IS_DEFAULT", k == i ? "1" : "0");
            }
            return StubServer.ok(new JSONArray());
        }));
        s.on("/api/web/addressNotDefault.json", r -> onAddress(r, (user, list, i) -> {
            list.getJSONObject(i).put("IS_DEFAULT", "0");
            return StubServer.ok(new JSONArray());
        }));
        s.on("/api/web/addressAdd.json", r -> {
            JSONObject user = user(r);
            if (user == null) {
                return StubServer.fail(NOT_SIGNED_IN, "请先登录");
            }
            synchronized (Store.get()) {
                JSONArray list = user.getJSONArray("ADDRESSES");
                if (list.length() >= MAX_ADDRESSES) {
                    return StubServer.fail("0", "最多只能保存" + MAX_ADDRESSES + "个收货地址");
                }
                JSONObject a = new JSONObject().put("ADDRESS_ID", String.valueOf(nextAddressId()))
                        .put("IS_DEFAULT", "0").put("INVOICE_TYPE_ID", "1").put("INVOICE_CATEGORY_ID", "1");
                String bad = fillAddress(r, a);
                if (bad != null) {
                    return StubServer.fail("0", bad);
                }
                list.put(a);
                applyDefault(r, list, list.length() - 1);
                return StubServer.ok(StubServer.one(withNames(a)));
            }
        });
        s.on("/api/web/addressUpdate.json", r -> onAddress(r, (user, list, i) -> {
            JSONObject a = new JSONObject(list.getJSONObject(i).toString());
            String bad = fillAddress(r, a);
            if (bad != null) {
                return StubServer.fail("0", bad);
            }
            list.put(i, a);
            applyDefault(r, list, i);
            return StubServer.ok(StubServer.one(withNames(a)));
        }));
    }

    /** The signed-in account of the request's session, or null for a guest. */
    static JSONObject user(StubServer.Req r) {
        Store.Session ss = r.session();
        return ss == null ? null : ss.user;
    }

    private static Object userCenter(StubServer.Req r) throws Exception {
        JSONObject u = user(r);
        if (u == null) {
            return StubServer.fail(NOT_SIGNED_IN, "请先登录");
        }
        List<String> blocks = Arrays.asList(r.p("selectInfo", "mainInfo").split(","));
        JSONObject out = new JSONObject();
        synchronized (Store.get()) {
            JSONObject level = level(u.getString("USER_LEVEL_ID"));
            if (blocks.contains("mainInfo")) {
                JSONObject m = new JSONObject();
                for (String k : new String[] {"USER_ID", "USER_NAME", "NICKNAME", "REALNAME", "SEX", "E_MAIL", "MOBILE",
                        "BIRTHDAY", "PROVINCE_ID", "CITY_ID", "DISTRICT_ID", "ADRESS_DETAIL", "PORTRAIT_URL",
                        "USER_LEVEL_ID"}) {
                    m.put(k, u.get(k));
                }
                out.put("mainInfo", m.put("LEVEL_NAME", level.get("LEVEL_NAME")));
            }
            if (blocks.contains("levelInfo")) {
                JSONObject next = level(String.valueOf(u.getInt("USER_LEVEL_ID") + 1));
                if (next == null) {
                    next = level;
                }
                int need = Math.max(0, next.getInt("CONSUME_FROM") - u.getInt("CONSUME_SUM"));
                out.put("levelInfo", new JSONObject().put("USER_LEVEL_ID", u.get("USER_LEVEL_ID"))
                        .put("LEVEL_NAME", level.get("LEVEL_NAME")).put("CONSUME_SUM", String.valueOf(u.get("CONSUME_SUM")))
                        .put("NEXT_USER_LEVEL_ID", next.get("USER_LEVEL_ID"))
                        .put("NEXT_USER_LEVEL_NAME", next.get("LEVEL_NAME"))
                        .put("UPDATE_LEVEL_NEEDED_SUM", String.valueOf(need)));
            }
            if (blocks.contains("point")) {
                out.put("point", new JSONObject().put("1_point",
                        new JSONObject().put("POINT", String.valueOf(u.get("POINT")))));
            }
            if (blocks.contains("virtualAccount")) {
                JSONArray cards = u.getJSONArray("GIFT_CARDS");
                double balance = 0;
                for (int i = 0; i < cards.length(); i++) {
                    balance += Double.parseDouble(cards.getJSONObject(i).getString("BALANCE"));
                }
                out.put("virtualAccount", new JSONObject().put("VA_CASH", u.get("VA_CASH"))
                        .put("COUPON", String.valueOf(u.getJSONArray("COUPONS").length()))
                        .put("GIFT", new JSONObject().put("total", String.valueOf(cards.length()))
                                .put("BALANCE", String.format("%.2f", balance))));
            }
        }
        return StubServer.ok(StubServer.one(out));
    }

    private static Object userUpdate(StubServer.Req r) throws Exception {
        JSONObject u = user(r);
        if (u == null) {
            return StubServer.fail(NOT_SIGNED_IN, "请先登录");
        }
        String nickname = r.p("nickname", "").trim();
        String sex = r.p("sex", "");
        String mail = r.p("e_mail", "");
        String mobile = r.p("mobile", "");
        String birthday = r.p("birthday", "");
        String[] ids = {r.p("province_id", "-1"), r.p("city_id", "-1"), r.p("district_id", "-1")};
        if (nickname.isEmpty()) {
            return StubServer.fail("0", "昵称不能为空");
        }
        if (!"0".equals(sex) && !"1".equals(sex)) {
            return StubServer.fail("0", "性别不正确");
        }
        if (!mail.matches(E_MAIL)) {
            return StubServer.fail("0", "邮箱格式不正确");
        }
        if (!mobile.matches(MOBILE)) {
            return StubServer.fail("0", "手机号格式不正确");
        }
        if (!birthday.isEmpty()) {
            LocalDate day;
            try {
                day = LocalDate.parse(birthday, DAY);
            } catch (Exception e) {
                return StubServer.fail("0", "生日格式不正确");
            }
            if (day.getYear() < 1900 || day.isAfter(LocalDate.now())) {
                return StubServer.fail("0", "生日不在有效范围内");
            }
        }
        String parent = "0";
        for (String id : ids) {
            if ("-1".equals(id)) {
                parent = null;
            } else if (parent == null || !parent.equals(parentOf(id))) {
                return StubServer.fail("0", "地区信息不正确");
            } else {
                parent = id;
            }
        }
        synchronized (Store.get()) {
            u.put("NICKNAME", nickname).put("SEX", sex).put("E_MAIL", mail).put("MOBILE", mobile)
                    .put("REALNAME", r.p("realname", "")).put("ADRESS_DETAIL", r.p("adress_detail", ""))
                    .put("BIRTHDAY", birthday).put("PROVINCE_ID", ids[0]).put("CITY_ID", ids[1])
                    .put("DISTRICT_ID", ids[2]);
        }
        return StubServer.ok(new JSONArray());
    }

    interface AddressOp {
        Object apply(JSONObject user, JSONArray list, int index) throws Exception;
    }

    /** Runs op on the signed-in user's address named by address_id. */
    private static Object onAddress(StubServer.Req r, AddressOp op) throws Exception {
        JSONObject user = user(r);
        if (user == null) {
            return StubServer.fail(NOT_SIGNED_IN, "请先登录");
        }
        synchronized (Store.get()) {
            JSONArray list = user.getJSONArray("ADDRESSES");
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("ADDRESS_ID").equals(r.p("address_id", ""))) {
                    return op.apply(user, list, i);
                }
            }
        }
        return StubServer.fail("0", "收货地址不存在");
    }

    /** Copies the form of address add/update into a, after the server's checks; else the fault. */
    private static String fillAddress(StubServer.Req r, JSONObject a) throws Exception {
        String province = r.p("province_id", "");
        String city = r.p("city_id", "");
        String district = r.p("district_id", "");
        if (r.p("receiver", "").trim().isEmpty()) {
            return "请填写收货人";
        }
        if (!"0".equals(parentOf(province)) || !province.equals(parentOf(city)) || !city.equals(parentOf(district))) {
            return "省市区信息不正确";
        }
        if (r.p("address_detail", "").trim().isEmpty()) {
            return "请填写详细地址";
        }
        if (!r.p("postcode", "").matches(POSTCODE)) {
            return "邮编不正确";
        }
        if (!r.p("mobile", "").matches(MOBILE)) {
            return "手机号不正确";
        }
        a.put("RECEIVER", r.p("receiver").trim()).put("PROVINCE_ID", province).put("CITY_ID", city)
                .put("DISTRICT_ID", district).put("ADDRESS_DETAIL", r.p("address_detail").trim())
                .put("POSTCODE", r.p("postcode")).put("MOBILE", r.p("mobile")).put("PHONE", r.p("phone", ""));
        return null;
    }

    /** is_default=1 makes the address at index the only default one. */
    private static void applyDefault(StubServer.Req r, JSONArray list, int index) throws Exception {
        if ("1".equals(r.p("is_default"))) {
            for (int k = 0; k < list.length(); k++) {
                list.getJSONObject(k).put("IS_DEFAULT", k == index ? "1" : "0");
            }
        }
    }

    private static int nextAddressId() throws Exception {
        int max = 0;
        JSONArray all = Store.get().list("accounts");
        for (int i = 0; i < all.length(); i++) {
            JSONArray list = all.getJSONObject(i).getJSONArray("ADDRESSES");
            for (int k = 0; k < list.length(); k++) {
                max = Math.max(max, Integer.parseInt(list.getJSONObject(k).getString("ADDRESS_ID")));
            }
        }
        return max + 1;
    }

    /** A copy of the address with its province, city and district names. */
    static JSONObject withNames(JSONObject a) throws Exception {
        return new JSONObject(a.toString()).put("PROVINCE_NAME", areaName(a.getString("PROVINCE_ID")))
                .put("CITY_NAME", areaName(a.getString("CITY_ID")))
                .put("DISTRICT_NAME", areaName(a.getString("DISTRICT_ID")));
    }

    private static JSONObject area(String id) throws Exception {
        JSONArray all = Store.get().list("areas");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("AREA_ID").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    static String areaName(String id) throws Exception {
        JSONObject a = area(id);
        return a == null ? "" : a.getString("AREA_NAME");
    }

    private static String parentOf(String id) throws Exception {
        JSONObject a = area(id);
        return a == null ? null : a.getString("PARENT_ID");
    }

    private static JSONObject level(String id) throws Exception {
        JSONArray all = Store.get().list("levels");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("USER_LEVEL_ID").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }
}
