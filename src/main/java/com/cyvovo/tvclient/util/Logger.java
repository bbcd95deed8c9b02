/*
 * Two static methods, debug and error, that log under Constants.LOG_TAG with the caller's tag in
 * front of the message, so one logcat filter shows all of them.
 */
package com.cyvovo.tvclient.util;

import android.util.Log;

import com.cyvovo.tvclient.constants.Constants;

/**
 * 日志工具，统一使用 Constants.LOG_TAG，调用者的 tag 作为消息前缀（a null message, e.g. the
 * getMessage() of an InvocationTargetException, is logged as "null").
 */
public class Logger {
	public static void d(String tag, String msg) {
		Log.d(Constants.LOG_TAG, tag + ": " + msg);
	}

	public static void e(String tag, String msg) {
		Log.e(Constants.LOG_TAG, tag + ": " + msg);
	}
}
