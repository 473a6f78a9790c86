package kd.fi.bd.util.data;

import com.alibaba.fastjson.JSON;

/**
 * JSON texts of values kept in caches. An object that writes its own JSON (fastjson JSONAware)
 * is written that way.
 */
public class IDataJsonUtil {

    private IDataJsonUtil() {
    }

    public static String toJSONString(Object value) {
        return JSON.toJSONString(value);
    }

    /**
     * Reads a text written by toJSONString; null or blank text gives null.
     */
    public static <T> T parseJsonString(String text, Class<T> targetClass) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(text, targetClass);
    }
}
