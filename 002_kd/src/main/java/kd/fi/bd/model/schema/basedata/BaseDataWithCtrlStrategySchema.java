/*
 * Base data schema that adds no props and passes the entity key unchanged to BaseDataSchema.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BaseDataSchema;

/**
 * 带管控策略（创建组织、使用组织）的基础资料实体模型
 */
public class BaseDataWithCtrlStrategySchema extends BaseDataSchema {

    public BaseDataWithCtrlStrategySchema(String entity) {
        super(entity);
    }
}
