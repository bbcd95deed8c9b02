package com.cyvovo.tvclient.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.requestEntity.UpdateInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数据工具：版本、价格格式、购物车数量等。
 */
public class DataUtils {
    private static final String TAG = "DataUtils";
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern LEADING_NUMBER = Pattern.compile("^\\d+(\\.\\d+)?");

    /**
     * The installed versionName as a number ("1.2" gives 1.2). For a name like "1.2.3" the
     * leading "1.2" is used; a name without a leading number gives 0.
     */
    public static double getAppVersion(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return versionToDouble(info.versionName);
    }

    /**
     * Asks the server for the newest version: a blocking POST of the form a=1 to
     * R.string.url_get_lastest_version. The entry read is result[0] (or result, or the answer
     * itself when there is no result); versionnum falls back to version, updateurl to url.
     * Returns null when there is no answer, status is present and not "1", or the version is
     * not a number.
     */
    public static UpdateInfo getAppStoreVersion() {
        try {
            MyApplication app = MyApplication.getInstance();
            if (app.getBaseContext() == null) {
                Logger.e(TAG, "getAppStoreVersion: no application context");
                return null;
            }
            String url = app.getString(R.string.url_get_lastest_version);
            Map<String, String> params = new HashMap<String, String>();
            params.put("a", "1");
            String body = HttpUtils.submitPostDataWithUrl(url, params, "utf-8");
            if (body == null || body.trim().length() == 0) {
                return null;
            }
            JSONObject root = new JSONObject(body.trim());
            String status = text(root, "status");
            if (root.has("status") && !"1".equals(status)) {
                return null;
            }
            JSONObject entry = root;
            Object result = root.opt("result");
            if (result instanceof JSONArray) {
                Object first = ((JSONArray) result).opt(0);
                if (!(first instanceof JSONObject)) {
                    return null;
                }
                entry = (JSONObject) first;
            } else if (result instanceof JSONObject) {
                entry = (JSONObject) result;
            }
            String versionnum = text(entry, "versionnum");
            if (versionnum == null) {
                versionnum = text(entry, "version");
            }
            if (versionnum == null) {
                return null;
            }
            Double.parseDouble(versionnum);
            String updateurl = text(entry, "updateurl");
            if (updateurl == null) {
                updateurl = text(entry, "url");
            }
            String description = text(entry, "versiondescription");
            String forceupdate = text(entry, "forceupdate");
            String storeType = text(entry, "app_store_type");

            UpdateInfo info = new UpdateInfo();
            info.setVersionnum(versionnum);
            info.setUpdateurl(updateurl);
            info.setVersiondescription(description == null ? "" : description);
            info.setForceupdate(forceupdate == null ? "0" : forceupdate);
            info.setApp_store_type(storeType == null ? "" : storeType);
            return info;
        } catch (JSONException e) {
            Logger.e(TAG, "getAppStoreVersion: " + e.getMessage());
        } catch (RuntimeException e) {
            Logger.e(TAG, "getAppStoreVersion: " + e);
        }
        return null;
    }

    /**
     * Stores the cart count and shows it in the top bar badge (0 or less hides it).
     */
    public static void setShoppingCardCount(MainActivity parent, int count) {
        if (parent == null) {
            return;
        }
        parent.shoppingCardNum = count;
        parent.setShopingCardNumber(count);
    }

    /**
     * Mainland mobile number: 11 digits starting with 13-19.
     */
    public static boolean isPhone(String mobile) {
        return mobile != null && PHONE.matcher(mobile.trim()).matches();
    }

    /**
     * Whether external storage is mounted and writable.
     */
    public static boolean ExistSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A price with two decimals ("318.0000" gives "318.00"), plain digits without currency sign
     * or grouping. Text that is not a number ("-", "null", several lines) comes back unchanged;
     * null gives "0.00".
     */
    public static String editPriceStr(String price) {
        if (price == null) {
            return "0.00";
        }
        String text = price.trim();
        if (text.length() == 0) {
            return price;
        }
        try {
            return new BigDecimal(text).setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return price;
        }
    }

    /**
     * A price with two decimals, e.g. 40.0 gives "40.00".
     */
    public static String editPriceStr(double price) {
        if (Double.isNaN(price) || Double.isInfinite(price)) {
            return String.valueOf(price);
        }
        return BigDecimal.valueOf(price).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static double versionToDouble(String versionName) {
        if (versionName == null) {
            return 0;
        }
        String text = versionName.trim();
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            Matcher m = LEADING_NUMBER.matcher(text);
            return m.find() ? Double.parseDouble(m.group()) : 0;
        }
    }

    /**
     * The value of key as text, or null when it is absent, JSON null or empty.
     */
    private static String text(JSONObject object, String key) {
        Object value = object.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        String s = value.toString().trim();
        return s.length() == 0 ? null : s;
    }
}
