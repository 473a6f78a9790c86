package kd.fi.bd.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * Text values shared by all nodes of the application, kept in the application cache under the
 * module's key space.
 */
public class DistributeCache {

    private static final String APP_CACHE_REGION = "fibd";

    private final CacheModule module;
    private final IAppCache cache;

    public DistributeCache(CacheModule module) {
        this.module = module;
        this.cache = AppCache.get(APP_CACHE_REGION);
    }

    public void put(String key, String value) {
        cache.put(toCacheKey(key), value);
    }

    /**
     * Null when nothing is stored under the key.
     */
    public String get(String key) {
        return cache.get(toCacheKey(key), String.class);
    }

    public void remove(String key) {
        cache.remove(toCacheKey(key));
    }

    private String toCacheKey(String key) {
        return module.name() + "/" + key;
    }
}
