package com.cyvovo.tvclient.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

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
     * Parses a JSON object text. Returns null when the text is null or not a JSON object.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseJSON2Map(String json) {
        if (json == null) {
            return null;
        }
        String text = json.trim();
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        try {
            Object value = new JSONTokener(text).nextValue();
            if (value instanceof JSONObject) {
                return (Map<String, Object>) convert(value);
            }
        } catch (JSONException e) {
            Logger.e("JsonUtil", "not JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            Logger.e("JsonUtil", "not JSON: " + e);
        }
        return null;
    }

    private static Object convert(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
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
            List<Object> list = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.opt(i)));
            }
            return list;
        }
        if (value instanceof Number) {
            return numberText((Number) value);
        }
        return value.toString();
    }

    private static String numberText(Number number) {
        if (number instanceof Double || number instanceof Float) {
            double d = number.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return String.valueOf(d);
            }
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                return String.valueOf((long) d);
            }
            return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        }
        if (number instanceof BigDecimal) {
            return ((BigDecimal) number).toPlainString();
        }
        return number.toString();
    }
}
