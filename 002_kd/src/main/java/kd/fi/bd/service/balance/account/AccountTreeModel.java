/*
 * Builds, for a set of organisations, an account chart, and a period, the flat list of account
 * rows {id, masterid, parent id, org} that make up the account tree effective at the period's end
 * date. The constructor optionally narrows the accounts by the caller's account filter, widens
 * that set to descendants and, unless only leaf balances are wanted, to ancestors, then calls
 * getData. getData loads account versions per org through either one SQL route or per-org ORM
 * queries, groups them by account number, and resolves parents from the long number. The result is
 * exposed as a row list, an Algo DataSet, or a map keyed by org and master id.
 */
package kd.fi.bd.service.balance.account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.AccountVersionUtil;

public class AccountTreeModel {
    private final static Log LOG = LogFactory.getLog(AccountTreeModel.class);
    /**
     * Column layout of getTreeDataSet; the order must match the Object[] rows built at the end of
     * getData: account id, master id, parent account id, org id.
     */
    private RowMeta rowMeta = new RowMeta(new String[]{"id", "masterid", "parent", "org"},
        new DataType[]{DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType});

    /**
     * Account view properties that parseAccFilter can translate into SQL columns; any other
     * property forces the per-org ORM query path.
     */
    private final String[] acctFields = new String[]{"id", "masterid", "number"};

    /**
     * Stays null when the constructor receives a null param; otherwise holds the rows produced by
     * getData.
     */
    private List<Object[]> accountTreeData;

    /**
     * Master ids of the filter-matched accounts and all their descendants; stays empty when no id,
     * number or masterid filter is given.
     */
    private Set<Long> filterAccountIds = new HashSet<>(50);

    /**
     * Holds account ids from the bd_accountview query when isSpecialAccount is set, and ids from
     * the final tree rows otherwise.
     */
    private Set<Object> displayAccountIds = new HashSet<>(10);

    public List<Object[]> getAccountTreeData() {
        return accountTreeData;
    }

    public Set<Long> getFilterAccountIds() {
        return filterAccountIds;
    }

    public Set<Object> getDisplayAccountIds() {
        return displayAccountIds;
    }

    public AccountTreeModel(Long[] orgIds, long accountTableId, long periodId, QueryParam param) {
        if (param == null) {
            return;
        }
        List<Object[]> data;
        // The narrowing branch runs only when the filter touches id, number or masterid at the top
        // level or in a nested filter; any other filter is ignored and the whole chart is loaded.
        if (param.getAccountFilter() != null && existAccIdFilter(param.getAccountFilter())) {
            QFilter qfilter = new QFilter("accounttable", "=", accountTableId);
            // First pass only collects the account numbers that the caller's filter hits within
            // this chart.
            DynamicObjectCollection coll = QueryServiceHelper.query("bd_accountview", "id,masterid,number",
                    new QFilter[]{qfilter, param.getAccountFilter()});
            Set<String> accountNumbers = new HashSet<>();
            for (DynamicObject obj : coll) {
                accountNumbers.add(obj.getString("number"));
            }
            // Second pass reloads every account in the chart carrying one of those numbers, so all
            // versions of a matched account are picked up, not only those the filter hit.
            qfilter.and(new QFilter("number", "in", accountNumbers));
            coll = QueryServiceHelper.query("bd_accountview", "id,masterid,parent", qfilter.toArray());

            if (param.isSpecialAccount()) {
                //如果是取特殊科目模型，即新增组织树，则科目filter必为后台计算的比如一个科目标签，则displayAccountIds为所有命中这个过滤条件的科目
                for (DynamicObject obj : coll) {
                    displayAccountIds.add(obj.getLong("id"));
                }
            }

            // Descendants are gathered recursively, so a filter on a parent account pulls in its
            // whole subtree by master id.
            filterAccountIds = getAllLeafAccount(coll);
            Set<Long> masterIdSet = filterAccountIds;
            // When only leaf balances are wanted, masterIdSet is the same object as
            // filterAccountIds; otherwise it becomes a separate set holding ancestor master ids
            // plus the subtree.
            if (!param.isOnlyLeafAcctBal()) {
                masterIdSet = getMasterIds(getParentIds(coll));
                masterIdSet.addAll(filterAccountIds);
            }
            // The final load is restricted by master id, which getData turns into a c.fmasterid
            // SQL condition unless the set is empty.
            qfilter = new QFilter("masterid", "in", masterIdSet);
            data = getData(orgIds, accountTableId, periodId, qfilter);
        } else {
            data = getData(orgIds, accountTableId, periodId, null);
        }
        accountTreeData = data;
        //如果不是新增组织树，则科目filter为前台选择的，则显示科目必为前台选择的
        if (!param.isSpecialAccount()) {
            for (Object[] row : data) {
                displayAccountIds.add(row[0]);
            }
        }
    }

