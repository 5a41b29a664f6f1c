/*
 * A map serialized as the JSON reply, holding code (200 for success, 500 for error), msg and, only
 * when non-null, data.
 */
package com.obvalor.common.core.web.domain;

import java.util.HashMap;

/**
 * 操作消息提醒: code, msg 和 data
 */
public class AjaxResult extends HashMap<String, Object> {

    public static final String CODE_TAG = "code";

    public static final String MSG_TAG = "msg";

    public static final String DATA_TAG = "data";

    public AjaxResult(int code, String msg, Object data) {
        put(CODE_TAG, code);
        put(MSG_TAG, msg);
        // A null data leaves the key out, so error results and success(null) carry no data entry.
        if (data != null) {
            put(DATA_TAG, data);
        }
    }

    public static AjaxResult success(Object data) {
        return success("操作成功", data);
    }

    public static AjaxResult success(String msg, Object data) {
        return new AjaxResult(200, msg, data);
    }

    public static AjaxResult error() {
        return error("操作失败");
    }

    public static AjaxResult error(String msg) {
        return new AjaxResult(500, msg, null);
    }
}
