/*
 * Resolves cash flow item ids for an account entry by matching preset cash flow configuration
 * (gl_presetcashflowitem) on account long number, debit/credit direction, item type and assist
 * values. getCashFlowItemIds handles one account: getCashFlowItemId queries the presets, joins the
 * assist values in with joinFlex and scores each row. batchGetCashFlowItemIds handles many
 * parameters against a cached PresetCashFlowTable, picking rows with matchByAssGrp. Both paths get
 * their preset ids from getUsedPresetIds, which gathers presets created by the org and its
 * superiors, the nearest org winning on duplicate group long numbers. Both then turn the chosen
 * cash flow long number into a leaf item id under the org's base-data filter.
 */
package kd.bos.ext.fi.ai;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapCommonLocalCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowDataRow;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.FlexValueReader;

/**
 * Static-only helper; the private constructor blocks instances, and all cached data lives in
 * DapCommonLocalCache instances built per call from cache keys.
 */
public class PresetCashItemUtil {
    /**
     * 根节点
     */
    public static final String ROOTKEY = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    /**
     * MAINITEM and SUPPITEM are the keys of the map returned by getCashFlowItemIds.
     */
    public static final String MAINITEM = "mainitem";
    public static final String SUPPITEM = "suppitem";
    /**
     * FILTERKEY, PRESETIDS and PRESETDATAMAP are entry keys inside the local caches, not field
     * names.
     */
    public static final String FILTERKEY = "filterkey";
    public static final String PRESETIDS = "presetids";
    public static final String PRESETDATAMAP = "presetDataMap";
    public static final String CREATEORG = "createorg";
    public static final String ISLEAF = "isleaf";
    public static final String ID = "id";
    public static final String CASHFLOWITEM_ENTITY = "gl_cashflowitem";
    public static final String ACCOUNT_ENTITY = "bd_accountview";
    public static final String ASSIST_ENTRY = "checkitementry";
    public static final String ASSIST_ITEM = "asstactitem";
    public static final String LONGNUMBER = "longnumber";
    public static final String ASSGRP = "assgrp";

    /**
     * 主要现金流量项目
     */
    public static final String MASTER_ITEM = "1";
    /**
     * 计划现金流量
     */
    public static final String SCHEDULE_ITEM = "2";
    /**
     * 补充资料
     */
    public static final String SUPPLEMENTARY_ITEM = "3";

    /**
     * Cache scoped to one org and account table; getPresetCashFlowTable stores the grouped preset
     * rows here.
     */
    private static DapCommonLocalCache getPresetLocalCache(final long org, final long accountTable) {
         return new DapCommonLocalCache(LocalCacheKey.getCacheKey(CacheKeyPrefix.GL_PRESET_CASHFLOW,  org, accountTable));
    }

    /**
     * One cache per prefix, shared by every org; the maps stored in it carry the org (and account
     * table) in their own keys.
     */
    private static DapCommonLocalCache getLocalCacheByCacheKeyPrefix(CacheKeyPrefix cacheKeyPrefix) {
        return new DapCommonLocalCache(LocalCacheKey.getCacheKey(cacheKeyPrefix));
    }

    private PresetCashItemUtil() {

    }

    /**
     * 获取现金流量项目的基础资料过滤条件（按组织缓存）
     * @param orgId 组织ID
     */
    private static QFilter getFilter(long orgId) {
        // The cache holds one map of org id to filter; all three branches return the filter for
        // orgId, and the two miss branches build it and write the map back under FILTERKEY.
        DapCommonLocalCache cache = getLocalCacheByCacheKeyPrefix(CacheKeyPrefix.GL_PRESET_CASHFLOW_FILTERKEY);
        Map<Long, QFilter> filterMap = (Map) cache.get(FILTERKEY);
        QFilter filter;
        if (filterMap == null) {
            filterMap = new HashMap<>();
            filter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
            filterMap.put(orgId, filter);
            cache.put(FILTERKEY, filterMap);
        } else if (filterMap.containsKey(orgId)) {
            filter = filterMap.get(orgId);
        } else {
            filter = BaseDataServiceHelper.getBaseDataFilter(CASHFLOWITEM_ENTITY, orgId);
            filterMap.put(orgId, filter);
            cache.put(FILTERKEY,filterMap);
        }
        return filter;
    }

