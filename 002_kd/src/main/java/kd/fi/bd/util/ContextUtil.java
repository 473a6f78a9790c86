/*
 * Reads the current user's id from the platform request context.
 */
package kd.fi.bd.util;

import kd.bos.context.RequestContext;

/**
 * 当前请求上下文的便捷读取
 */
public class ContextUtil {

    private ContextUtil() {
    }

    /**
     * 当前用户id
     */
    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
