/*
 * Builds the (organization, period) group registry from existing GL vouchers. It reads the
 * organization and period of each matching voucher, collapses them into distinct pairs, and passes
 * them to StatisticDBServiceHelper, which inserts only the groups not yet registered. Deletion is
 * passed straight to the same helper.
 */
package kd.fi.bd.indexing.integrator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.indexing.cdc.StatisticDBServiceHelper;
import kd.fi.bd.model.common.PairTuple;

/**
 * GL凭证的统计维度分组服务：由凭证形成(组织, 期间)分组，供全文索引初始化按分组并行处理
 * <pre>
 * 组织、期间过滤条件：null 表示不过滤
 * </pre>
 */
public class GLStatisticIntegrator {

    private static final String GL_VOUCHER = "gl_voucher";

    private static final String AlgoKey_initOrgPeriodDimGroup = "fi/bd/GLStatisticIntegrator/initOrgPeriodDimGroupFromGLVoucher";

    /**
     * 按现有凭证登记(组织, 期间)分组
     *
     * @return 新登记的分组数量
     */
    public static int initOrgPeriodDimGroupFromGLVoucher(Collection<Long> orgIds, Collection<Long> periodIds) {
        List<QFilter> filters = new ArrayList<>(2);
        // A null argument adds no condition, so passing null for both arguments reads every
        // voucher.
        if (orgIds != null) {
            filters.add(new QFilter("org", "in", orgIds));
        }
        if (periodIds != null) {
            filters.add(new QFilter("period", "in", periodIds));
        }
        // The set collapses vouchers with the same organization and period into one pair. For
        // example, 1,000 vouchers across 3 periods of one organization yield 3 pairs, in the order
        // they are first read.
        Set<PairTuple<Long, Long>> orgPeriodGroups = new LinkedHashSet<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(AlgoKey_initOrgPeriodDimGroup, GL_VOUCHER, "org, period",
                filters.toArray(new QFilter[0]), null)) {
            while (ds != null && ds.hasNext()) {
                Row dataRow = ds.next();
                orgPeriodGroups.add(new PairTuple<>(dataRow.getLong(0), dataRow.getLong(1)));
            }
        }
        return StatisticDBServiceHelper.tryRegisterOrgPeriodDimGroup(orgPeriodGroups);
    }

    /**
     * 删除(组织, 期间)分组的登记
     */
    public static boolean deleteOrgPeriodDimGroup(Collection<Long> orgIds, Collection<Long> periodIds) {
        return StatisticDBServiceHelper.deleteOrgPeriodDimGroup(orgIds, periodIds);
    }
}
