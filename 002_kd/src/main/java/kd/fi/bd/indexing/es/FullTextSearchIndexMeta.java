/*
 * Describes one full-text index: its name, its target entity, its primary key field, and an
 * ordered list of value fields with their data types. As a Function, it turns a row, whose first
 * column is the key and whose following columns match the value fields, into a BatchValue keyed by
 * the converted key. A MatchProperty array built from the same lists is cached in a volatile
 * field, so readers get it without locking.
 */
package kd.fi.bd.indexing.es;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.MatchProperty;

/**
 * 全文检索(ES)索引的元数据：索引名称、检索目标（实体）、主键及值字段的定义，
 * 并负责把数据行 [主键, 值字段1, 值字段2, ...] 转换为上传用的 BatchValue
 */
public class FullTextSearchIndexMeta implements Function<Object[], BatchValue> {

    protected final String indexName;
    protected final String queryTarget;
    protected final String pkProp;
    protected final FTDataType pkType;

    /** 值字段名称（含前缀），顺序与数据行中主键之后的列一致 */
    protected final List<String> valuePropNames = new ArrayList<>(4);
    /**
     * Kept index-aligned with valuePropNames: addValueProp appends to both lists, and apply and
     * refreashESConvertProps read them by the same index.
     */
    protected final List<FTDataType> valuePropTypes = new ArrayList<>(4);

    /** 值字段对应的ES属性定义（由 refreashESConvertProps 生成） */
    protected volatile MatchProperty[] _cache_ESConvertProps;

    public FullTextSearchIndexMeta(String indexName, String queryTarget, String pkProp, FTDataType pkType) {
        this.indexName = indexName;
        this.queryTarget = queryTarget;
        this.pkProp = pkProp;
        this.pkType = pkType;
    }

    /**
     * 追加一个值字段
     *
     * @param prefix 字段前缀（如分录标识"entries."），可为空
     * @param prop   字段名
     */
    public FullTextSearchIndexMeta addValueProp(String prefix, String prop, FTDataType dataType) {
        // A null prefix leaves the name unchanged. Otherwise the prefix is joined directly, so
        // "entries." and "amount" give "entries.amount".
        valuePropNames.add(prefix == null ? prop : prefix + prop);
        valuePropTypes.add(dataType);
        return this;
    }

    /**
     * 按当前的值字段重新生成ES属性定义
     */
    public synchronized MatchProperty[] refreashESConvertProps() {
        // The array is filled completely before it is published to the volatile field, so
        // getQueryProps never sees a partly built array.
        MatchProperty[] props = new MatchProperty[valuePropNames.size()];
        for (int i = 0; i < props.length; i++) {
            props[i] = new MatchProperty(valuePropNames.get(i), valuePropTypes.get(i));
        }
        _cache_ESConvertProps = props;
        return props;
    }

    /**
     * @param refresh 是否重新生成；否则沿用已生成的定义（尚未生成时生成）
     */
    public MatchProperty[] getQueryProps(boolean refresh) {
        MatchProperty[] props = _cache_ESConvertProps;
        // Without refresh, a value field added after the first build is missing from the cached
        // array until the next refresh.
        return refresh || props == null ? refreashESConvertProps() : props;
    }

    /**
     * 数据行转换：row[0]为主键，row[i+1]为第i个值字段；多余的列（如创建时间、引用计数）不上传
     */
    @Override
    public BatchValue apply(Object[] row) {
        Object pk = convertValue(pkType, row[0]);
        Map<String, Object> values = new LinkedHashMap<>(valuePropNames.size() + 1);
        values.put(pkProp, pk);
        // The loop stops at whichever ends first, the value fields or the row's columns. For
        // example, with 3 value fields and a 3-column row, only the first 2 fields are filled, and
        // the third is left out of the map rather than set to null.
        for (int i = 0; i < valuePropNames.size() && i + 1 < row.length; i++) {
            values.put(valuePropNames.get(i), convertValue(valuePropTypes.get(i), row[i + 1]));
        }
        return new BatchValue(pk, values);
    }

    protected static Object convertValue(FTDataType dataType, Object value) {
        if (value == null || dataType == null) {
            return value;
        }
        switch (dataType) {
            case LONG:
                // Numbers are narrowed with longValue. Other values are parsed from their trimmed
                // text, so " 42 " gives 42 and non-numeric text throws NumberFormatException.
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case STRING:
                return value.toString();
            default:
                return value;
        }
    }

    public String getIndexName() {
        return indexName;
    }

    public String getQueryTarget() {
        return queryTarget;
    }

    @Override
    public String toString() {
        return "FullTextSearchIndexMeta{" +
                "indexName='" + indexName + '\'' +
                ", queryTarget='" + queryTarget + '\'' +
                ", pkProp='" + pkProp + '\'' +
                ", pkType=" + pkType +
                ", valueProps=" + valuePropNames +
                '}';
    }
}
