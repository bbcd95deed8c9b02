/*
 * Stores string key-value pairs in two SharedPreferences files, one for cookies and one for error
 * log entries, through a Context kept from getInstance. addCookie, addCookies and both readers
 * share the cookie file, so values written by either adder are visible to getCookie and
 * getSLinkdataCookie. Each write commits synchronously.
 */
package com.cyvovo.tvclient.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 类名称：SharedFileUtil
 * 类描述：管理共享文件的类
 */
public class SharedFileUtil {
	private static SharedFileUtil sharedUtil;
	private Context context;
	
	private SharedFileUtil(){
		
	}
	/**
	 * 私有构造方法
	 * @param context
	 */
	private SharedFileUtil(Context context){
		this.context = context;
	}
	/**
	 * 获取SharedFileUtil的实例
	 * @param context
	 * @return
	 */
	public static SharedFileUtil getInstance(Context context){
		// Returns sharedUtil when it is set; otherwise returns a new instance bound to the given
		// context.
		return sharedUtil == null ? new SharedFileUtil(context) : sharedUtil;
	}
	
	/**
	 * 把cookie添加到SharesPreferences中
	 * @param key
	 * @param value
	 */
	public SharedFileUtil addCookie(String key,String value){
		SharedPreferences.Editor mEditor = context.getSharedPreferences("wj_cookies", Context.MODE_APPEND).edit();
		mEditor.putString(key, value);
		mEditor.commit();
		return this;
	}
	/**
	 * 取出存在SharedPreference中的cookie
	 * @param key
	 * @return
	 */
	public String getCookie(String key){
		// A missing key gives the empty string, never null.
		return context.getSharedPreferences("wj_cookies",Context.MODE_APPEND).getString(key, "");
	}
	/**
	 * 获取slinkdata cookie
	 * @return
	 */
	public Map<String,String> getSLinkdataCookie() {
		Map<String,String> cookieMap = new HashMap<String, String>();
		// Parses "k1=v1&k2" into {k1: v1, k2: ""}. From "a=1=2" only "1" is kept, a repeated key
		// keeps its last value, and an absent cookie yields one entry with an empty key and an
		// empty value.
		String[] keyAndValues = getCookie("COOKIE_S_LINKDATA").split("&");
		for(String keyAndvalue : keyAndValues){
			String value;
			String[] arr = keyAndvalue.split("=");
			value = arr.length<2 ? "" : arr[1];
			cookieMap.put(arr[0], value);
		}
		return cookieMap;
	}
	
	/**
	 * 将所有cookie存入文件，key:cookie key     value:cookie value
	 * @param cookieMap 要存入的cookie Map
	 * @return	添加是否成功（<=>操作是否有效果）
	 */
	public boolean addCookies(Map<String, Object> cookieMap) {
		if( cookieMap != null ){
			SharedPreferences.Editor mEditor = context.getSharedPreferences("wj_cookies", Context.MODE_APPEND).edit();
			Iterator<Map.Entry<String, Object>> it = cookieMap.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, Object> entry = it.next();
				// Values go through String.valueOf, so a null value is stored as the text "null".
				mEditor.putString(entry.getKey(), String.valueOf(entry.getValue()));
			}
			mEditor.commit(); 	//保存本地
			// An empty map still commits and returns true; only a null map returns false.
			return true;
		} else{
			return false;
		}
	}
	/**
	 * 往本地文件添加一条错误日志
	 * @param key
	 * @param value
	 * @return
	 */
	public SharedFileUtil addLog(String key,String value){
		SharedPreferences.Editor editor = context.getSharedPreferences("wj_error_log", Context.MODE_APPEND).edit();
		editor.putString(key, value);
		editor.commit();
		return this;
	}
}
