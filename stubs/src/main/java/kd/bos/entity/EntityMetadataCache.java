// Stand-in of the host platform (kd.bos.*): one shared type per entity id, made on first request (bd_* ids are base data).
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, EntityMetadataCache::newType);
    }

    /** Puts a type (e.g. one with known fields) in place of the one made on demand. */
    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    private static MainEntityType newType(String name) {
        if (name.startsWith("bd_") || name.startsWith("bos_")) {
            return new BasedataEntityType(name);
        }
        return new BillEntityType(name);
    }
}
