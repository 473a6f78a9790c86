/*
 * Loads the stored dimension values of assist combinations by id, through the platform's cached
 * data service.
 */
package kd.fi.bd.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 核算维度组合值的读取
 */
public class FlexValueReader {

    /**
     * 核算维度组合实体
     */
    private static final String ENTITY_ASSIST = "gl_assist";

    private FlexValueReader() {
    }

    /**
     * 核算维度组合id -> 各维度取值的 JSON 文本（维度字段 -> 值）；不存在的id不在结果中
     */
    public static Map<Long, String> loadFromCache(Collection<Long> ids) {
        Map<Long, String> result = new HashMap<>(ids == null ? 1 : ids.size());
        // Null or empty input returns before any load, sparing a query with an empty in-list.
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        // One cached load reads all ids; only id and assvals are fetched, and ids with no row
        // produce no entry.
        Map<Object, DynamicObject> assists = BusinessDataServiceHelper.loadFromCache(ENTITY_ASSIST, "id,assvals",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject assist : assists.values()) {
            result.put(assist.getLong("id"), assist.getString("assvals"));
        }
        return result;
    }
}
