/*
 * Schema for the bd_accountbookstype entity that exposes its account type prop, which can also be
 * reached through an account book's bookType field.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BaseDataSchema;
import kd.fi.bd.model.schema.property.Prop;

/**
 * 账簿类型
 */
public class BookTypeSchema extends BaseDataSchema {

    /**
     * 账簿类型的分类："1" 为主账簿
     */
    public final Prop accountType = new Prop(entity, "accounttype");

    public BookTypeSchema() {
        super("bd_accountbookstype");
    }
}