    /**
     * Same caching pattern as getFilter, but keyed by org and account table, holding the result of
     * getUsedPresetIds.
     */
    private static List<Object> getPresetIds(long orgId, long accttableId) {
        DapCommonLocalCache cache = getLocalCacheByCacheKeyPrefix(CacheKeyPrefix.GL_PRESET_CASHFLOW_PRESETIDS);
        List<Object> presetItemIds;
        Map<String, List<Object>> ids_map = (Map) cache.get(PRESETIDS);
        // E.g. org 100 and account table 7 give the key "100_7".
        String key1 =  String.valueOf(orgId) + '_' + String.valueOf(accttableId);
        if(ids_map == null){
            ids_map = new HashMap<>();
            presetItemIds = getUsedPresetIds(orgId,accttableId);
            ids_map.put(key1, presetItemIds);
            cache.put(PRESETIDS, ids_map);
        } else if (ids_map.containsKey(key1)) {
            presetItemIds = ids_map.get(key1);
        } else {
            presetItemIds = getUsedPresetIds(orgId, accttableId);
            ids_map.put(key1, presetItemIds);
            cache.put(PRESETIDS, ids_map);
        }
        return presetItemIds;
    }

    /**
     * 获取使用组织及其所有上级组织的ID
     *
     * @param isIncludeCurOrg 是否包含使用组织
     */
    public static List<Long> getAllSuperiorOrgIds(Object useorgId, boolean isIncludeCurOrg) {
        // Going through String.valueOf lets a Long, Integer or numeric String be passed;
        // non-numeric input throws NumberFormatException.
        long orgid = Long.parseLong(String.valueOf(useorgId));
        // The returned list is ordered by level and, when the org is added, ends with the org
        // itself; getUsedPresetIds relies on that order.
        List<Long> ids = getAllSuperiorOrgIdsOrderByLevel(orgid);
        if (isIncludeCurOrg) {
            if (!ids.contains(orgid)) {
                ids.add(orgid);
            }
        } else {
            if (ids.contains(orgid)) {
                // Comparison is by value because the lambda's Long is unboxed against the
                // primitive orgid.
                ids.removeIf(id -> id == orgid);
            }
        }
        return ids;
    }

    /**
     * 通过组织架构的长编码, 按层级获取组织的上级ID
     */
    private static List<Long> getAllSuperiorOrgIdsOrderByLevel(long orgid) {
        // An org id of 0 has no structure entry, so an empty list is returned without querying.
        List<Long> ids = new ArrayList<>();
        if (orgid == 0L) {
            return ids;
        }

        //查询组织架构
        QFilter f2 = new QFilter("view.number", "=", "10");
        QFilter f3 = new QFilter("org", "=", orgid);
        String longNumber = null;
        try (DataSet ds = QueryServiceHelper.queryDataSet(PresetCashItemUtil.class.getName(), "bos_org_structure", "longnumber",
                new QFilter[]{f2, f3}, null)) {
            // Only the first matching structure row is read; if the org is absent from the view,
            // longNumber stays null and an empty list results.
            if (ds.hasNext()) {
                Row row = ds.next();
                longNumber = row.getString("longnumber");
            }
        }

        // A long number starting with "!" is treated as unusable, as is a blank one.
        if (longNumber == null || StringUtils.isBlank(longNumber) || longNumber.indexOf("!") == 0) {
            return ids;
        }
        // The long number lists org numbers separated by "!", ending with the org itself; dropping
        // the last segment leaves the superiors, e.g. "A!B!C" gives ["A", "B"].
        String[] numbers = StringUtils.substringBeforeLast(longNumber, "!").split("!");

        QFilter numberFilter = new QFilter("org.number", "in", numbers);
        try (DataSet ds1 = QueryServiceHelper.queryDataSet(PresetCashItemUtil.class.getName(),
                "bos_org_structure", "org", new QFilter[]{f2, numberFilter}, "level")) {
            while (ds1.hasNext()) {
                Row row = ds1.next();
                ids.add(row.getLong("org"));
            }
        }
        return ids;
    }

    /**
     * Same as the three-argument form with no group long number restriction.
     */
    public static List<Object> getUsedPresetIds(Object curOrg, Object accounttableId) {
        return getUsedPresetIds(curOrg, accounttableId, null);
    }

