/*
 * Reads the current user's id from the user_id header of the request bound to the calling thread.
 */
package com.obvalor.common.security.utils;

import com.obvalor.common.core.utils.StringUtils;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 权限获取工具类: 网关在请求头 user_id 中传入当前用户
 */
public class SecurityUtils {

    /**
     * 当前请求的用户ID, 没有时为 null
     */
    public static Long getUserId() {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        String userId = attributes == null ? null : attributes.getRequest().getHeader("user_id");
        // Outside a request, or with an absent or empty header, the result is null; text that is
        // not a number throws NumberFormatException.
        return StringUtils.isEmpty(userId) ? null : Long.valueOf(userId);
    }
}
