/*
 * Answers whether cash flow items are already in use by returning, for given item ids and
 * organizations, the ids that appear in opening cash flow, voucher entries, cash flow balances or
 * uncalculated cash flow logs. Every check returns an empty list without querying when a required
 * id list is null or empty. Otherwise it passes its rows through collect, which removes duplicates
 * and zero ids while keeping first-seen order.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 现金流量项目的业务发生检查：期初现金流量、凭证、现金流量余额和未计算的现金流量日志。
 * 各方法返回新的可修改列表。
 */
public class CashflowItemCheckUtil {

    private CashflowItemCheckUtil() {
    }

    /**
     * 全部账簿类型
     */
    public static List<Long> getBookTypes() {
        List<Long> result = new ArrayList<>(4);
        // No filter is passed, so every book type row is read.
        for (DynamicObject row : QueryServiceHelper.query("bd_accountbookstype", "id", null)) {
            result.add(row.getLong("id"));
        }
        return result;
    }

    /**
     * 在这些组织、账簿类型下已录入期初现金流量的项目id
     */
    public static List<Long> getExistInitCashflowByOrg(List<Long> ids, List<Long> bookTypes, List<Long> orgIds) {
        if (isEmpty(ids) || isEmpty(orgIds) || isEmpty(bookTypes)) {
            return new ArrayList<>(2);
        }
        QFilter[] filters = {new QFilter("cashflowitem", "in", ids), new QFilter("org", "in", orgIds),
                new QFilter("booktype", "in", bookTypes)};
        return collect(QueryServiceHelper.query("gl_initcashflow", "cashflowitem", filters), "cashflowitem");
    }

    /**
     * 这些组织的凭证分录上已使用（主表项目或附表项目）的项目id
     */
    public static List<Long> getExistSaveVoucherByOrg(List<Long> ids, List<Long> orgIds) {
        if (isEmpty(ids) || isEmpty(orgIds)) {
            return new ArrayList<>(2);
        }
        Set<Long> found = new LinkedHashSet<>();
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        // A voucher entry may carry the item in either field, so each field is queried separately
        // and aliased as cfitem so that collect reads one name for both.
        for (String cfField : new String[]{"entries.maincfitem", "entries.suppcfitem"}) {
            QFilter[] filters = {orgFilter, new QFilter(cfField, "in", ids)};
            found.addAll(collect(QueryServiceHelper.query("gl_voucher", cfField + " cfitem", filters), "cfitem"));
        }
        // Keeps only requested ids; the set still keeps first-found order, with main field results
        // before supplementary ones.
        found.retainAll(ids);
        return new ArrayList<>(found);
    }

    /**
     * 这些组织已有现金流量余额的项目 masterid
     */
    public static List<Long> getExistCashflowByOrg(List<Long> masterIds, List<Long> orgIds) {
        return queryByOrg("gl_cashflow", masterIds, orgIds, null);
    }

    /**
     * 这些组织有未计算现金流量日志的项目 masterid
     */
    public static List<Long> getExistCashflowLogByOrg(List<Long> masterIds, List<Long> orgIds) {
        return queryByOrg("gl_cashflow_log", masterIds, orgIds, new QFilter("calculated", "=", Boolean.FALSE));
    }

    private static List<Long> queryByOrg(String entity, List<Long> masterIds, List<Long> orgIds, QFilter extra) {
        if (isEmpty(masterIds) || isEmpty(orgIds)) {
            return new ArrayList<>(2);
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("cashflowitem", "in", masterIds));
        filters.add(new QFilter("org", "in", orgIds));
        // The optional extra condition is appended to the item and organization filters, as the
        // log check does to keep only uncalculated rows.
        if (extra != null) {
            filters.add(extra);
        }
        return collect(QueryServiceHelper.query(entity, "cashflowitem", filters.toArray(new QFilter[0])), "cashflowitem");
    }

    private static List<Long> collect(Collection<DynamicObject> rows, String field) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            long id = row.getLong(field);
            // Zero ids are skipped and never reported as an item in use.
            if (id != 0) {
                ids.add(id);
            }
        }
        return new ArrayList<>(ids);
    }

    private static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }
}
