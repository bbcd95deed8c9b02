/*
 * Holds the app-wide settings shared by the screens. These are page and grid sizes, cookie key
 * names, page-history keys, result codes and the names used by the self-update download.
 */
package com.cyvovo.tvclient.constants;

import java.util.HashMap;
import java.util.Map;

public class Constants {
	public final static String LOG_TAG = "CyvoVo";
	
	public static final String PER_PAGE_COUNT = "3";
	public static final int COL_COUNT = 5;
	public static final int PAGE_SIZE_ORDERLIST = 5;
	public static String CACHE_DIR_PATH;
	
	public static final String COOKIE_USER_ID = "COOKIE_USER_ID";
	public static final String COOKIE_S_LINKDATA = "COOKIE_S_LINKDATA";
	public static final String COOKIE_LINKDATA = "COOKIE_LINKDATA";
	public static final String COOKIE_SESSION_ID = "COOKIE_SESSION_ID";
	public static final String COOKIE_TOKEN_ID = "COOKIE_TOKEN_ID";
	public static final String COOKIE_USER_CITY = "COOKIE_USER_CITY";
	public static final String COOKIE_USER_IP = "COOKIE_USER_IP";
	public static final String COOKIE_S_TOKEN_ID = "COOKIE_S_TOKEN_ID";
	public static final String COOKIE_TOKEN_DATE = "COOKIE_TOKEN_DATE";
	public static final String COOKIE_USER_NAME = "COOKIE_USER_NAME";
	public static final String COOKIE_USER_LEVEL_ID = "COOKIE_USER_LEVEL_ID";

	public static final String LAST_PAGE = "LAST_PAGE";
	public static final String LAST_LAYOUT_ID = "LAST_LAYOUT_ID";
	
	/**
	 * A one-entry map with QUANTITY set to 1. It has the same shape as the quantityMap whose
	 * QUANTITY entry CartButtonOnClickListener sends as the purchase quantity.
	 */
	public static final Map<String, Integer> ONE=new HashMap<String, Integer>();
	static {
		ONE.put("QUANTITY", new Integer(1));
	}
	public static final int SUCCESS=1;
	public static int NET_FAILED=2;
	
	/**
	 * BaseActivity resolves this name inside the public Downloads directory when it launches the
	 * installer.
	 */
	public static final String DOWNLOAD_APK_NAME="CyvoVoTVClient.apk";
	/**
	 * The shared-preferences key under which BaseActivity reads the id of the update download.
	 */
	public static final String VERSON_DOWNLOAD_ID="VERSON_DOWNLOAD_ID";
}