    /**
     * 获取当前组织可用的预设现金流量项目
     */
    public static List<Object> getUsedPresetIds(Object curOrg, Object accounttableId, String groupLongNumber) {
        // When groupLongNumber is null the filter stays null and is passed in the filter array as
        // such.
        QFilter groupLongNumberFilter = null;
        if (groupLongNumber != null) {
            groupLongNumberFilter = new QFilter("group.longnumber", QCP.equals, groupLongNumber);
        }
        //查询组织所有上级
        List<Object> ids = new ArrayList<>();
        List<Long> porgids = getAllSuperiorOrgIds(curOrg, true);
        //将现金流量项目按照组织分组存放
        Map<Long, List<Map<String, Object>>> info = new HashMap<>();

        // Starting from ROOTKEY, this gets every cash flow item created by the org chain and
        // visible to curOrg; with none, no preset can apply, so the preset query is skipped.
        List<Object> itemids = getLeafNodes(ROOTKEY, porgids, curOrg);
        if (itemids.isEmpty()) {
            return ids;
        }
        //查询所有上级组织预制数据
        QFilter qorg = new QFilter(CREATEORG, QCP.in, porgids);
        QFilter qtable = new QFilter("accounttable", QCP.equals, accounttableId);
        QFilter qids = new QFilter("group", QCP.in, itemids);
        // Presets must be created by an org in the chain, belong to the account table, and point
        // at one of the items found above.
        try (DataSet ds1 = QueryServiceHelper.queryDataSet("fi.gl.PersetAccountList", "gl_presetcashflowitem",
                "id,createorg,group.longnumber,group.id", new QFilter[]{qorg, qtable, qids, groupLongNumberFilter}, null)) {
            //按照组织分组存放对应的id及longnumber
            while (ds1.hasNext()) {
                Row row = ds1.next();
                long id = row.getLong("id");
                long orgId =  row.getLong(CREATEORG);
                String longnumber = row.getString("group.longnumber");
                long groupId = row.getLong("group.id");
                // Rows are grouped by creating org so the loop below can visit orgs nearest first.
                List<Map<String, Object>> curOrgItemInfoList = info.get(orgId);
                if (curOrgItemInfoList == null) {
                    curOrgItemInfoList = new ArrayList<>();
                }
                Map<String, Object> m = new HashMap<>();
                m.put(ID, id);
                m.put(LONGNUMBER, longnumber);
                m.put("groupId", groupId);
                curOrgItemInfoList.add(m);
                info.put(orgId, curOrgItemInfoList);
                //将所有的预设ID放入返回的集合
                ids.add(id);
            }
        }

        //动态将使用组织下的所有上级组织预设现金流量项目过滤，当上级组织预设现金流量项目与自身项目存在
        //相同的项目时，走就近原则使用自身项目，否则，使用上级组织的
        Set<String> usedNumber = new HashSet<>();
        List<Object> removeIds = new ArrayList<>();
        // Walking the org list backwards visits the org itself first, then superiors nearest
        // first; the first preset seen for a group long number is kept and later ones are dropped.
        // E.g. chain [P, C], P has preset 11 and C has preset 22 for group "1001": C marks "1001",
        // so 11 is removed and 22 stays. A second preset with the same long number in the same org
        // is dropped too.
        for (int i = porgids.size() - 1; i >= 0; i--) {
            Long orgid = porgids.get(i);
            List<Map<String, Object>> curOrgItemInfoList = info.get(orgid);
            if (curOrgItemInfoList != null) {
                for (Map<String, Object> map : curOrgItemInfoList) {
                    // String.valueOf turns a null long number into "null", so such rows are also
                    // deduplicated against each other.
                    String longnumber = String.valueOf(map.get(LONGNUMBER));
                    if (usedNumber.contains(longnumber)) {
                        long id = (long) map.get(ID);
                        removeIds.add(id);
                    } else {
                        usedNumber.add(longnumber);
                    }
                }
            }
        }
        // Both lists hold boxed Long values, so removeAll matches by value.
        ids.removeAll(removeIds);
        return ids;
    }

