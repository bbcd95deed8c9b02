/*
 * Writes at error level under the shared Constants.LOG_TAG, so all these messages appear under one
 * tag whatever class sent them.
 */
package com.cyvovo.tvclient.util;

import android.util.Log;

import com.cyvovo.tvclient.constants.Constants;

/**
 * 调试日志（error 级别），统一使用 Constants.LOG_TAG。
 */
public class LogCat {
	public static void e(String msg) {
		// String.valueOf turns a null message into the text "null" before it reaches Log.e.
		Log.e(Constants.LOG_TAG, String.valueOf(msg));
	}

	/**
	 * The given tag is kept as a prefix of the message.
	 */
	public static void e(String tag, String msg) {
		Log.e(Constants.LOG_TAG, tag + ": " + msg);
	}
}
