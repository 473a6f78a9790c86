/*
 * Describes the gl_voucher entity as property objects for booked date, book type and book, each
 * created with the entity's namespace. The plugin uses the bookedDate key to recognise the
 * booked-date filter field, and the protected constructor lets other entity names reuse the same
 * set of properties.
 */
package kd.fi.bd.plugin;

import kd.fi.bd.model.schema.BillSchema;
import kd.fi.bd.model.schema.basedata.AccountBookSchema;
import kd.fi.bd.model.schema.basedata.BookTypeSchema;
import kd.fi.bd.model.schema.property.BaseDataProp;
import kd.fi.bd.model.schema.property.Prop;

/**
 * 凭证实体定义
 */
public class VoucherSchema extends BillSchema {
    public final static VoucherSchema instance = new VoucherSchema();

    public VoucherSchema() {
        super("gl_voucher");
    }

    protected VoucherSchema(String entity) {
        super(entity);
    }

    // properties of voucher

    /**
     * 记账日期
     */
    public final Prop bookedDate = new Prop(entity, "bookeddate");

    /**
     * 账簿类型
     */
    public final BaseDataProp<BookTypeSchema> bookType =
            new BaseDataProp<>(new BookTypeSchema(), entity, "booktype");

    /**
     * 账簿
     */
    public final BaseDataProp<AccountBookSchema> book =
            new BaseDataProp<>(new AccountBookSchema(), entity, "book");

}
