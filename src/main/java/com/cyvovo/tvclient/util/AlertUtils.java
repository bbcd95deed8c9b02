/*
 * Static helpers that show Android toasts: short or long ones for a given message, and a short one
 * with the app's load-failure string resource.
 */
package com.cyvovo.tvclient.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyvovo.tvclient.R;

/**
 * 类描述：弹出提示信息
 */
public class AlertUtils {
	public static void alert(Context context, String msg) {
		// An empty or null message shows nothing rather than an empty toast.
		if (!TextUtils.isEmpty(msg)) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	public static void alertLong(Context context, String msg) {
		if (!TextUtils.isEmpty(msg)) {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
	}

	public static void alertLoadDataFail(Context context) {
		Toast.makeText(context, context.getString(R.string.load_data_fail), Toast.LENGTH_SHORT).show();
	}
}
