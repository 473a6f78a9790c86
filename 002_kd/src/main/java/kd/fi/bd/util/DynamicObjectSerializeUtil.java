/*
 * Converts dynamic objects to text with the platform data entity serializer and back, reading the
 * text against whatever entity type the caller supplies.
 */
package kd.fi.bd.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.entity.MainEntityType;

/**
 * 动态对象与文本的互转，用于把界面数据暂存在页面缓存中
 */
public class DynamicObjectSerializeUtil {

    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(DynamicObject data, MainEntityType entityType) {
        return DataEntitySerializer.serializerToString(data);
    }

    /**
     * 按给定的实体类型还原；实体类型可以是重建后的新类型
     */
    public static DynamicObject deserialize(String text, MainEntityType entityType) {
        // The cast assumes the text was produced by serialize from a dynamic object.
        return (DynamicObject) DataEntitySerializer.deSerializerFromString(text, entityType);
    }
}
