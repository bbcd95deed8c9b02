/*
 * Wraps a backend response map and reads typed values from fixed keys: status and message as text,
 * the "result" list, the paging and timing counts, and params. A mall entity can be attached
 * separately through its setter.
 */
package com.cyvovo.tvclient.vo;

import com.cyvovo.tvclient.requestEntity.MallRqEntity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 后台返回的结果对象
 */
public class ResultVo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<String, Object> map;
    private MallRqEntity mallRqEntity;

    public ResultVo(Map<String, Object> resultMap) {
        this.map = resultMap;
    }

    public Map<String, Object> getResultMap() {
        return this.map;
    }

    /**
     * String.valueOf on a missing key gives the text "null", not a null reference; getMessage
     * behaves the same.
     */
    public String getStatus() {
        return String.valueOf(map.get("status"));
    }

    public String getMessage() {
        return String.valueOf(map.get("message"));
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getList() {
        return (List<Map<String, Object>>) map.get("result");
    }

    /**
     * A missing key gives 0; otherwise the value is parsed from its string form, so a stored 12 or
     * "12" both give 12, and a non-numeric value throws NumberFormatException.
     */
    public int getMaxnum() {
        return map.get("maxnum") == null ? 0 : Integer.parseInt(String
                .valueOf(map.get("maxnum")));
    }

    public int getNowpage() {
        return map.get("nowpage") == null ? 0 : Integer.parseInt(String
                .valueOf(map.get("nowpage")));
    }

    public int getQtime() {
        return map.get("QTime") == null ? 0 : Integer.parseInt(String.valueOf(map
                .get("QTime")));
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getParams() {
        return map.get("params") == null ? null : (Map<String, String>) map
                .get("params");
    }

    @Override
    public String toString() {
        // A wrapper built with a null map prints as "[]".
        return map == null ? "[]" : map.toString();
    }

    public static void main(String[] args) {

    }

    public MallRqEntity getMallRqEntity() {
        return mallRqEntity;
    }

    public void setMallRqEntity(MallRqEntity mallRqEntity) {
        this.mallRqEntity = mallRqEntity;
    }
}
