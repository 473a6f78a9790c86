// Stand-in of the host platform (kd.bos.*): one shared cache per application; values are kept as JSON text, as in a distributed cache, so an enum put is read back as its name.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public class AppCache {

    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new MapAppCache());
    }

    private static class MapAppCache implements IAppCache {
        private final Map<String, String> values = new ConcurrentHashMap<>();

        @Override
        public <T> T get(String key, Class<T> type) {
            String json = key == null ? null : values.get(key);
            return json == null ? null : JSON.parseObject(json, type);
        }

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, JSON.toJSONString(value));
            }
        }

        @Override
        public void remove(String key) {
            if (key != null) {
                values.remove(key);
            }
        }
    }
}
