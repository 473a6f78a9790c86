/*
 * Keeps one lazily created DistributeCache per cache module and hands the same instance to every
 * caller.
 */
package kd.fi.bd.cache;

import java.util.EnumMap;
import java.util.Map;

/**
 * Hands out the shared cache of a module.
 */
public class CacheHelper {

    private static final Map<CacheModule, DistributeCache> CACHES = new EnumMap<>(CacheModule.class);

    private CacheHelper() {
    }

    /**
     * Synchronized because EnumMap is not thread-safe. The first caller for a module creates its
     * cache.
     */
    public static synchronized DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.computeIfAbsent(module, DistributeCache::new);
    }
}
