/*
 * Looks up flexible field properties for many field names at once through the platform flex
 * metadata.
 */
package kd.fi.bd.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;

/**
 * 弹性域（核算维度）元数据
 */
public class FlexUtils {

    private FlexUtils() {
    }

    /**
     * 弹性域字段 -> 弹性域属性；找不到的字段不在结果中
     */
    public static Map<String, FlexProperty> batchGetFlexProperty(String[] flexFields) {
        Map<String, FlexProperty> result = new LinkedHashMap<>(flexFields == null ? 1 : flexFields.length);
        // A null array gives an empty map.
        if (flexFields == null) {
            return result;
        }
        for (String flexField : flexFields) {
            // Null names and repeats are skipped, so each field is looked up once and the map
            // keeps the order of first appearance.
            if (flexField == null || result.containsKey(flexField)) {
                continue;
            }
            FlexProperty property = FlexEntityMetaUtils.getFlexProperty(flexField);
            if (property != null) {
                result.put(flexField, property);
            }
        }
        return result;
    }
}
