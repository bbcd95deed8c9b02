/*
 * Builds a query string by collecting key=value pieces in the order they were added, then joining
 * them with & after a leading question mark. put and append both return the same builder, so calls
 * can be chained.
 */
package com.cyvovo.tvclient.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 请求的查询参数，toString() 得到直接拼在地址后面的 "?k1=v1&k2=v2&..."。
 * Values are taken as they are: nothing here URL-encodes them.
 */
public class ParamVo {
	// the "k=v" pieces, in the order they were added
	private List<String> pieces = new ArrayList<String>();

	/**
	 * Adds key=value and returns this same object. A null value is sent as an empty value.
	 */
	public ParamVo put(String key, String value) {
		pieces.add(key + "=" + (value == null ? "" : value));
		return this;
	}

	/**
	 * Adds an already formed "k=v&k=v" text (e.g. the link data cookie); "" adds nothing.
	 */
	public ParamVo append(String raw) {
		if (raw != null && raw.length() > 0) {
			pieces.add(raw);
		}
		return this;
	}

	/**
	 * Always starts with "?", even when nothing was added.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("?");
		for (int i = 0; i < pieces.size(); i++) {
			// The first piece gets no separator: put("a","1").put("b",null) gives "?a=1&b=".
			sb.append(i > 0 ? "&" : "").append(pieces.get(i));
		}
		return sb.toString();
	}
}
