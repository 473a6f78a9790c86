/*
 * Schema for the gl_accountbook entity. Its reference fields carry nested schemas, so callers can
 * address props of the organization, the book type and the current period through a book.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BaseDataSchema;
import kd.fi.bd.model.schema.property.BaseDataProp;

/**
 * 账簿
 */
public class AccountBookSchema extends BaseDataSchema {

    /**
     * 核算组织
     */
    public final BaseDataProp<OrgSchema> org = new BaseDataProp<>(new OrgSchema(), entity, "org");

    /**
     * 账簿类型
     */
    public final BaseDataProp<BookTypeSchema> bookType = new BaseDataProp<>(new BookTypeSchema(), entity, "bookstype");

    /**
     * 当前期间
     */
    public final BaseDataProp<BaseDataSchema> curPeriod = new BaseDataProp<>(new BaseDataSchema("bd_period"), entity, "curperiod");

    /**
     * The field initializers above run after this super call returns, so the entity they read is
     * whatever the parent constructor set.
     */
    public AccountBookSchema() {
        super("gl_accountbook");
    }
}
