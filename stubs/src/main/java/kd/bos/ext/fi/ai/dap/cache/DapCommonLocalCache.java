// Stand-in for outside code (finance extension library): a cache local to this JVM, one region (a map) per cache key.
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DapCommonLocalCache {

    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, Object> region;

    public DapCommonLocalCache(String cacheKey) {
        this.region = REGIONS.computeIfAbsent(cacheKey, k -> new ConcurrentHashMap<>());
    }

    public Object get(String key) {
        return region.get(key);
    }

    public void put(String key, Object value) {
        if (value == null) {
            region.remove(key);
        } else {
            region.put(key, value);
        }
    }
}
