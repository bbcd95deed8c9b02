/*
 * Static helpers that mix local reads with one server call: getAppVersion reads the installed
 * version to compare with the UpdateInfo that getAppStoreVersion builds from the server's answer
 * through HttpUtils, while the rest format prices, check phone numbers and storage, and push the
 * cart count onto MainActivity.
 */
package com.cyvovo.tvclient.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.requestEntity.UpdateInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 数据工具：版本、价格格式、购物车数量等。
 */
public class DataUtils {
	private static final String TAG = "DataUtils";
	/**
	 * Compiled once and reused by every isPhone call.
	 */
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * The installed versionName as a number ("1.2" gives 1.2).
	 */
	public static double getAppVersion(Context context) throws PackageManager.NameNotFoundException {
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		// A versionName that is not a plain decimal number makes parseDouble throw
		// NumberFormatException, which this method does not catch.
		return Double.parseDouble(info.versionName);
	}

	/**
	 * Asks the server for the newest version: a blocking POST of the form a=1 to
	 * R.string.url_get_lastest_version, read from result[0]. Null when there is no answer or
	 * its status is not "1".
	 */
	public static UpdateInfo getAppStoreVersion() {
		try {
			// Blocks on network I/O, so this method has to run off the main thread.
			MyApplication app = MyApplication.getInstance();
			Map<String, String> params = new HashMap<String, String>();
			params.put("a", "1");
			// submitPostDataWithUrl gives "" on failure, and an empty text makes the JSONObject
			// constructor throw JSONException, so a failed request ends in the catch below and
			// returns null.
			JSONObject root = new JSONObject(HttpUtils.submitPostDataWithUrl(
					app.getString(R.string.url_get_lastest_version), params, "utf-8"));
			if (!"1".equals(root.optString("status"))) {
				return null;
			}
			// An empty result array or a missing required key also throws JSONException and
			// returns null; only app_store_type may be absent, as optString then gives "".
			JSONObject entry = root.getJSONArray("result").getJSONObject(0);
			UpdateInfo info = new UpdateInfo();
			info.setVersionnum(entry.getString("versionnum"));
			info.setUpdateurl(entry.getString("updateurl"));
			info.setVersiondescription(entry.getString("versiondescription"));
			info.setForceupdate(entry.getString("forceupdate"));
			info.setApp_store_type(entry.optString("app_store_type"));
			return info;
		} catch (JSONException e) {
			Logger.e(TAG, "getAppStoreVersion: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Stores the cart count and shows it in the top bar badge (0 or less hides it).
	 */
	public static void setShoppingCardCount(MainActivity parent, int count) {
		// The field is set before the badge, so code reading shoppingCardNum sees the same number
		// that the top bar shows.
		parent.shoppingCardNum = count;
		parent.setShopingCardNumber(count);
	}

	/**
	 * Mainland mobile number: 11 digits starting with 13-19.
	 */
	public static boolean isPhone(String mobile) {
		// Surrounding spaces are trimmed first, so " 13812345678 " passes, while "12345678901"
		// fails on its second digit and null gives false.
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
		// Only the copy used for parsing is trimmed; whenever the input comes back unchanged, it
		// is the original text with its spaces.
		String text = price.trim();
		if (text.length() == 0) {
			// Blank text such as "  " comes back as given, not as "0.00".
			return price;
		}
		try {
			// BigDecimal reads the text exactly, so half-way values round up as written: "1.005"
			// gives "1.01" and "-2.5" gives "-2.50".
			return new BigDecimal(text).setScale(2, RoundingMode.HALF_UP).toPlainString();
		} catch (NumberFormatException e) {
			return price;
		}
	}

	/**
	 * A price with two decimals, e.g. 40.0 gives "40.00".
	 */
	public static String editPriceStr(double price) {
		// valueOf goes through the double's shortest decimal text, so 1.005 rounds like "1.005"
		// and gives "1.01", not like the binary value of the double.
		return BigDecimal.valueOf(price).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
}
