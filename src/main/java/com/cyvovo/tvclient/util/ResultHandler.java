package com.cyvovo.tvclient.util;

import android.app.Activity;

import org.json.JSONObject;

/**
 * 类描述:数据处理接口，在异步提交后使用接口中handle(Activity,JSONObject)方法处理
 */
public interface ResultHandler {
	/**
	 * 处理方法
	 * @param context 发起异步提交的activity
	 * @param postResult 异步提交后的得到的结果
	 */
	public void handle(Activity context, JSONObject postResult);
}
