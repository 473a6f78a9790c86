// Stand-in of the host platform (kd.bos.*): a data set row held as an array of values.
package kd.bos.stub.store;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;

public class ListRow implements Row {

    private final RowMeta meta;
    private final Object[] values;

    public ListRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    @Override
    public Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : DynamicObject.toLong(v);
    }

    @Override
    public Long getLong(String field) {
        return getLong(meta.getFieldIndex(field));
    }

    @Override
    public Integer getInteger(int index) {
        Object v = get(index);
        return v == null ? null : (int) DynamicObject.toLong(v);
    }

    @Override
    public Integer getInteger(String field) {
        return getInteger(meta.getFieldIndex(field));
    }

    @Override
    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    @Override
    public String getString(String field) {
        return getString(meta.getFieldIndex(field));
    }

    @Override
    public Boolean getBoolean(int index) {
        Object v = get(index);
        return v == null ? null : DynamicObject.toBoolean(v);
    }

    @Override
    public Boolean getBoolean(String field) {
        return getBoolean(meta.getFieldIndex(field));
    }

    @Override
    public Date getDate(int index) {
        return (Date) get(index);
    }

    @Override
    public Date getDate(String field) {
        return getDate(meta.getFieldIndex(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        Object v = get(index);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return getBigDecimal(meta.getFieldIndex(field));
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