    /**
     * Wraps the current rows without copying them, so later changes to accountTreeData are visible
     * to a DataSet created afterwards.
     */
    public DataSet getTreeDataSet() {
        return Algo.create(this.getClass().getName()).createDataSet(accountTreeData.iterator(), rowMeta);
    }

    /**
     * Returns true if the top-level property, or the property of any filter returned by
     * getNests(true), equals id, number or masterid, ignoring case.
     */
    private boolean existAccIdFilter(QFilter accFilter) {
        String property = accFilter.getProperty();
        if (property.equalsIgnoreCase("id")
                || property.equalsIgnoreCase("number")
                || property.equalsIgnoreCase("masterid")
            ) {
            return true;
        }
        List<QFilter.QFilterNest> nests = accFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            String prop = nest.getFilter().getProperty();
            if (prop.equalsIgnoreCase("id")
                    || prop.equalsIgnoreCase("number")
                    || prop.equalsIgnoreCase("masterid")
                ) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将AccountFilter转化为QFilter的拼接字符串，若accountFilter中字段存在不支持的科目视图字段，则返回null
     */
    private String parseAccFilter(QFilter accFilter) {
        // Rewrites property names in place, which is why getData passes a copy rather than the
        // caller's filter.
        List<String> accList = Arrays.asList(acctFields);
        String property = accFilter.getProperty();
        // A null return tells getData to use the per-org ORM query instead of the SQL route.
        if (!accList.contains(property) || isEmptyCollection(accFilter))
            return null;
        // For example "masterid" becomes "c.fmasterid", the column of the T_BD_ACCOUNT alias c
        // used in the SQL built by queryAccount.
        property = addF_Id(property);
        accFilter.__setProperty(property);
        List<QFilter.QFilterNest> nests = accFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            String prop = nestFilter.getProperty();
            if (!accList.contains(prop) || isEmptyCollection(accFilter))
                return null;
            prop = addF_Id(prop);
            nestFilter.__setProperty(prop);
        }
        // The filter's string form is appended directly after AND in the SQL where clause.
        return accFilter.toString();
    }

    /**
     * Treats an empty or null collection value as untranslatable, and also any number filter whose
     * value is a single String.
     */
    @SuppressWarnings("unchecked")
    private boolean isEmptyCollection(QFilter accFilter) {
        String prop = accFilter.getProperty();
        Object valObj = accFilter.getValue();
        if ("number".equalsIgnoreCase(prop)) {
            return valObj instanceof String;
        }
        if (valObj instanceof Collection) {
            Collection<?> setId = (Collection) accFilter.getValue();
            return setId == null || setId.isEmpty();
        }
        return false;
    }

    private String addF_Id(String property) {
        property = "c." + "f" + property;
        return property;
    }

    /**
     * Returns the master ids of the given accounts plus those of all accounts below them, found
     * level by level.
     */
    private Set<Long> getAllLeafAccount(final DynamicObjectCollection parents) {
        Set<Long> accountIdSet = new HashSet<>(64);
        Set<Long> pSet = new HashSet<>();
        // Both id and master id go into the parent lookup set, so children are found whichever of
        // the two their parent field stores.
        for (DynamicObject p : parents) {
            long masterId = p.getLong("masterid");
            accountIdSet.add(masterId);
            pSet.add(masterId);
            pSet.add(p.getLong("id"));
        }
        // This query has no chart filter, so children are matched only by parent value.
        QFilter qFilter = new QFilter("parent", "in", pSet);
        DynamicObjectCollection accColl =
                QueryServiceHelper.query("bd_accountview", "id,masterid", qFilter.toArray());
        // Recursion stops at the first level that returns no children.
        if (!accColl.isEmpty()) {
            accountIdSet.addAll(getAllLeafAccount(accColl));
        }
        return accountIdSet;
    }

    /**
     * Maps account ids to their master ids; an empty input returns an empty set without querying.
     */
    private Set<Long> getMasterIds(Set<Long> accountIdSet) {
        if (accountIdSet.isEmpty()) {
            return new HashSet<>(0);
        }
        DynamicObjectCollection accColl = QueryServiceHelper.query("bd_accountview", "id,masterid",
                new QFilter("id", "in", accountIdSet).toArray());
        Set<Long> masterIdSet = new HashSet<>(accColl.size());
        for (DynamicObject account : accColl) {
            masterIdSet.add(account.getLong("masterid"));
        }
        return masterIdSet;
    }