    /**
     * 获取当前组织可以使用的现金流量项目ID
     */
    public static List<Object> getLeafNodes(Object curNodeid, List<Long> porgids, Object curOrg) {
        // Despite its name, no leaf filter is applied; the result is every item created by porgids
        // that is also visible to curOrg, optionally under curNodeid.
        List<Object> ids = new ArrayList<>();
        //根据当前节点过滤获取所有子孙节点
        QFilter qlongnumber = null;
        QFilter qorg = new QFilter(CREATEORG, QCP.in, porgids);
        if (!ROOTKEY.equals(curNodeid)) {
            // If curNodeid has no matching item, qlongnumber stays null and the subtree
            // restriction is not applied.
            DynamicObject item = QueryServiceHelper.queryOne(CASHFLOWITEM_ENTITY, LONGNUMBER, new QFilter("id", QCP.equals, curNodeid).toArray());
            if (item != null) {
                // Prefix match: any long number beginning with the node's long number, the node
                // itself included.
                qlongnumber = new QFilter(LONGNUMBER, QCP.like, item.getString(LONGNUMBER) + '%');
            }
        }
        // The base-data filter decides which items curOrg may use; their long numbers are
        // collected first and then used as an IN filter on the second query.
        QFilter qids = BaseDataServiceHelper.getBaseDataFilter(CASHFLOWITEM_ENTITY, Long.parseLong(String.valueOf(curOrg)));
        Set<String> usefulNumber = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("fi.gl.PersetAccountList", CASHFLOWITEM_ENTITY, LONGNUMBER,
                new QFilter[]{qids}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String longnumber = row.getString(LONGNUMBER);
                usefulNumber.add(longnumber);
            }
        }
        QFilter quseLongnumber = new QFilter(LONGNUMBER, QCP.in, usefulNumber);

