/*
 * Links a registered text record to the record that owns it, and every instance starts with status
 * NEW. The base model id holds the owner's entry key, ownerRecId holds the owner record key and
 * regTextId holds the registered text key. The same three keys feed both a positional SQL
 * parameter array and an equality QFilter.
 */
package kd.fi.bd.model.indexing.es;

import kd.bos.orm.query.QFilter;
import kd.fi.bd.indexing.constant.CDCStatusEnum;
import kd.fi.bd.model.common.BasePropModel;

/**
 * 注册数据与记录的所属关系
 */
public class RegTextOwnership extends BasePropModel {

    private static final long serialVersionUID = -1753058195548932544L;
    /**
     *  注册执行数据主键
     */
    protected long regTextId;
    /**
     *  所属本执行记录主键
     */
    protected Long ownerRecId;

    public RegTextOwnership(long ownerEntryId, long ownerRecId, long regTextId) {
        super(ownerEntryId, CDCStatusEnum.NEW.getStringValue());
        this.ownerRecId = ownerRecId;
        this.regTextId = regTextId;
    }

    public RegTextOwnership(Long ownerEntryId, Long ownerRecId) {
        // Both arguments are unboxed, so a null one throws NullPointerException; regTextId stays 0
        // until set.
        this(ownerEntryId.longValue(), ownerRecId.longValue(), 0);
    }

    @Override
    public String toString() {
        return "RegTextOwnership{" +
                "regTextId=" + regTextId +
                ", ownerRecId=" + ownerRecId +
                ", id=" + id +
                ", status=" + status +
                ", createdDt=" + createdDt +
                ", lastUpdateDt=" + lastUpdateDt +
                '}';
    }

    public Object[] toSQLParam() {
        // The order regTextId, id, ownerRecId must match the placeholders of the SQL statement
        // these parameters are bound to.
        return new Object[]{regTextId, id, ownerRecId};
    }

    public QFilter getQFilter() {
        // The "id" column is matched to regTextId, while the model id is matched to "entryid".
        return new QFilter("entryid", "=", Long.valueOf(id)).and(new QFilter("id", "=", Long.valueOf(regTextId)))
                .and(new QFilter("ownerrec", "=", ownerRecId));
    }

    public long getRegTextId() {
        return regTextId;
    }

    public void setRegTextId(long regTextId) {
        this.regTextId = regTextId;
    }

    public Long getOwnerRecId() {
        return ownerRecId;
    }

    public void setOwnerRecId(Long ownerRecId) {
        this.ownerRecId = ownerRecId;
    }
}