    /**
     * Returns the ids of every ancestor of the given accounts by walking up parent links one query
     * per level; a parent of 0 marks a root and is skipped.
     */
    private Set<Long> getParentIds(DynamicObjectCollection accounts) {
        Set<Long> parentIdSet = new HashSet<>(64);
        for (DynamicObject account : accounts) {
            long parentId = account.getLong("parent");
            if (parentId != 0L) {
                parentIdSet.add(parentId);
            }
        }
        if (!parentIdSet.isEmpty()) {
            DynamicObjectCollection accColl =
                    QueryServiceHelper.query("bd_accountview", "id,masterid,parent", new QFilter("id", "in", parentIdSet).toArray());
            parentIdSet.addAll(getParentIds(accColl));
        }
        return parentIdSet;
    }

    /**
     * The account filter, when present, is expected to be the masterid condition built by the
     * constructor; a null filter loads the whole chart.
     */
    private List<Object[]> getData(Long[] orgIds, long accountTableId, long periodId, QFilter accountFilter){
        DynamicObject period =
                QueryServiceHelper.queryOne("bd_period", "enddate",
                        new QFilter("id", "=", periodId).toArray());
        //period可能为空，此时返回空的科目数据
        List<Object[]> accountData = new ArrayList<>(64);
        // Without an end date no version can be chosen, so an empty list is returned and the tree
        // is empty.
        if (period == null) {
            return accountData;
        }
        Map<String, AccountTreeNode> accountNodeMap;
        String accFilterStr = null;
        if (accountFilter != null) {
            accFilterStr = parseAccFilter(accountFilter.copy());
        }
        // The batched SQL route is used for zero or several orgs when the filter translates; a
        // single org, or an untranslatable filter, goes through queryAccount with the QFilter.
        if ((accountFilter == null || accFilterStr != null) && (orgIds.length != 1)) {
            accountNodeMap = queryAccount(orgIds, period, accountTableId, accFilterStr);
        } else {
            // 仅一个组织或存在筛选字段为视图字段时按组织逐个查询科目视图
            accountNodeMap = queryAccount(orgIds, accountFilter, period, accountTableId);
        }

        // First pass links each account to its parent within the same org: the parent number from
        // the long number is looked up among the loaded nodes, and the parent's id for that org is
        // stored.
        for (Map.Entry<String, AccountTreeNode> entry : accountNodeMap.entrySet()) {
            AccountTreeNode node = entry.getValue();
            Map<Long, String> orgToPnumberMap = node.getOrgToPnumberMap();
            if (null != orgToPnumberMap) {
                for (Map.Entry<Long, String> entryPnumber : orgToPnumberMap.entrySet()) {
                    long orgId = entryPnumber.getKey();
                    String pNumber = entryPnumber.getValue();
                    if (pNumber != null) {
                        AccountTreeNode pnode = accountNodeMap.get(pNumber);
                        if (null != pnode) {
                            // If the parent account exists in the tree but not for this org, the
                            // parent id is stored as null, which the row then carries as a root.
                            node.setOrgToPidMap(orgId, pnode.orgToObjsMap.get(orgId) == null ? null : (Long)pnode.orgToObjsMap.get(orgId)[0]);
                        }
                    }
                }
            }
        }

        // Second pass flattens nodes into one row per account per org, in rowMeta column order.
        for (Map.Entry<String, AccountTreeNode> entry : accountNodeMap.entrySet()) {
            AccountTreeNode node = entry.getValue();
            for (Map.Entry<Long, Object[]> entryObj : node.getOrgToObjsMap().entrySet()) {
                long orgId = entryObj.getKey();
                Object[] objs = entryObj.getValue();
                accountData.add(new Object[]{objs[0], objs[1], node.getOrgToPidMap() == null ? null : node.getOrgToPidMap().get(orgId), orgId});
            }
        }

        return accountData;
    }

