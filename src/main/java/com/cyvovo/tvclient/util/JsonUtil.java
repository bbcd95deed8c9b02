/*
 * Parses a text into nested Maps and Lists through one recursive convert: parseJSON2Map builds a
 * JSONObject and hands it to convert, which walks objects and arrays depth first and turns each
 * scalar into a String.
 */
package com.cyvovo.tvclient.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON 解析工具。Objects become Maps (keys in document order), arrays become Lists, JSON null
 * becomes null and every other scalar becomes its text: strings stay as they are, numbers are
 * written without exponent and integral numbers without a fraction (1, not 1.0), booleans give
 * "true"/"false".
 */
public class JsonUtil {

	/**
	 * Parses a JSON object text. Returns null when the text is not a JSON object.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> parseJSON2Map(String json) {
		try {
			// Text that is valid JSON but not an object, such as an array, also throws
			// JSONException and gives null.
			return (Map<String, Object>) convert(new JSONObject(json));
		} catch (JSONException e) {
			Logger.e("JsonUtil", "not JSON: " + e.getMessage());
			return null;
		}
	}

	private static Object convert(Object value) {
		// Checked first because JSONObject.NULL is an object of its own and would otherwise end as
		// the text "null".
		if (value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			// LinkedHashMap keeps the keys in the order the JSONObject hands them out.
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, convert(object.opt(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(convert(array.opt(i)));
			}
			return list;
		}
		// Numbers with a fraction or exponent arrive as Double: 12.50 gives "12.5", and 3.0 gives
		// "3".
		if (value instanceof Double) {
			double d = (Double) value;
			return d == Math.rint(d) ? String.valueOf((long) d) : BigDecimal.valueOf(d).toPlainString();
		}
		// Integer, Long, Boolean and String values all end here as their toString.
		return value.toString();
	}
}
