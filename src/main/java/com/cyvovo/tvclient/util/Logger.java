package com.cyvovo.tvclient.util;

import android.util.Log;

import com.cyvovo.tvclient.constants.Constants;

/**
 * 日志工具，统一使用 Constants.LOG_TAG，调用者的 tag 作为消息前缀。A null tag or message (e.g.
 * e.getMessage() of an InvocationTargetException) is logged as "null"; it never throws.
 */
public class Logger {

    public static void d(String tag, String msg) {
        try {
            Log.d(Constants.LOG_TAG, tag + ": " + msg);
        } catch (RuntimeException e) {
            // logging must never break the caller
        }
    }

    public static void e(String tag, String msg) {
        try {
            Log.e(Constants.LOG_TAG, tag + ": " + msg);
        } catch (RuntimeException e) {
            // logging must never break the caller
        }
    }
}