    /**
     * Loads account versions valid at the period end date with two SQL queries against the gl
     * route: one through the use-org table for the requested orgs, one for accounts matched by
     * control strategy and status.
     */
    private Map<String, AccountTreeNode> queryAccount(Long[] orgIds,
                                    DynamicObject period, long accountTableId, String accFilterStr) {
        Map<String, AccountTreeNode> numberToNodeMap = new HashMap<>(64);

        StringBuilder baseFilter = new StringBuilder();
        // Produces " c.faccounttableid=? AND c.fstartdate<=? AND c.fenddate>=?"; both date
        // placeholders take the period end date, selecting the version in force on that day.
        baseFilter.append(" c.f").append("accounttable").append("id").append("=").append("?");
        baseFilter.append(" AND c.f").append("startdate").append("<=").append("?");
        baseFilter.append(" AND c.f").append("enddate").append(">=").append("?");
        if (accFilterStr != null) {
            baseFilter.append(" AND ").append(accFilterStr);
        }

        List<Object> baseParamObjs = new ArrayList<>(16);
        baseParamObjs.add(accountTableId);
        baseParamObjs.add(period.getDate("enddate"));
        baseParamObjs.add(period.getDate("enddate"));

        // 按使用组织查询科目
        StringBuilder baseFields = new StringBuilder();
        baseFields.append(" c.fid id, c.fmasterid masterid, c.fnumber number, c.flongnumber longnumber, c.fparentid parentid ");
        StringBuilder sql = new StringBuilder();
        // Each row carries the org it is used by, so the same account number can yield different
        // ids per org.
        sql.append("SELECT u.fuseorgid orgid, ").append(baseFields)
            .append(" FROM T_BD_ACCOUNT_U AS u INNER JOIN T_BD_ACCOUNT AS c ON u.fdataid = c.fid WHERE ")
            .append(baseFilter).append(" AND u.fuseorgid IN (");

        // One placeholder per org id; the org ids follow the three base parameters in the same
        // order.
        for (int j = 0; j < orgIds.length; j++) {
            sql.append((j > 0 ? ",?" : "?"));
        }
        sql.append(")");
        List<Object> unitParams = new ArrayList<>();
        unitParams.addAll(baseParamObjs);
        unitParams.addAll(Arrays.asList(orgIds));
        try (DataSet dataSet = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of("gl"), sql.toString(),
                unitParams.toArray(new Object[0]))) {
            for (Row row : dataSet) {
                buildAccountTreeMap(row.getLong("orgid"), row, numberToNodeMap);
            }
        }

        // The builder is reused for the second query.
        sql.setLength(0);
        // This query has no org column, so each matching account is added to every requested org
        // below.
        sql.append("SELECT ").append(baseFields)
                .append(" FROM T_BD_ACCOUNT AS c WHERE c.fctrlstrategy = '5' AND c.fstatus = 'C' AND")
                .append(baseFilter);

