/*
 * Finds the accounts of one account table that an organization may use on a given day, returned
 * either as ids or as loaded objects. Every public query builds its conditions through
 * buildFilters. That method combines the organization's base-data use-range filter, the table id,
 * the version date window and an optional caller filter. The three queries therefore select the
 * same rows and differ only in what they return and how it is ordered.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 科目查询：某组织在某日期可使用的某科目表的科目
 */
public class AccountUtils {

    private static final String ENTITY = "bd_accountview";

    private AccountUtils() {
    }

    /**
     * 组织可使用的科目（基础资料使用范围）
     */
    public static QFilter getBaseDataFilter(long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter(ENTITY, orgId);
    }

    /**
     * 组织在该日期可使用的科目表科目id（该日期所在的科目版本）；可修改的集合
     */
    public static Set<Long> getAccountIdSet(long orgId, long accountTableId, Date date, QFilter filter) {
        // A LinkedHashSet keeps the order in which queryPrimaryKeys yields ids and drops repeats.
        // Converting each id through toString maps whatever numeric key type comes back to Long.
        Set<Long> ids = new LinkedHashSet<>(16);
        for (Object id : QueryServiceHelper.queryPrimaryKeys(ENTITY, buildFilters(orgId, accountTableId, date, filter), null, -1)) {
            ids.add(Long.valueOf(id.toString()));
        }
        return ids;
    }

    /**
     * 组织在该日期可使用的科目表科目（完整的科目数据），按长编码排序
     */
    public static List<DynamicObject> getAccountDOs(long orgId, long accountTableId, Date date, QFilter filter) {
        // Ids are fetched already sorted by longnumber, and the full objects are loaded afterwards
        // by those ids.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(ENTITY, buildFilters(orgId, accountTableId, date, filter), "longnumber", -1);
        // An empty id list returns a fresh, modifiable list without calling load.
        if (ids.isEmpty()) {
            return new ArrayList<>(1);
        }
        // The loaded array is wrapped in a new ArrayList so callers can add or remove entries.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(ENTITY))));
    }

    /**
     * 组织在该日期可使用的科目表科目，只含指定字段，按长编码排序
     */
    public static List<DynamicObject> getAccountDOs(long orgId, long accountTableId, Date date, QFilter filter, String[] fields) {
        // The field names are joined with commas, for example {"id","number"} becomes "id,number".
        // The query itself sorts by longnumber.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(ENTITY, String.join(",", fields),
                buildFilters(orgId, accountTableId, date, filter), "longnumber")));
    }

    /**
     * 使用范围、科目表和版本日期：生效日期不晚于该日期且失效日期晚于该日期；没有日期时取最新版本
     */
    private static QFilter[] buildFilters(long orgId, long accountTableId, Date date, QFilter filter) {
        List<QFilter> filters = new ArrayList<>(5);
        QFilter useFilter = getBaseDataFilter(orgId);
        // When the use-range filter is null, only the table, date and caller conditions apply.
        if (useFilter != null) {
            filters.add(useFilter);
        }
        filters.add(new QFilter("accounttable", "=", accountTableId));
        // Without a date, only the latest version qualifies: the one whose end date equals
        // AccountVersionUtil.getEndDate().
        if (date == null) {
            filters.add(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
        } else {
            // The date is cut to the start of its day and the window is half-open. A version
            // ending on day D does not match D, because its successor starts on D.
            Date day = BDUtil.dayStart(date);
            filters.add(new QFilter("startdate", "<=", day));
            filters.add(new QFilter("enddate", ">", day));
        }
        if (filter != null) {
            filters.add(filter);
        }
        return filters.toArray(new QFilter[0]);
    }
}
