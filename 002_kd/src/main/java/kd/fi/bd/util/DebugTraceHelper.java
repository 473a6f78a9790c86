/*
 * Turns any value into log text that shows its type and, for containers, its size.
 */
package kd.fi.bd.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * 调试日志中对象的文本
 */
public class DebugTraceHelper {

    private DebugTraceHelper() {
    }

    /**
     * 数组展开其元素，集合和映射带上元素个数，其余取 toString；null 为 "null"
     */
    public static String toString(Object value) {
        if (value == null) {
            return "null";
        }
        // Object arrays use deepToString, so nested arrays are expanded too, e.g. an array of two
        // strings a and b gives Array(2)[a, b].
        if (value instanceof Object[]) {
            return "Array(" + ((Object[]) value).length + ")" + Arrays.deepToString((Object[]) value);
        }
        // Primitive arrays are read through reflection, which boxes each element, so an int array
        // of 1 and 2 gives Array(2)[1, 2].
        if (value.getClass().isArray()) {
            int len = java.lang.reflect.Array.getLength(value);
            StringBuilder builder = new StringBuilder("Array(").append(len).append(")[");
            for (int i = 0; i < len; i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(java.lang.reflect.Array.get(value, i));
            }
            return builder.append(']').toString();
        }
        if (value instanceof Collection) {
            return value.getClass().getSimpleName() + "(" + ((Collection<?>) value).size() + ")" + value;
        }
        if (value instanceof Map) {
            return value.getClass().getSimpleName() + "(" + ((Map<?, ?>) value).size() + ")" + value;
        }
        // Other values get their simple class name, as in Integer:5.
        return value.getClass().getSimpleName() + ":" + value;
    }
}
