/*
 * Pairs a layout id with a params map; setParams keeps the very map it is given, not a copy, so
 * later changes to that map are what getMap returns when Back rebuilds the page. A new entry has
 * resId 0 until setResId is called.
 */
package com.cyvovo.tvclient.requestEntity;

import java.util.Map;

/**
 * One entry of MainActivity's back stack: the layout id of a page and the params it was opened
 * with. setParams and getMap read and write the same map, so Back can rebuild the page with the
 * params it had. The map may be null.
 */
public class ViewStack {
	private int resId;
	private Map<String, Object> params;

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public Map<String, Object> getMap() {
		return params;
	}
}
