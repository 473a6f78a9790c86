/*
 * Form schema for bill entities that passes the entity key to its parent.
 */
package kd.fi.bd.model.schema;

/**
 * 单据实体模型
 */
public class BillSchema extends AbstractFormSchema {

    public BillSchema(String entity) {
        super(entity);
    }
}
