/*
 * Keeps the registry of (organization, period) groups in table t_bd_grp_orgprd, on the reg-text
 * database route. Queries and deletes build their conditions with
 * CDCDBServiceHelper.appendOrgPeriodClause, and the parameters are the two filters joined by
 * concatToArray. Registration inserts only the requested groups that are not already stored.
 * getAvailableOrgPeriodGrp loads all matching groups first and then passes them one at a time to a
 * function supplied by the caller.
 */
package kd.fi.bd.indexing.cdc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.data.IDataValueUtil;

/**
 * 统计维度分组的数据库服务：登记、枚举和删除有业务数据的(组织, 期间)分组
 * (实体 CDCConstant.EN_Grp_OrgPeriod，表 t_bd_grp_orgprd)
 * <pre>
 * 组织、期间过滤条件：null 表示不过滤；空集合表示没有符合条件的分组
 * </pre>
 */
public class StatisticDBServiceHelper {

    private static final Log logger = LogFactory.getLog(StatisticDBServiceHelper.class);

    private static final String AlgoKey_Prefix = "fi/bd/StatisticDBServiceHelper/";

    private static final String SQL_Select_OrgPeriodGrp = "select forgid, fperiodid from t_bd_grp_orgprd where 1=1 ";
    private static final String SQL_Insert_OrgPeriodGrp = "insert into t_bd_grp_orgprd (fid, forgid, fperiodid) values (?, ?, ?)";
    private static final String SQL_Delete_OrgPeriodGrp = "delete from t_bd_grp_orgprd where 1=1 ";

    /**
     * Returns true only for a non-null empty filter. Null means no filter and returns false, so
     * callers return early only when a filter admits nothing.
     */
    private static boolean isEmptyFilter(Collection<Long> filterIds) {
        return filterIds != null && filterIds.isEmpty();
    }

    /**
     * 查询已登记的(组织, 期间)分组，按组织、期间排序
     */
    public static List<PairTuple<Long, Long>> queryOrgPeriodGrp(Collection<Long> filterOrgIds, Collection<Long> filterPeriodIds) {
        List<PairTuple<Long, Long>> result = new ArrayList<>();
        // An empty organization or period filter can match nothing, so no query is sent and an
        // empty list is returned.
        if (isEmptyFilter(filterOrgIds) || isEmptyFilter(filterPeriodIds)) {
            return result;
        }
        String querySQL = CDCDBServiceHelper.appendOrgPeriodClause(SQL_Select_OrgPeriodGrp, filterOrgIds, filterPeriodIds)
                + " order by forgid, fperiodid";
        try (DataSet ds = DB.queryDataSet(AlgoKey_Prefix + "queryOrgPeriodGrp", ExIndexConstant.getRegTextDBRoute(), querySQL,
                IDataValueUtil.concatToArray(filterOrgIds, filterPeriodIds))) {
            while (ds != null && ds.hasNext()) {
                Row dataRow = ds.next();
                result.add(new PairTuple<>(dataRow.getLong(0), dataRow.getLong(1)));
            }
        }
        return result;
    }

    /**
     * 逐个处理已登记的(组织, 期间)分组
     *
     * @param processFunc 处理函数(组织ID, 期间ID)，返回false时停止遍历
     * @return 已交给处理函数的分组数量
     */
    public static int getAvailableOrgPeriodGrp(BiFunction<Long, Long, Boolean> processFunc,
                                               Collection<Long> filterOrgIds, Collection<Long> filterPeriodIds) {
        if (processFunc == null) {
            return 0;
        }
        // 先读出全部分组再处理，处理函数（提交任务）执行期间不占用数据库游标
        List<PairTuple<Long, Long>> orgPeriodGroups = queryOrgPeriodGrp(filterOrgIds, filterPeriodIds);
        int processCnt = 0;
        for (PairTuple<Long, Long> grp : orgPeriodGroups) {
            // The count is raised before the call, so the group on which processFunc returns false
            // is counted too. For example, with 5 groups and false returned on the 2nd, the method
            // returns 2.
            processCnt++;
            if (!processFunc.apply(grp.getKey(), grp.getValue())) {
                break;
            }
        }
        logger.info("getAvailableOrgPeriodGrp: orgs={}, periods={}, available groups={}, processed={}",
                filterOrgIds, filterPeriodIds, orgPeriodGroups.size(), processCnt);
        return processCnt;
    }

    /**
     * 登记(组织, 期间)分组，已登记的分组不重复登记
     *
     * @return 新登记的分组数量
     */
    public static synchronized int tryRegisterOrgPeriodDimGroup(Collection<PairTuple<Long, Long>> orgPeriodGroups) {
        // The lock spans the read of existing groups and the insert, so two calls in this process
        // cannot both insert the same new group.
        if (orgPeriodGroups == null || orgPeriodGroups.isEmpty()) {
            return 0;
        }
        Set<PairTuple<Long, Long>> newGroups = new LinkedHashSet<>(orgPeriodGroups.size());
        Set<Long> orgIds = new HashSet<>();
        Set<Long> periodIds = new HashSet<>();
        for (PairTuple<Long, Long> grp : orgPeriodGroups) {
            // Pairs with a null organization or period are skipped. Copying into new pairs keeps
            // later reset() calls on the caller's pairs from changing this set.
            if (grp != null && grp.getKey() != null && grp.getValue() != null) {
                newGroups.add(new PairTuple<>(grp.getKey(), grp.getValue()));
                orgIds.add(grp.getKey());
                periodIds.add(grp.getValue());
            }
        }
        if (newGroups.isEmpty()) {
            return 0;
        }
        // The existence query uses every organization and every period seen, so it can return
        // combinations that were not requested. removeAll drops only the pairs equal to a
        // requested one. For example, requesting (1,10) and (2,20) queries organizations {1,2}
        // with periods {10,20}; a stored (1,20) comes back but removes nothing.
        newGroups.removeAll(queryOrgPeriodGrp(orgIds, periodIds));
        if (newGroups.isEmpty()) {
            return 0;
        }
        // One global id is generated per new group, and the ids are used in the set's insertion
        // order.
        long[] ids = DB.genGlobalLongIds(newGroups.size());
        List<Object[]> params = new ArrayList<>(newGroups.size());
        int i = 0;
        for (PairTuple<Long, Long> grp : newGroups) {
            params.add(new Object[] { ids[i++], grp.getKey(), grp.getValue() });
        }
        DB.executeBatch(ExIndexConstant.getRegTextDBRoute(), SQL_Insert_OrgPeriodGrp, params);
        logger.info("tryRegisterOrgPeriodDimGroup: new groups={}", newGroups);
        return newGroups.size();
    }

    /**
     * 删除(组织, 期间)分组的登记
     */
    public static boolean deleteOrgPeriodDimGroup(Collection<Long> filterOrgIds, Collection<Long> filterPeriodIds) {
        if (isEmptyFilter(filterOrgIds) || isEmptyFilter(filterPeriodIds)) {
            return false;
        }
        // Returns what DB.execute reports, and also returns false without touching the table when
        // either filter is an empty collection.
        return DB.execute(ExIndexConstant.getRegTextDBRoute(),
                CDCDBServiceHelper.appendOrgPeriodClause(SQL_Delete_OrgPeriodGrp, filterOrgIds, filterPeriodIds),
                IDataValueUtil.concatToArray(filterOrgIds, filterPeriodIds));
    }
}