        QFilter[] filters = new QFilter[]{qorg, qlongnumber, quseLongnumber};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("fi.gl.PersetAccountList", CASHFLOWITEM_ENTITY, ID, filters, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long id = row.getLong(ID);
                ids.add(id);
            }
        }
        return ids;
    }

    public static Map<String, Long> getCashFlowItemIds(DynamicObject acct, long assgrp, String direction, long orgId) {
        String dc;
        // Only "debitlocal" maps to debit "1"; every other value, null included, is treated as
        // credit "-1".
        if ("debitlocal".equals(direction)) {
            dc = "1";
        } else {
            dc = "-1";
        }
        String acctkey = "entryentity.account";
        // Preset ids and the base-data filter both come from the local caches, so repeated calls
        // for the same org and table skip those queries.
        List<Object> presetItemIds = getPresetIds(orgId,acct.getLong("accounttable_id"));
        QFilter filter = getFilter(orgId);

        List<Long> orgIds = new ArrayList<>();
        // Each type is resolved independently and yields 0 when nothing matches.
        long mainItem = getCashFlowItemId(acct, acctkey, orgIds, MASTER_ITEM, presetItemIds, filter, dc, assgrp);
        long supItem = getCashFlowItemId(acct, acctkey, orgIds, SUPPLEMENTARY_ITEM, presetItemIds, filter, dc, assgrp);
        Map<String, Long> result = new HashMap<>();
        result.put(MAINITEM, mainItem);
        result.put(SUPPITEM, supItem);
        return result;
    }

    /**
     * 通过预设现金流量，按科目、核算项目组、方向获取现金流量项目
     *
     * @param acct           会计科目
     * @param acctkey        会计分录中的会计科目字段名
     * @param orgIds         组织ID列表
     * @param type           项目类型 1-主要现金流量项目，2-计划现金流量项目，3-补充资料
     * @param presetItemIds  预设现金流量IDs，这里使用组织实际可以用的，不能用直接的
     * @param qids           基础资料过滤条件，主要根据组织进行过滤
     * @param dc             方向:借或贷
     * @param assgrp         核算项目组
     * @return 现金流量项目ID
     */
    private static long getCashFlowItemId(DynamicObject acct, String acctkey, List<Long> orgIds, String type, List<Object> presetItemIds, QFilter qids, String dc, long assgrp) {
        // The long number is read from the passed object before acct is replaced by the reloaded
        // copy, whose assist entries are what collectFlexField needs.
        String longnumber = acct.getString(LONGNUMBER);
        //重新从缓存加载科目的完整数据
        acct = BusinessDataServiceHelper.loadSingleFromCache(acct.getPkValue(), "bd_accountview");

        //按照科目和核算项目组获取预设的现金流量项目
        String groupLongnumber = "";
        String zeroLongnumber = "";
        // Only the first "_" segment is used in the query, e.g. "1001_01_02" gives "1001"; the
        // finer check is done row by row below.
        String pnumber = longnumber.split("_")[0];
        QFilter qtype = new QFilter("group.type", QCP.equals, type);
        String acctNumField = String.format("%s.longnumber", acctkey);
        // The LIKE prefix fetches every preset under the same top account; the startsWith check
        // later keeps only the account itself and its ancestors.
        QFilter qacct = new QFilter(acctNumField, QCP.like, pnumber + "%");
        QFilter qdc = new QFilter("entryentity.dc", QCP.equals, dc);
        QFilter qisleaf = new QFilter("group.isleaf", QCP.equals, true);
        // The entry's assgrp is aliased to "assgrp" so joinFlex can join on it and the loop can
        // test it for 0.
        String select = String.format("createorg,group,group.isleaf,group.longnumber,%s.longnumber,entryentity.assgrp assgrp", acctkey);
        DataSet preSetData =
                QueryServiceHelper.queryDataSet("fi.gl.PresetCashflowItemUtil", "gl_presetcashflowitem", select,
                        new QFilter[]{new QFilter("id", QCP.in, presetItemIds), qtype, qacct, qdc, qisleaf},
                        String.format("%s.longnumber", acctkey));
        // A missing assist group yields an empty JSON object, so any non-zero assist value on a
        // preset row counts as a mismatch.
        DynamicObject assgrpObj = QueryServiceHelper.queryOne("gl_assist", "assvals", new QFilter("id", QCP.equals, assgrp).toArray());
        JSONObject assgrpJson = assgrpObj == null ? new JSONObject() : JSONObject.parseObject(assgrpObj.getString("assvals"));
        List<String> flexFields = collectFlexField(acct);
        // 逻辑为筛选的科目与预期配置的相同,但预设项目中核算项目都存在,且核算项目与凭证输入信息一致且最匹配的项目
        int maxCount = 0;
        try (DataSet dataSet = joinFlex(flexFields, preSetData)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String curnumber = row.getString(acctNumField);
                int count = 0;
                boolean flag = true;
                // E.g. account "1001_01_02" keeps preset rows for "1001_01" and "1001" but not
                // "1001_03".
                if (longnumber.startsWith(curnumber)) {
                    for (String flexField : flexFields) {
                        Long flexVal = row.getLong(flexField);
                        // A null or 0 assist value on the preset means that dimension is not
                        // constrained, so it neither adds nor rejects.
                        if (flexVal == null || flexVal == 0L) {
                            continue;
                        }
                        if (flexVal.equals(assgrpJson.getLong(flexField))) {
                            count++;
                        } else {
                            flag = false;
                        }
                    }
                    //核算项目为0的记录
                    if (0 == row.getLong(ASSGRP)) {
                        // Rows without an assist group are remembered regardless of flag; a later
                        // such row overwrites an earlier one.
                        zeroLongnumber = row.getString("group.longnumber");
                    }
                    // Because maxCount starts at 0 and the test is strict, a row needs at least
                    // one matching assist value to be chosen here, and among equal scores the
                    // earliest row in account long number order wins.
                    if (count > maxCount && flag) {
                        maxCount = count;
                        groupLongnumber = row.getString("group.longnumber");
                    }
                }
            }
        }
        //在没有期望预制现金流的情况下，使用核算项目为0的数据
        groupLongnumber = groupLongnumber.isEmpty() ? zeroLongnumber : groupLongnumber;
        //查询真实的项目id
        if (!groupLongnumber.isEmpty()) {
            // The long number is turned into an id only among leaf items the org may use, taking
            // at most one key.
            List<Object> realids =
                    QueryServiceHelper.queryPrimaryKeys(CASHFLOWITEM_ENTITY, new QFilter[]{qids, new QFilter(LONGNUMBER, QCP.equals, groupLongnumber), new QFilter(ISLEAF, QCP.equals, "1")}, null,
                            1);
            if (!realids.isEmpty()) {
                return (Long) realids.get(0);
            }
        }
        return 0L;
    }

    /**
     * 通过科目，获取其核算项目体系中的核算项目英文名
     */
    public static List<String> collectFlexField(DynamicObject account) {
        // One field name per assist entry row, in entry order; these names become column names in
        // joinFlex and keys read from the assist JSON.
        List<String> accheckFlexField = new ArrayList<>();
        DynamicObjectCollection assistEntry = account.getDynamicObjectCollection(ASSIST_ENTRY);
        for (DynamicObject assistRow : assistEntry) {
            String flexField = assistRow.getString(ASSIST_ITEM + ".flexfield");
            accheckFlexField.add(flexField);
        }
        return accheckFlexField;
    }

    /**
     * 将预设数据按 assgrp 与各核算项目进行左连接，追加核算项目字段
     *
     * @param accheckFlexField 核算属性字段
     * @param ds            原始的 DataSet
     */
    private static DataSet joinFlex(List<String> accheckFlexField, DataSet ds) {
        // The selected columns grow with each join, so every join keeps the earlier columns and
        // adds one column named after the flex field.
        List<String> selectField = getDataSetCols(ds);
        for (String flexField : accheckFlexField) {
            QFilter flexFieldFilter = new QFilter("asstype", QCP.equals, flexField);
            DataSet assistDs = QueryServiceHelper.queryDataSet(PresetCashItemUtil.class.getName() + "joinFlex", "gl_assist_bd",
                    "hg,assval " + flexField, new QFilter[]{flexFieldFilter}, null);
            selectField.add(flexField);
            // A left join keeps preset rows without a value for this dimension; their column is
            // null, which getCashFlowItemId skips.
            ds = ds.join(assistDs, JoinType.LEFT).on(ASSGRP, "hg").select(selectField.toArray(new String[0])).finish();
        }
        // With no flex fields this is just a projection of the original columns.
        ds = ds.select(selectField.toArray(new String[0]));
        return ds;
    }

    /**
     * 获取 DataSet 中的所有字段
     */
    public static List<String> getDataSetCols(DataSet ds) {
        RowMeta rowMeta = ds.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<String> list = new ArrayList<>(fields.length);
        for (Field field : fields) {
            list.add(field.getName());
        }
        return list;
    }

    /**
     * Holds the assist group ids whose JSON has to be loaded before matching; the no-argument
     * constructor leaves the set null, and collectParams uses only the sized one.
     */
    private static class BatchParam {
        /**
         * 需要查询的核算项目组ID, 但是 assGrpJson 为空的
         */
        private Set<Long> reQueryAssGrpIdSet;

        public BatchParam() {
        }

        public BatchParam(int initSize) {
            reQueryAssGrpIdSet = new HashSet<>(initSize);
        }

        public Set<Long> getReQueryAssGrpIdSet() {
            return reQueryAssGrpIdSet;
        }

        public void setReQueryAssGrpIdSet(Set<Long> reQueryAssGrpIdSet) {
            this.reQueryAssGrpIdSet = reQueryAssGrpIdSet;
        }
    }

    private static BatchParam collectParams(Collection<PresetCashFlowItemParam> params) {
        BatchParam batchParam = new BatchParam(params.size());
        for (PresetCashFlowItemParam param : params) {
            // Only parameters with a positive assist group and no JSON yet need a lookup; repeated
            // ids collapse in the set.
            if (param.getAssGrpJsonStr() == null && param.getAssgrp() > 0) {
                batchParam.getReQueryAssGrpIdSet().add(param.getAssgrp());
            }
        }
        return batchParam;
    }

    /**
     * Preset rows grouped by account first segment, item type and direction, so a batch parameter
     * only scans the rows that can apply to it. The groupSize argument is ignored.
     */
    private static class PresetCashFlowTable {

        /**
         * key-科目第一段编码-项目类型-借贷方向
         */
        private final Map<String, List<PresetCashFlowDataRow>> groupMap = new HashMap<>(16);

        private PresetCashFlowTable(int groupSize) {
        }

        public void add(String accFirstNum, PresetCashFlowDataRow row) {
            // Each group starts small because only a few rows usually share one key.
            List<PresetCashFlowDataRow> list = groupMap.computeIfAbsent(key(accFirstNum, row.getCfType(), row.getDc()), (k) -> new ArrayList<>(2));
            list.add(row);
        }

        public List<PresetCashFlowDataRow> get(String accFirstNum, String itemType, String dc) {
            // A missing key returns the shared immutable empty list, which callers must only read.
            return groupMap.getOrDefault(key(accFirstNum, itemType, dc), Collections.emptyList());
        }

        private String key(String accFirstNum, String itemType, String dc) {
            // E.g. first segment "1001", type "1", direction "-1" give the key "1001-1--1".
            return String.join("-", accFirstNum, itemType, dc);
        }
    }

    /**
     * Pipeline: find parameters missing assist JSON, load the JSON in one call, match each
     * parameter to a preset row, then turn all matched long numbers into item ids with one query.
     * Parameters gain their assist JSON as a side effect. Parameters with no preset match get no
     * entry in the result.
     */
    public static Map<PresetCashFlowItemParam, Long> batchGetCashFlowItemIds(List<PresetCashFlowItemParam> paramList, long orgId, long actTabId) {
        BatchParam batchParam = collectParams(paramList);
        QFilter cashFlowItemCtrlFilter = getFilter(orgId);
        PresetCashFlowTable table = getPresetCashFlowTable(orgId, actTabId);
        // 批量查询核算项目组
        Map<Long, String> flexIdValueMap = queryFlexIdValueMap(batchParam.getReQueryAssGrpIdSet());
        if (!flexIdValueMap.isEmpty()) {
            // 根据核算项目组转成 assgrpJsonStr
            for (PresetCashFlowItemParam param : paramList) {
                if (param.getAssGrpJsonStr() == null) {
                    // Parameters whose group was not found receive null, so they are matched as
                    // having no assist values.
                    param.setAssGrpJsonStr(flexIdValueMap.get(param.getAssgrp()));
                }
            }
        }
        Map<PresetCashFlowItemParam, Long> resultMap = new HashMap<>(paramList.size());
        Map<PresetCashFlowItemParam, String> resultLongNumberMap = new HashMap<>(paramList.size());
        for (PresetCashFlowItemParam param : paramList) {
            String acctLongNumber = param.getAcctLongnumber();
            // The first segment selects the table bucket; matchByAssGrp then checks the full
            // account and its ancestors.
            String firstNumber = acctLongNumber.split("_")[0];
            List<PresetCashFlowDataRow> list = table.get(firstNumber, param.getItemType(), param.getDc());
            if (list.isEmpty()) {
                continue;
            }
            String assGrpJsonStr = param.getAssGrpJsonStr();
            // A null JSON string gives an empty map, so only preset rows without assist values can
            // match.
            JSONObject assGrpJson = assGrpJsonStr == null ? new JSONObject() : JSONObject.parseObject(assGrpJsonStr);
            Optional<PresetCashFlowDataRow> firstRow = matchByAssGrp(list, assGrpJson, acctLongNumber);
            firstRow.ifPresent(x -> resultLongNumberMap.put(param, x.getCfLongNumber()));
        }
        // All matched long numbers are resolved in one load, limited to leaf items the org may
        // use.
        Map<Object, DynamicObject> realIds = BusinessDataServiceHelper.loadFromCache(CASHFLOWITEM_ENTITY, "id,longnumber",
                new QFilter[]{cashFlowItemCtrlFilter, new QFilter(LONGNUMBER, QCP.in, resultLongNumberMap.values()), new QFilter(ISLEAF, QCP.equals, "1")}, null);
        // 查询真实的项目id
        Map<String, Long> longNumberIdMap = new HashMap<>(realIds.size());
        for (Map.Entry<Object, DynamicObject> realIdsEntry : realIds.entrySet()) {
            String realIdLongnumber = realIdsEntry.getValue().getString(LONGNUMBER);
            // If two items share a long number, the one iterated last is kept.
            longNumberIdMap.put(realIdLongnumber, (Long) realIdsEntry.getKey());
        }
        for (PresetCashFlowItemParam param : paramList) {
            String longNumber = resultLongNumberMap.get(param);
            if (longNumber != null && !StringUtils.isEmpty(longNumber)) {
                // A matched long number with no usable leaf item puts null into the result for
                // that parameter.
                resultMap.put(param, longNumberIdMap.get(longNumber));
            }
        }
        return resultMap;
    }

    /**
     * 查找核算项目体系对应的核算属性一样的现金流量
     *
     * @param rows                预设现金流量数据行
     * @param assGrpMap           核算项目key-value
     * @param acctLongNumber      科目全编码
     * @return 匹配到的第一条预设数据
     */
    private static Optional<PresetCashFlowDataRow> matchByAssGrp(List<PresetCashFlowDataRow> rows, Map<String, Object> assGrpMap, String acctLongNumber) {
        // Account levels are tried from the account itself up to its top segment, so a preset on a
        // nearer account wins over a better assist match on a farther one.
        List<String> allNumber = getAllNumber(acctLongNumber);
        for (String number : allNumber) {
            Optional<PresetCashFlowDataRow> result;
            if (assGrpMap.isEmpty()) {
                // With no assist values on the entry, only preset rows without assist values
                // qualify, the first in list order winning.
                result = rows.stream().filter(x -> x.getAssgrp().isEmpty()).filter(x -> x.getAcctLongNumber().equals(number)).findFirst();
            } else {
                // Rows with more assist values than the entry cannot all match and are dropped;
                // the rest are tried from most to fewest values. The sort is stable, so ties keep
                // list order. Rows with no assist values pass isAssGrpContainAll and act as the
                // last fallback. E.g. entry {a:5, b:9}: rows {a:5} and {a:5, b:9} on the same
                // account give the second.
                result = rows.stream()
                        .filter(x -> x.getAssgrp().size() <= assGrpMap.size())
                        // 降序
                        .sorted((o1, o2) -> Integer.compare(o2.getAssgrp().size(), o1.getAssgrp().size()))
                        .filter(x -> isAssGrpContainAll(assGrpMap, x.getAssgrp()))
                        .filter(x -> x.getAcctLongNumber().equals(number))
                        .findFirst();
            }
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    /**
     * 获取科目的所有上级的科目全编码
     */
    private static List<String> getAllNumber(String acctLongNumber) {
        // E.g. "1001_01_02" gives ["1001_01_02", "1001_01", "1001"]; the loop stops when no "_"
        // remains after position 0.
        List<String> allNum = new ArrayList<>(8);
        allNum.add(acctLongNumber);
        int index = acctLongNumber.lastIndexOf("_");
        while (index > 0) {
            String substring = acctLongNumber.substring(0, index);
            allNum.add(substring);
            index = substring.lastIndexOf("_");
        }
        return allNum;
    }

    /**
     * True when every entry of containMap has an equal value in assGrpMap; an empty containMap is
     * therefore always contained.
     */
    private static boolean isAssGrpContainAll(Map<String, Object> assGrpMap, Map<String, Object> containMap) {
        for (Map.Entry<String, Object> entry : containMap.entrySet()) {
            Object containVal = entry.getValue();
            Object val = assGrpMap.get(entry.getKey());
            // Values are compared through toString, so a number from one JSON source and a string
            // from the other can still match; null on either side fails.
            if (val == null || containVal == null || (!val.toString().equals(containVal.toString()))) {
                return false;
            }
        }
        return true;
    }

    private static PresetCashFlowTable getPresetCashFlowTable(long orgId, long accTabId) {
        DapCommonLocalCache cache = getPresetLocalCache(orgId, accTabId);
        // E.g. org 100 and table 7 give "presetDataMap1007"; the cache itself is already scoped to
        // this org and table.
        String cacheKey = PRESETDATAMAP + orgId + accTabId;
        PresetCashFlowTable table = (PresetCashFlowTable) cache.get(cacheKey);
        // A cached table is reused as is; nothing here rebuilds it once stored.
        if (table != null) {
            return table;
        }
        table = new PresetCashFlowTable(16);
        String acctNumField = "acctlongnumber";
        QFilter qisleaf = new QFilter("group.isleaf", QCP.equals, true);
        // The aliases become the column names read below; the "value" column of the entry's assist
        // group holds its JSON.
        String select = "createorg,group,group.type type,group.isleaf,group.longnumber cflongnumber,entryentity.account.longnumber acctlongnumber,entryentity.dc dc,entryentity.assgrp.value assgrp";
        // Only presets that survive the nearest-org rule in getUsedPresetIds are loaded.
        List<Object> presetItemIds = getPresetIds(orgId, accTabId);
        DataSet preSetData = QueryServiceHelper.queryDataSet("fi.gl.PresetCashflowItemUtil", "gl_presetcashflowitem", select,
                new QFilter[]{new QFilter(ID, QCP.in, presetItemIds), qisleaf}, "entryentity.account.longnumber");
        try (DataSet dataSet = preSetData) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String acctLongNumber = row.getString(acctNumField);
                // Rows whose entry has no account cannot be grouped by segment and are skipped.
                if (acctLongNumber == null) {
                    continue;
                }
                PresetCashFlowDataRow dataRow = new PresetCashFlowDataRow(row.getString("type"),row.getString("cflongnumber"),
                        row.getString("acctlongnumber"),row.getString("dc"));
                String assgrpVal = row.getString("assgrp");
                if (StringUtils.isNotEmpty(assgrpVal)) {
                    // The JSON is read as a map of flex field to value, which matchByAssGrp
                    // compares against the entry's assist JSON.
                    Map<String, Object> assgrpMap = SerializationUtils.fromJsonString(assgrpVal, Map.class);
                    dataRow.getAssgrp().putAll(assgrpMap);
                }
                String firstNumber = acctLongNumber.split("_")[0];
                table.add(firstNumber, dataRow);
            }
        }
        cache.put(cacheKey, table);
        return table;
    }

    private static Map<Long, String> queryFlexIdValueMap(Collection<Long> ids) {
        // Returns assist group id to assist JSON string, as used by batchGetCashFlowItemIds; an
        // empty map makes that method skip the JSON fill step.
        return FlexValueReader.loadFromCache(ids);
    }
}
