// Stand-in of the host platform (kd.bos.*): JSON text to and from objects (fastjson); malformed text is an IOException.
package kd.bos.util;

import java.io.IOException;
import java.util.Collection;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    public static String toString(Object value) throws IOException {
        try {
            return JSON.toJSONString(value);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** A JSON array read as a collection (a List) of the element type. */
    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<?> collectionType, Class<?> elementType) throws IOException {
        try {
            Collection<Object> result = (Collection<Object>) JSON.parseArray(json, elementType);
            if (result != null && !collectionType.isInstance(result)) {
                throw new IOException("Cannot read JSON as " + collectionType.getName());
            }
            return (T) result;
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