        try (DataSet dataSet =
                     DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of("gl"), sql.toString(),
                             baseParamObjs.toArray(new Object[0]))) {
            for (Row row : dataSet) {
                // If the same number was already loaded for an org by the first query, this row
                // replaces that org's entry in the node.
                for (Long orgId : orgIds) {
                    buildAccountTreeMap(orgId, row, numberToNodeMap);
                }
            }
        }
        return numberToNodeMap;
    }

    /**
     * Per-org ORM query: each org gets its own base-data visibility filter combined with the
     * caller's filter, chart and period end date.
     */
    private Map<String, AccountTreeNode> queryAccount(Long[] orgIds, QFilter accountFilter,
                                                      DynamicObject period, long accountTableId) {
        Map<String, AccountTreeNode> numberToNodeMap = new HashMap<>(64);
        for (long orgId : orgIds) {
            // Base-data filtering decides which accounts the org may use, instead of the explicit
            // use-org join of the SQL route.
            QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
            baseFilter = baseFilter.and(accountFilter);
            baseFilter.and(new QFilter("accounttable", "=", accountTableId));
            baseFilter.and(new QFilter("startdate", "<=", period.getDate("enddate")));
            baseFilter.and(new QFilter("enddate", ">=", period.getDate("enddate")));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "bd_accountview",
                "id,masterid,number,longnumber longnumber",
                baseFilter.toArray(),
                null)) {
                for (Row row : dataSet) {
                    buildAccountTreeMap(orgId, row, numberToNodeMap);
                }
            }
        }
        return numberToNodeMap;
    }

    /**
     * Nodes are keyed by account number, so versions of one number across orgs share a single node
     * with one entry per org.
     */
    private void buildAccountTreeMap(long orgId, Row row, Map<String, AccountTreeNode> numberToNodeMap) {
        String number = row.getString("number");
        AccountTreeNode treeNode = numberToNodeMap.computeIfAbsent(number, (x) -> {
            return new AccountTreeNode();
        });
        treeNode.buildAccountTreeNode(orgId, row);
        numberToNodeMap.put(row.getString("number"), treeNode);
    }

    /**
     * Per-number holder of each org's account id, master id and parent number, and of the parent
     * id resolved later by getData.
     */
    static class AccountTreeNode {
        private String number;

        /**
         * Org id to the parent's account number; orgs whose account has no parent segment have no
         * entry.
         */
        private Map<Long, String> orgToPnumberMap = new HashMap<>(16);

        /**
         * Org id to {id, masterid, parent number}; a later row for the same org overwrites the
         * earlier one.
         */
        private Map<Long, Object[]> orgToObjsMap = new HashMap<>(16);

        /**
         * Filled only by getData's first pass; orgs without a resolved parent have no entry and
         * yield a null parent.
         */
        private Map<Long, Long> orgToPidMap = new HashMap<>(16);

        private AccountTreeNode() {
        }

        private void buildAccountTreeNode(long orgId, Row row) {
            this.number = row.getString("number");
            String longNumber = row.getString("longnumber");
            // The parent number is the second-last segment of the long number; for example
            // "1001_100101" splits into two parts and gives parent number "1001".
            String[] numbers = longNumber.split("_");
            String parentNumber = null;
            // A single-segment long number means a top-level account, so no parent number is
            // recorded.
            if (numbers.length > 1) {
                int parentLen = numbers.length;
                parentNumber = numbers[parentLen - 2];
                this.orgToPnumberMap.put(orgId, parentNumber);
            }

            Object[] objs = new Object[]{row.getLong("id"), row.getLong("masterid"),
                    parentNumber};
            this.orgToObjsMap.put(orgId, objs);
        }

        public String getNumber() {
            return number;
        }

        public Map<Long, String> getOrgToPnumberMap() {
            return orgToPnumberMap;
        }

        public Map<Long, Object[]> getOrgToObjsMap() {
            return orgToObjsMap;
        }

        public Map<Long, Long> getOrgToPidMap() {
            return orgToPidMap;
        }

        public void setOrgToPidMap(Long orgId, Long pid) {
            this.orgToPidMap.put(orgId, pid);
        }

    }

    /**
     * Value key pairing an org with an account master id, used by toMap; equality and hash use
     * both fields.
     */
    public static class OrgAccMidKey {
        private long orgId;
        private long accMasterId;

        public OrgAccMidKey(long orgId, long accMasterId) {
            this.orgId = orgId;
            this.accMasterId = accMasterId;
        }

        public long getOrgId() {
            return orgId;
        }

        public long getAccMasterId() {
            return accMasterId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            OrgAccMidKey that = (OrgAccMidKey) o;
            return orgId == that.orgId && accMasterId == that.accMasterId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(orgId, accMasterId);
        }
    }

    /**
     * Account id and its parent account id for one org; the parent id is null for top-level
     * accounts.
     */
    public static class AccountParentRelation {
        private long accountId;
        private Long parentAccId;

        public AccountParentRelation(long accountId, Long parentAccId) {
            this.accountId = accountId;
            this.parentAccId = parentAccId;
        }

        public long getAccountId() {
            return accountId;
        }

        public Long getParentAccId() {
            return parentAccId;
        }
    }

    /**
     * Indexes the tree rows by org and master id for lookups of account id and parent.
     */
    public Map<OrgAccMidKey, AccountParentRelation> toMap() {
        // An empty tree, or the null data left by a null param, yields an immutable empty map.
        if (CollectionUtils.isEmpty(this.accountTreeData)) {
            return Collections.emptyMap();
        }
        Map<OrgAccMidKey, AccountParentRelation> result = new HashMap<>(this.accountTreeData.size());
        for (Object[] entry : this.accountTreeData) {
            long orgId = (long)entry[3];
            long accMasterId = (long)entry[1];
            OrgAccMidKey key = new OrgAccMidKey(orgId, accMasterId);
            // Two rows for the same org and master id would make the lookup ambiguous, so all rows
            // are logged and a KDBizException is thrown.
            if (result.containsKey(key)) {
                String errMsg = "logic error, there is duplicate entry for org:" + orgId + "account master id:" + accMasterId;
                AccountTreeModel.LOG.error(errMsg + "detail data as below:" +
                        String.join("\n", this.accountTreeData.stream().map(x -> StringUtils.join(x)).collect(Collectors.toList())));
                throw new KDBizException(errMsg);
            }
            // Column 0 is the account id and column 2 the parent id, which may be null.
            result.put(key,
                    new AccountParentRelation((long)entry[0], (Long)entry[2]) );
        }
        return result;
    }
}
