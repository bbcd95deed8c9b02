/*
 * Keeps the activity and parameter map it is given, and its init only writes a fixed line to
 * standard output without touching the content layout.
 */
package com.cyvovo.tvclient.page;

import android.annotation.SuppressLint;

import com.cyvovo.tvclient.MainActivity;

import java.util.Map;

/**
 * 首页代理
 *
 */
@SuppressLint("NewApi")
public class HomePageProxy extends CommonPage {
	private MainActivity parent;
	private Map<String, Object> paramMap;

	private static final String TAG = "HomePageProxy";

	public HomePageProxy(MainActivity parent, Map<String, Object> param) {
		this.parent = parent;
		
		this.paramMap = param;
	}
	
	@Override
	public void init() {
		System.out.println("中华人民共和国");
	}
}
