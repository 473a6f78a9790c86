// Stand-in of the host platform (kd.bos.*): a data entity to and from a JSON string.
package kd.bos.dataentity.serialization;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stub that writes only an entity's current values as plain JSON by property name, with references
 * nested, dates as epoch milliseconds and locale strings as one text, not in the platform's own
 * serialized form.
 */
public class DataEntitySerializer {

    public static String serializerToString(Object dataEntity) {
        return toJson((DynamicObject) dataEntity).toJSONString();
    }

    public static Object deSerializerFromString(String s, IDataEntityType type) {
        DynamicObject obj = new DynamicObject((DynamicObjectType) type);
        if (s != null && !s.isEmpty()) {
            fill(obj, JSON.parseObject(s));
        }
        return obj;
    }

    private static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toJson(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = toJson((DynamicObject) v);
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            } else if (v instanceof Date) {
                v = ((Date) v).getTime();
            }
            json.put(e.getKey(), v);
        }
        return json;
    }

    /** JSON numbers back in the type of the property: ids are long, dates were written as their time. */
    private static Object typed(DynamicObject obj, String key, Object v) {
        IDataEntityProperty prop = obj.getDynamicObjectType().getProperties().get(key);
        Class<?> type = prop == null ? null : prop.getPropertyType();
        if (v instanceof Number && (key.equals(obj.getDynamicObjectType().getPrimaryKeyName()) || type == Long.class)) {
            return ((Number) v).longValue();
        }
        return v instanceof Number && type == Date.class ? new Date(((Number) v).longValue()) : v;
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) r);
                }
            } else if (v instanceof JSONObject) {
                // A nested object is read into a new type named after its key, not into the
                // reference type the property declares.
                DynamicObject ref = new DynamicObject(new DynamicObjectType(e.getKey()));
                fill(ref, (JSONObject) v);
                obj.set(e.getKey(), ref);
            } else {
                obj.set(e.getKey(), typed(obj, e.getKey(), v));
            }
        }
    }
}
