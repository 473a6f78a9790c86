package kd.fi.bd.accsyscache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * The cached models of the accounting systems (systems, their org views and org trees). They are
 * dropped whenever an accounting system or one of its views changes.
 */
public class AccSysModelCacheService {

    static final String CACHE_KEY = "kd.fi.bd.accsyscache.models";

    private final IAppCache cache = AppCache.get("fibd");

    /**
     * 清理核算体系模型缓存
     */
    public void clear() {
        cache.remove(CACHE_KEY);
    }
}
