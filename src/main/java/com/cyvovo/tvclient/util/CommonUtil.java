/*
 * Static helpers with no instance state: two message-box builders, where the one-argument form
 * delegates to the full form, the image server prefix, the start date of an order search formatted
 * through the shared yyyymmddFormat, and the cart type for a product type.
 */
package com.cyvovo.tvclient.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 公共工具：提示框、图片服务器地址、日期和购物车类型。
 */
public class CommonUtil {
	/**
	 * Prefix of relative image paths; callers append the path and a size suffix (_S, _M, _L).
	 */
	private static final String IMAGE_SERVER = "http://img0.store.example/";

	/**
	 * Shared by every caller; the pattern gives a four-digit year, a two-digit month and a
	 * two-digit day joined by hyphens.
	 */
	public static DateFormat yyyymmddFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * A message box titled "提示" with one "确定" button that only closes it.
	 */
	public static void showInfoDialog(Context context, String message) {
		showInfoDialog(context, message, "提示", "确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * A message box with the given title and one button running the given listener.
	 */
	public static void showInfoDialog(Context context, String message, String title, String button,
			DialogInterface.OnClickListener listener) {
		// A dialog needs a window, so the context given here has to be an Activity for show to
		// work.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// An AlertDialog button closes the dialog on its own after its listener runs, so a
		// listener does not have to dismiss it.
		builder.setPositiveButton(button, listener);
		builder.create().show();
	}

	public static String getImageServer() {
		return IMAGE_SERVER;
	}

	/**
	 * Start date of an order search, yyyy-MM-dd: "2" gives the date one month ago, anything
	 * else ("1", the default range) the date one week ago.
	 */
	public static String getSearchOrderStartDateStr(String dateId) {
		// Starts from the current moment in the default time zone, so the result follows the
		// device clock.
		Calendar cal = Calendar.getInstance();
		if ("2".equals(dateId)) {
			// Subtracting a month keeps the day of month where it exists and otherwise clamps to
			// the last day of the shorter month.
			cal.add(Calendar.MONTH, -1);
		} else {
			cal.add(Calendar.DAY_OF_MONTH, -7);
		}
		return yyyymmddFormat.format(cal.getTime());
	}

	/**
	 * Cart purType for a product type: "7" and "8" give "2", every other type ("1", "2", "99")
	 * gives "1".
	 */
	public static String getAddingCartTypeByProductType(String type) {
		// The literal comes first, so a null type gives "1" without an exception, like any other
		// unknown type.
		return "7".equals(type) || "8".equals(type) ? "2" : "1";
	}
}
