/*
 * Holds the settings for one network request: URL, context, parameter map, POST and SSL flags, a
 * retry count and a mall entity. The five-argument constructor fills all of them except the retry
 * count and the entity.
 */
package com.cyvovo.tvclient.vo;

import android.content.Context;

import com.cyvovo.tvclient.requestEntity.MallRqEntity;

import java.util.Map;

/**
 * 请求参数
 * 
 */
public class RequestVo {
	public String requestUrl;
	public Context context;
	public Map<String, String> requestDataMap;
	public boolean usePost;
	public boolean useSSL;
	public int retryTimes;
	public MallRqEntity entity;

	public RequestVo() {
	}

	public RequestVo(String requestUrl, Context context,
			Map<String, String> paramsMap, boolean usePost, boolean useSSL) {
		this.requestUrl = requestUrl;
		this.context = context;
		this.requestDataMap = paramsMap;
		this.usePost = usePost;
		this.useSSL = useSSL;
	}
}
