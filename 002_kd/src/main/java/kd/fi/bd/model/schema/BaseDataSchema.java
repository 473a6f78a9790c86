/*
 * Form schema for base data entities that passes the entity key to its parent.
 */
package kd.fi.bd.model.schema;

/**
 * 基础资料实体模型
 */
public class BaseDataSchema extends AbstractFormSchema {

    public BaseDataSchema(String entity) {
        super(entity);
    }
}
