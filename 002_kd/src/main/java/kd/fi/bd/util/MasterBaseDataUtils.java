/*
 * Maps base data ids to their master data ids with a single query, reading the entity metadata
 * first to see whether the entity has a masterid field.
 */
package kd.fi.bd.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 基础资料的主数据id（masterid）
 */
public class MasterBaseDataUtils {

    private MasterBaseDataUtils() {
    }

    /**
     * 数据id -> 主数据id。没有 masterid 属性的基础资料以自身id为主数据id；找不到的数据不在结果中。
     */
    public static Map<Object, Long> batchGetMasterIds(String entityId, Object[] ids) {
        Map<Object, Long> result = new HashMap<>(ids == null ? 1 : ids.length);
        if (ids == null || ids.length == 0) {
            return result;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        boolean hasMasterId = entityType != null && entityType.getProperty("masterid") != null;
        String select = hasMasterId ? "id,masterid" : "id";
        // 结果沿用调用方给出的id对象作键
        Map<String, Object> keys = new HashMap<>(ids.length);
        for (Object id : ids) {
            if (id != null) {
                // Keys by string form, so a caller's Long 5 or String "5" matches row id 5 and is
                // returned under the caller's own object.
                keys.put(id.toString(), id);
            }
        }
        for (DynamicObject row : QueryServiceHelper.query(entityId, select, new QFilter[]{new QFilter("id", "in", Arrays.asList(ids))})) {
            long id = row.getLong("id");
            long masterId = hasMasterId ? row.getLong("masterid") : id;
            // An unmatched id falls back to the long value, and a master id of 0 is replaced by
            // the data id, so a row without a master id maps to itself.
            result.put(keys.getOrDefault(String.valueOf(id), id), masterId == 0 ? id : masterId);
        }
        return result;
    }
}
