/*
 * Joins the request layer to HttpUtils and JsonUtil: get and post send through HttpUtils.fetch,
 * and result parses the text into a map and wraps it in a ResultVo. Both block on I/O, so callers
 * run them off the main thread, for example through ThreadPoolManager.
 */
package com.cyvovo.tvclient.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.util.Map;

/**
 * 网络访问：GET/POST 请求服务器并把返回的 JSON 解析成 ResultVo（规则见 JsonUtil）。
 * get/post never throw: any failure gives null.
 */
public class NetUtil {

	/**
	 * Whether the device has a connected active network.
	 */
	public static boolean hasNetwork(Context context) {
		// Reading the active network needs the network-state permission.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * GET reqVo.requestUrl.
	 */
	public static ResultVo get(RequestVo reqVo) {
		return result(HttpUtils.fetch(reqVo.requestUrl, null));
	}

	/**
	 * POST reqVo.requestDataMap (may be null) as a UTF-8 form to reqVo.requestUrl, which may
	 * carry a query string of its own.
	 */
	public static ResultVo post(RequestVo reqVo) {
		// A null requestDataMap still makes a POST, with an empty body.
		return result(HttpUtils.fetch(reqVo.requestUrl, HttpUtils.form(reqVo.requestDataMap, "UTF-8")));
	}

	private static ResultVo result(String text) {
		// Both failures, no text or text that is not a JSON object, give null, so a caller only
		// checks for null; "{}" gives a ResultVo over an empty map.
		Map<String, Object> map = text == null ? null : JsonUtil.parseJSON2Map(text);
		return map == null ? null : new ResultVo(map);
	}
}
