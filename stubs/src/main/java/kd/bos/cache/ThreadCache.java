// Stand-in of the host platform (kd.bos.*): a cache local to the current thread (a map per thread).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return CACHE.get().get(key);
    }

    /** The cached value, or the supplier's value, which is cached unless it is null. */
    public static Object get(String key, Supplier<?> supplier) {
        return get(key, supplier, false);
    }

    /** As get(key, supplier); with cacheNull a null from the supplier is cached too. */
    public static Object get(String key, Supplier<?> supplier, boolean cacheNull) {
        Map<String, Object> map = CACHE.get();
        if (map.containsKey(key)) {
            return map.get(key);
        }
        Object value = supplier.get();
        if (value != null || cacheNull) {
            map.put(key, value);
        }
        return value;
    }

    public static void put(String key, Object value) {
        CACHE.get().put(key, value);
    }
}
