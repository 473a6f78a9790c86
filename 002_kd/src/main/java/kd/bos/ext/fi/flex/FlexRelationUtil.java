/*
 * Turns dimension relations into F7 filters for the current dimension. It collects the org's
 * superior orgs and loads every relation that matches three conditions: its source field is the
 * current dimension, its related field is one with an entered value, and one of those orgs created
 * it. For each relation, it keeps the values that are paired with the entered value and adds them
 * as an id "in" filter. An empty input map returns an empty list without loading anything.
 */
package kd.bos.ext.fi.flex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.BDUtil;

/**
 * 核算维度关系过滤：维度关系（gl_flexrelation）定义一个核算维度的值与另一个核算维度的值的对应，
 * 由组织或其上级组织维护。
 */
public class FlexRelationUtil {

    private static final String RELATION = "gl_flexrelation";

    private FlexRelationUtil() {
    }

    /**
     * 按其他已录入的核算维度值过滤当前核算维度的F7：对每个与当前维度定义了关系且已录入值的维度，
     * 当前维度只能选择与该值对应的数据。
     *
     * @param fromFlex 当前核算维度的弹性域字段
     * @param toFlexToVal 其他核算维度的弹性域字段 - 已录入的值（ID）
     * @param orgId 组织
     * @return 过滤条件，没有维度关系时为空
     */
    public static List<QFilter> getFilterByRelationMap(String fromFlex, Map<String, Object> toFlexToVal, Long orgId) {
        // Sized for one filter per entered dimension, the usual count of matching relations.
        List<QFilter> filters = new ArrayList<>(toFlexToVal.size());
        if (toFlexToVal.isEmpty()) {
            return filters;
        }
        List<Long> orgIds = BDUtil.getAllSuperiorOrgIds(orgId, true);
        QFilter[] relationFilters = new QFilter[] {new QFilter("flexfield", "=", fromFlex),
                new QFilter("relflexfield", "in", toFlexToVal.keySet()), new QFilter("createorg", "in", orgIds)};
        DynamicObject[] relations = BusinessDataServiceHelper.load(RELATION, "flexfield,relflexfield,entryentity.value,entryentity.relvalue",
                relationFilters);
        // Several relations of one pair (from different orgs) each restrict the list.
        for (DynamicObject relation : relations) {
            Object relValue = toFlexToVal.get(relation.getString("relflexfield"));
            // A key mapped to null is skipped, so an entered field with no value adds no filter.
            if (Objects.isNull(relValue)) {
                continue;
            }
            // The value must parse as a long; e.g. "123" gives 123, and a string that is not a
            // number throws NumberFormatException.
            long relId = Long.parseLong(relValue.toString());
            Set<Long> values = relation.getDynamicObjectCollection("entryentity").stream()
                    .filter(x -> x.getLong("relvalue") == relId).map(x -> x.getLong("value")).collect(Collectors.toSet());
            // Each relation adds its own filter, so the caller gets one filter per matching
            // relation.
            filters.add(new QFilter("id", "in", values));
        }
        return filters;
    }
}
