/*
 * Assigns accounting accounts (bd_accountview) to one using organization by walking the
 * account-number tree depth-first from its top-level numbers. process first bulk-loads the account
 * rows it will need into the context, then calls testAssign for each root, which recurses into the
 * child numbers. For each number, testAssign takes one of three paths. It may skip the number and
 * go on to its children. It may clone the account as a new version owned by the using org,
 * inheriting flags, assist items and currencies from the parent account, then save it and register
 * its use relations at once. Or it may buffer use and exclusion rows in the context, which are
 * written in batches of more than 500 and once more at the end of process. buildIDdataDynObjMap
 * must run before the recursion, because the direct-assignment path reads the maps it fills.
 */
package kd.fi.bd.formplugin.bdctrl.assign;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.accounttableref.AccountTableRefServiceParam;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.consts.OperationLogEntry;
import kd.fi.bd.formplugin.bdctrl.handle.AssignServiceHelper;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.vo.AssignOrgTreeNode;

public class MakeAssignExcuter extends AbstractAccountAssign {

    /**
     * Shared logger. Every step writes progress and per-account diagnostics through it at info
     * level.
     */
    private static final Log log = LogFactory.getLog(MakeAssignExcuter.class);
    /**
     * Returns true on every normal run. A failure anywhere in the recursion surfaces as a thrown
     * exception instead of a false result.
     */
    @Override
    protected boolean process(AccountAssignEvent accountAssignEvent) throws Exception {
        log.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid()+" process start");
        //1、获取生成分配相关数据（组织间关系表）
        AccountAssigner accountAssigner = accountAssignEvent.getAccountAssigner();
        // ctx holds the using org's assignment state and pCtx the parent org's. Both expose
        // relation maps keyed by account number.
        OrgSingleAssignCtx ctx = accountAssigner.getCtx();
        OrgSingleAssignCtx pCtx =accountAssigner.getpCtx();
        AssignCtx assignCtx = ctx.getAssignCtx();
        // For the using org, one relation record per account number. The parent org's map is used
        // to tell whether it holds the same number.
        Map<String, OrgAcctParent> oapopMap = ctx.getOapopMap();
        Map<String, OrgAcctParent> pctxOapopMap = pCtx.getOapopMap();
        //1.2 查询使用组织下必要信息
        buildIDdataDynObjMap(ctx, oapopMap);

        //2、递归实现分配
        //2.1 取出没有上级编码的顶层科目编码
        log.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid()+" before  Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap ");
        // Tree of account numbers for the whole assignment, keyed by number, with each node
        // knowing its parent number and child numbers.
        Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap = assignCtx.getAssignAcctountNumTreeNodeMap();
        // Roots are the nodes whose parent number is empty. The three-argument collect simply
        // gathers them into an ArrayList in the map's iteration order.
        List<String> acctNumbers = accountNumTreeNodeMap.entrySet().stream().filter(e -> StringUtils.isEmpty(e.getValue().getPnumber())).map(x -> x.getValue().getNumber()).collect(() -> new ArrayList<>(10),
                (r, x) -> r.add(x), (left, right) -> left.addAll(right));

        // For example, roots 1001 and 1002 log as "process acctNumbers : out top level parent  :
        // top;child  : 1001,1002,;".
        explainAcctNumbers(true, "out", "top", acctNumbers);
        // Each root starts a depth-first walk. An exception thrown for one root ends process, so
        // later roots are not handled.
        for (String acctNumber : acctNumbers) {
           testAssign(ctx, oapopMap, pctxOapopMap, accountNumTreeNodeMap, acctNumber);
        }
        // 写入剩余的分配关系
        if (ctx.getUseRegParam().size()>0 || ctx.getExcParams().size()>0){
            AccountVersionUtil.doAssign(ctx.getExcParams(), ctx.getUseRegParam());
            ctx.getUseRegParam().clear();
            ctx.getExcParams().clear();
        }
        log.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid()+" process end");
        return true;
    }

    /**
     * Gathers the ids that the relation records refer to and caches the matching account rows in
     * ctx, using two bulk queries instead of one load per account.
     */
    private void buildIDdataDynObjMap(OrgSingleAssignCtx ctx, Map<String, OrgAcctParent> oapopMap) {
        //组织关系表中如下数据，使用注册 可用数据 禁用数据 需要收集起来处理（查询）
        Set<Long> regAndExcdataIds = new HashSet<>(5);
        Set<Long> oapIds = new HashSet<>(5);
        Set<Map.Entry<String, OrgAcctParent>> oapopMapEntrys = oapopMap.entrySet();
        // Unions use-registration ids and exclusion ids across all numbers into one set, and
        // collects each record's own account id separately.
        for (Map.Entry<String, OrgAcctParent> oapopMapEntry : oapopMapEntrys) {
            OrgAcctParent oapop = oapopMapEntry.getValue();
            regAndExcdataIds.addAll(oapop.getUseregIds());
            regAndExcdataIds.addAll(oapop.getExcIds());
            oapIds.add(oapop.getAcctId());
        }

        // Skips the query when no record has registration or exclusion ids, so no "in" filter runs
        // on an empty set.
        if (regAndExcdataIds.size() > 0) {
            Map<Long, DynamicObject> iddataMap = new HashMap<>(regAndExcdataIds.size());
            QFilter dataIdsFilter = new QFilter("id", "in", regAndExcdataIds);
            // Only id, number, createorg_id and ctrlstrategy are fetched. The direct-assignment
            // branch and the version branch read createorg_id, ctrlstrategy and id from these
            // rows.
            DynamicObjectCollection cols = QueryServiceHelper.query("bd_accountview","id,number,createorg_id,ctrlstrategy",new QFilter[]{dataIdsFilter});
            for (DynamicObject acctDynObj : cols) {
                iddataMap.put(acctDynObj.getLong("id"),acctDynObj);
            }
            // Merged into ctx rather than replacing it, so rows cached earlier for other ids stay
            // available.
            ctx.getIddataDynMap().putAll(iddataMap);
        }
        //组织关系表中需要处理的科目id 对应科目的是否末级标识符/父科目 收集起来处理（查询）
        if (oapIds.size() > 0) {
            // Maps each of the accounts' own ids to its leaf flag and parent id.
            Map<Long, DynamicObject> acctLeafParent = new HashMap<>(regAndExcdataIds.size());
            // parent.id is read later to decide whether the leaf conversion for a parent has
            // already run.
            String selectFields = "id,isleaf,parent.id";
            DynamicObjectCollection dyCol = QueryServiceHelper.query("bd_accountview",selectFields, new QFilter[]{new QFilter("id", "in", oapIds)});
            for (DynamicObject acctObj : dyCol) {
                acctLeafParent.put(acctObj.getLong("id"),acctObj);
            }
            // The direct-assignment branch looks up this map by the record's account id and reads
            // isleaf from the result.
            ctx.getAcctLeafParent().putAll(acctLeafParent);
        }
    }

    /**
     * Builds one log line describing a level of the walk: a label, top or child level, the parent
     * number, and the child numbers each followed by a comma.
     */
    private void explainAcctNumbers(boolean isTop, String outExplain, String parent, Collection<String> acctNumbers) {
        StringBuilder acctNumberBuilders = new StringBuilder();
        acctNumberBuilders.append("process acctNumbers : ");
        acctNumberBuilders.append(outExplain);
        // isTop only chooses the wording. Callers pass true for the root list and false for child
        // lists.
        if (isTop) {
            acctNumberBuilders.append(" top level ");
        } else {
            acctNumberBuilders.append(" child level ");
        }
        acctNumberBuilders.append("parent ").append(" : ").append(parent).append(";");
        acctNumberBuilders.append("child ").append(" : ");
        // Iterates in the collection's own order, so set-backed child lists log in hash order.
        for (String acctNumber : acctNumbers) {
            acctNumberBuilders.append(acctNumber).append(",");
        }
        acctNumberBuilders.append(";");
        log.info(acctNumberBuilders.toString());
    }

    /**
     * 判断科目的创建组织是否为使用组织本身或其上级组织
     */
    private boolean parentTreeContainsAssignOrg(OrgAcctParent oapop, OrgSingleAssignCtx ctx) {
        // The account's create org is tested against the using org and its ancestors.
        Long useOrgId = ctx.getUseOrgid();
        Long assignOrgId = oapop.getCreateOrgId();

        log.info(new StringBuilder().append("useOrgId:").append(useOrgId).append(",").append("assignOrgId:").append(oapop).toString() == null ? "" : oapop.toString());
        // A record with no create org passes the check, so its account is assigned without the
        // ancestry test.
        if(null == assignOrgId){
            return true; // 没有组织
        }
        // Maps each org id to its node in the tree toward the top org. rescuMatch climbs it
        // through parent ids.
        Map<Long ,AssignOrgTreeNode> assignOrgTreeNodeMapToTopOrg = ctx.getAssignCtx().getAssignOrgTreeNodeMapToTopOrg();
        return rescuMatch(assignOrgId, useOrgId, assignOrgTreeNodeMapToTopOrg);

    }


    /**
     *递归向上级匹配
     * @param assignOrgId 被分配的ORGID
     * @param useOrgId 使用组织
     */
    private boolean rescuMatch(Long assignOrgId,Long useOrgId, Map<Long ,AssignOrgTreeNode> assignOrgTreeNodeMapToTopOrg){

        // 匹配成功
        if (assignOrgId.compareTo(useOrgId) ==0){
            // Walks upward from the using org until it reaches the create org or runs out of
            // ancestors. For example, with create org 1, use org 3, parent of 3 = 2 and parent of
            // 2 = 1: 3≠1, move to 2; 2≠1, move to 1; 1 = 1, so the result is true.
            return true;
        }
        // 找不到机构关系直接匹配失败
        if(assignOrgTreeNodeMapToTopOrg.get(useOrgId)==null){
            // An org that is absent from the tree map ends the climb with no match.
            return false;
        }
        // 上级机构为null 没有上级组织
        if(assignOrgTreeNodeMapToTopOrg.get(useOrgId).getParentId()==null){
            // Reaching a node with no parent means the top was passed without meeting the create
            // org.
            return false;
        }

        // 否则递归向上匹配
        Long parentOrgId = assignOrgTreeNodeMapToTopOrg.get(useOrgId).getParentId();
        // Recurses with the parent as the new using org. The depth equals the number of ancestors
        // visited.
        return rescuMatch(assignOrgId,parentOrgId,assignOrgTreeNodeMapToTopOrg);

    }
    /**
     * Handles one account number for the using org, then recurses into its children. Parents are
     * always settled before their children, so children see any new parent id that versioning set.
     */
    private void testAssign(OrgSingleAssignCtx ctx, Map<String, OrgAcctParent> oapopMap, Map<String, OrgAcctParent> pctxOapopMap, Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap, String acctNumber) throws Exception {
        OrgAcctParent oapop = oapopMap.get(acctNumber);
        // Logs the number, the org and its name, and both relation records before any decision is
        // made.
        testAssignExplain(ctx, acctNumber, oapopMap, pctxOapopMap);

        // 判断科目的创建组织是否仍是当前使用组织或其上级组织
        Long useOrgId = ctx.getUseOrgid();
        log.info(new StringBuilder().append("useOrgId:").append(useOrgId).append(",").append("assignOrgId:").append(oapop).toString() == null ? "" : oapop.toString());
        // A create org outside the using org's ancestry stops the whole assignment. A failed
        // ASSIGN log row is recorded first, and the exception then propagates through every
        // recursion level and out of process.
        if (!this.parentTreeContainsAssignOrg(oapop, ctx)){
            String useOrgName = BDUtil.getOrgById(ctx.getUseOrgid()).getString("name");
            // The message text is localized through ResManager using the resource key
            // MakeAssignExcuter_1.
            String tip = ResManager.loadKDString(String.format("%1$s科目：公司'%2$s'的%3$s科目的创建组织不再是现有核算组织的上级组织，请先对'%4$s'的%s科目进行版本化，然后再分配该科目。", acctNumber, useOrgName, acctNumber,useOrgName, acctNumber),"MakeAssignExcuter_1", "fi-bd-fromplugin");
            OperationLogEntry entity = new OperationLogEntry(useOrgId, oapop.getAcctId(), AccountOperationType.ASSIGN, Boolean.FALSE);
            entity.setLog(tip);
            AccountOperationLogUtil.addLogEntryRow(entity);
            throw new Exception(tip);
        }


        // Records that need no handling write nothing, but their children are still visited, since
        // a child may need handling even when its parent does not.
        if (!oapop.isNeedDeal()) {
            AssignAccountNumTreeNode assignAccountNumTreeNode = accountNumTreeNodeMap.get(acctNumber);
            Set<String> childNumbers = assignAccountNumTreeNode.getChildNumbers();
            explainAcctNumbers(false, "testAssign noDeal", acctNumber, childNumbers);
            for (String childNumber : childNumbers) {
                testAssign(ctx, oapopMap, pctxOapopMap, accountNumTreeNodeMap, childNumber);
            }
            return;
        }

        //版本化判断:上级组织也有该科目，且上级科目由当前使用组织创建时，需要对该科目版本化
        OrgAcctParent pctOap = pctxOapopMap.get(acctNumber);
        String pacctNum = oapop.getpAcctNum();
        // The parent number's record is expected to be present in oapopMap, because getCreateOrgId
        // is called on it without a null check.
        if (null != pctOap && pacctNum != null && oapopMap.get(pacctNum).getCreateOrgId().equals(ctx.getUseOrgid()) ) {
            oapop.setNeedVerison(true);
            //获取克隆的科目数据， 并根据上级科目处理一些正向推式字段
            Map<Object, DynamicObject> accountMap = ctx.getAccountMap();
            if(null==accountMap){
                accountMap = new HashMap<>(16);
            }
            // The full account is loaded here because the bulk query rows hold only a few fields,
            // and cloning needs the whole object with its entries.
            DynamicObject acctObject = accountMap.computeIfAbsent(oapop.getAcctId(), id -> BusinessDataServiceHelper.loadSingle(id, "bd_accountview"));
            Map<Object, DynamicObject> opAccountMap = ctx.getOpAccountMap();
            if(null==opAccountMap){
                opAccountMap = new HashMap<>(16);
            }

            DynamicObject opAccountObj = null;
            // The parent account is loaded only for a non-null, non-zero parent id. Otherwise
            // opAccountObj stays null, the clone gets no parent, and the inheritance block is
            // skipped.
            if (null != oapop.getpAcctId() && oapop.getpAcctId() != 0) {
                opAccountObj = opAccountMap.computeIfAbsent(oapop.getpAcctId(), id -> BusinessDataServiceHelper.loadSingle(id, "bd_accountview"));
            }

            // The org cache is created once and stored on ctx, so later numbers reuse the loaded
            // org rows.
            if(null == ctx.getBosOrgMap()){
                ctx.setBosOrgMap(new HashMap<>(16));
            }
            DynamicObject bos_org = ctx.getBosOrgMap().computeIfAbsent(oapop.getOrgId(), id -> BusinessDataServiceHelper.loadSingle(id, "bos_org"));

            // The clone becomes the new version. Its create org, org and using org are all rebound
            // to the record's org, and its parent points to the account loaded from the record's
            // parent id.
            DynamicObject cloneAcct = (DynamicObject) CloneUtilFactory.getCloneUtil().clone(acctObject);
            cloneAcct.set("createorg", bos_org);
            cloneAcct.set("org", bos_org);
            cloneAcct.set("useorg", bos_org);
            cloneAcct.set("parent", opAccountObj);

            log.info("cloneAcct_startdate ,enddate:");
            log.info("cloneAcct_startdate:" + cloneAcct.getDate("startdate") + " ,enddate:" + cloneAcct.getDate("enddate"));
            // The parent account is logged only when it exists, because opAccountObj may be null
            // at this point.
            if (opAccountObj !=null){
                log.info("cloneAcctParent_startdate:" + opAccountObj.getDate("startdate") + ",enddate:{" + opAccountObj.getDate("enddate"));
            }

            // 查询上级组织下同编号的科目，若有多个，取其中末级科目的 masterid 赋给克隆科目
            Map<Long, Boolean> queryMidAndIsLeafRs = DB.query(DBRoute.of("gl"), "select a.fmasterid as masterid, a.fisleaf as isleaf from t_bd_account_u as u inner join t_bd_account as a on a.fid=u.fdataid where u.fuseorgid = ? and a.fnumber = ? ",
                    new Object[]{pctOap.getOrgId(), cloneAcct.getString("number")}, new ResultSetHandler<Map<Long, Boolean>>() {
                        // Collects masterid → isleaf for each of the parent org's registrations of
                        // the clone's number. A repeated masterid keeps the flag from the last row
                        // read.
                        @Override
                        public Map<Long, Boolean> handle(ResultSet rs) throws Exception {
                            Map<Long, Boolean> midAndIsLeafRs = new HashMap<>(10);
                            while (rs.next()) {
                                midAndIsLeafRs.put(rs.getLong("masterid"), rs.getBoolean("isleaf"));
                            }
                            return midAndIsLeafRs;
                        }
                    });
            // Only with more than one master id is the clone's masterid replaced, by the first
            // leaf entry in HashMap order, after which the labelled break leaves the block. With
            // zero or one row the clone keeps its own masterid.
            findLeaf:
            if (queryMidAndIsLeafRs.size() > 1) {
                for (Map.Entry<Long, Boolean> entry : queryMidAndIsLeafRs.entrySet()) {
                    if (entry.getValue()) {
                        cloneAcct.set("masterid", entry.getKey());
                        cloneAcct.set("isleaf", true);
                        break findLeaf;
                    }
                }
            }

            if (null != opAccountObj) {
                long opaccountTableId = opAccountObj.getLong("accounttable_id");
                String opnumber = opAccountObj.getString("number");
                // Inheritance happens only in the else branch, that is, when the parent account's
                // account table equals the record's table and its number equals the recorded
                // parent number. On any mismatch the clone keeps its own flags and entries.
                if (oapop.getAcctTableId().compareTo(opaccountTableId) != 0 || !oapop.getpAcctNum().equals(opnumber)) {
                } else { // 否则科目体系和父科目编码一致
                    // 从上级科目继承开关类属性
                    if (opAccountObj.getBoolean("iscashequivalent")) {
                        // The switch-type flags are only ever turned on. A true flag on the parent
                        // sets it on the clone, while a false flag leaves the clone's own value.
                        cloneAcct.set("iscashequivalent", true);
                    }
                    if (opAccountObj.getBoolean("isjournal")) {
                        cloneAcct.set("isjournal", true);
                    }
                    if (opAccountObj.getBoolean("acnotice")) {
                        cloneAcct.set("acnotice", true);
                    }
                    if (opAccountObj.getBoolean("ischangecurrency")) {
                        cloneAcct.set("ischangecurrency", true);
                    }
                    if (opAccountObj.getBoolean("isqty")) {
                        // A quantity-tracking parent also passes on its unit group and unit, so
                        // the clone's unit settings match the enabled flag.
                        cloneAcct.set("isqty", true);
                        cloneAcct.set("measureunitgroup", opAccountObj.get("measureunitgroup"));
                        cloneAcct.set("measureunit", opAccountObj.get("measureunit"));
                    }
                    // 余额方向
                    cloneAcct.set("accrualdirection", opAccountObj.get("accrualdirection"));

                    // 辅助核算项规则
                    List<DynamicObject> assistEntryObjs = new ArrayList<DynamicObject>(10);
                    // The clone's assist rows are indexed by assist item id in two maps.
                    // cloneAssistMap tells which items the clone has, and updateAssistMap collects
                    // the final rows to keep.
                    DynamicObjectCollection cloneAssistEntry = cloneAcct.getDynamicObjectCollection("checkitementry");
                    Map<Long, DynamicObject> cloneAssistMap = new HashMap<Long, DynamicObject>(cloneAssistEntry.size());
                    Map<Long, DynamicObject> updateAssistMap = new HashMap<Long, DynamicObject>(cloneAssistEntry.size());
                    for (DynamicObject assistRow : cloneAssistEntry) {
                        // Clearing the row id makes the save insert these as new entry rows
                        // instead of touching the source account's rows.
                        assistRow.set("id", null);
                        long assistId = assistRow.getLong("asstactitem_id");
                        cloneAssistMap.put(assistId, assistRow);
                        updateAssistMap.put(assistId, assistRow);
                    }
                    // 上级科目辅助核算
                    DynamicObjectCollection opAssistEntry = opAccountObj.getDynamicObjectCollection("checkitementry");
                    // The parent's rows are sorted by seq first, so opAssistIdWithSeq records the
                    // parent's display order.
                    opAssistEntry.sort((a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")));
                    Map<Long, DynamicObject> opAssistMap = new HashMap<Long, DynamicObject>(opAssistEntry.size());
                    List<Long> opAssistIdWithSeq = new ArrayList<Long>(opAssistEntry.size());
                    for (DynamicObject assistRow : opAssistEntry) {
                        long assistId = assistRow.getLong("asstactitem_id");
                        opAssistMap.put(assistId, assistRow);
                        opAssistIdWithSeq.add(assistId);
                    }

                    // 将上级科目辅助核算值同步到新关系 如果已存在
                    for (Map.Entry<Long, DynamicObject> opAssistMapEntry : opAssistMap.entrySet()) {
                        Long assistId = opAssistMapEntry.getKey();
                        DynamicObject opAssistObj = opAssistMapEntry.getValue();
                        if (cloneAssistMap.containsKey(assistId)) {
                            DynamicObject cloneAssist = cloneAssistMap.get(assistId);
                            if (opAssistObj.getBoolean("isrequire")) {
                                cloneAssist.set("isrequire", true);
                            }
                            if (opAssistObj.getBoolean("enaccheck")) {
                                cloneAssist.set("enaccheck", true);
                            }
                            if (opAssistObj.getBoolean("isdetail")) {
                                cloneAssist.set("isdetail", true);
                            }
                            updateAssistMap.put(assistId, cloneAssist);
                        } else {
                            // 新增的更新进去，当做新增处理。
                            DynamicObject dynamicObject = new DynamicObject(cloneAssistEntry.getDynamicObjectType());
                            dynamicObject.set("asstactitem", opAssistObj.get("asstactitem"));
                            dynamicObject.set("isrequire", opAssistObj.get("isrequire"));
                            dynamicObject.set("enaccheck", opAssistObj.get("enaccheck"));
                            dynamicObject.set("isdetail", opAssistObj.get("isdetail"));
                            updateAssistMap.put(assistId, dynamicObject);
                        }
                    }

                    // 按照 上级科目在前，本级科目在后的顺序，重新排序。
                    int seq = 1;
                    // Parent items come first in the parent's seq order, numbered from 1, and each
                    // is removed from the map so it is placed only once. For example, parent items
                    // [P1,P2] and clone items [C1,P2] become P1=1, P2=2, C1=3.
                    for (Long assistId : opAssistIdWithSeq) {
                        DynamicObject updateAssist = updateAssistMap.get(assistId);
                        if (updateAssist != null) {
                            updateAssist.set("seq", seq);
                            assistEntryObjs.add(updateAssist);
                            seq++;
                        }
                        updateAssistMap.remove(assistId);
                    }
                    // 将剩余，不在 opAssistMap 中的项，追加进来。
                    for (Map.Entry<Long, DynamicObject> updateEntry : updateAssistMap.entrySet()) {
                        DynamicObject updateAssist = updateEntry.getValue();
                        updateAssist.set("seq", seq);
                        assistEntryObjs.add(updateEntry.getValue());
                        seq++;
                    }
                    // The clone's assist entry is replaced with the merged list.
                    cloneAssistEntry.clear();
                    cloneAssistEntry.addAll(assistEntryObjs);

                    // 币别
                    DynamicObjectCollection cloneCurrencyEntry = cloneAcct.getDynamicObjectCollection("currencyentry");
                    String acctCurrencyType = opAccountObj.getString("acctcurrency");
                    // A parent with all currencies or no foreign currency imposes its rule, and
                    // the clone's currency list is emptied.
                    if ("allcurrency".equals(acctCurrencyType) || "nocurrency".equals(acctCurrencyType)) {
                        // 上级科目是所有币别或不核算外币时，同步币别规则并清空分录
                        cloneAcct.set("acctcurrency", acctCurrencyType);
                        cloneCurrencyEntry.clear();
                    } else if ("descurrency".equals(acctCurrencyType)) {
                        // A parent with designated currencies leads to three cases, decided by the
                        // clone's own currency rule. Any other rule on the clone leaves its type
                        // and entries untouched.
                        String cloneAcctCurrencyType = cloneAcct.getString("acctcurrency");
                        // `-- 分配科目不核算外币时，保持不变并清空分录
                        if ("nocurrency".equals(cloneAcctCurrencyType)) {
                            // A clone that tracks no foreign currency keeps that rule and ends
                            // with an empty list.
                            cloneAcct.set("acctcurrency", cloneAcctCurrencyType);
                            cloneCurrencyEntry.clear();
                        } else if ("allcurrency".equals(cloneAcctCurrencyType)) {
                            // `-- 分配科目是所有币别时，取上级科目的指定币别
                            cloneAcct.set("acctcurrency", acctCurrencyType);
                            // A clone allowing all currencies takes the parent's designated list
                            // in the parent's seq order, numbered here from 0 rather than 1.
                            DynamicObjectCollection opCurrencyEntry = opAccountObj.getDynamicObjectCollection("currencyentry");
                            List<DynamicObject> opCurrencyObjs = new ArrayList<DynamicObject>(opCurrencyEntry.size());
                            opCurrencyEntry.sort((a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")));
                            int i = 0;
                            for (DynamicObject opCurrencyObject : opCurrencyEntry) {
                                DynamicObject dynamicObject = new DynamicObject(opCurrencyEntry.getDynamicObjectType());
                                dynamicObject.set("seq", i++);
                                dynamicObject.set("currency", opCurrencyObject.get("currency"));
                                opCurrencyObjs.add(dynamicObject);
                            }
                            cloneCurrencyEntry.clear();
                            cloneCurrencyEntry.addAll(opCurrencyObjs);
                        } else if ("descurrency".equals(cloneAcctCurrencyType)) {
                            // `-- 分配科目是指定币别时，取上级科目币别与分配科目币别的交集
                            cloneAcct.set("acctcurrency", acctCurrencyType);
                            DynamicObjectCollection opCurrencyEntry = opAccountObj.getDynamicObjectCollection("currencyentry");
                            // Both sides designated: the parent's currencies whose primary key
                            // also appears on the clone are kept, in the parent's order. For
                            // example, parent [X,Y,Z] and clone [Y,X,W] give [X(0),Y(1)].
                            Set<Object> cloneCurrencyIDSet = cloneCurrencyEntry.stream().map(entry -> entry.getDynamicObject("currency").getPkValue()).collect(Collectors.toSet());
                            List<DynamicObject> opCurrencyObjs = new ArrayList<DynamicObject>(cloneCurrencyEntry.size());
                            opCurrencyEntry.sort((a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")));
                            int i = 0;
                            for (DynamicObject opCurrencyObj : opCurrencyEntry) {
                                if (cloneCurrencyIDSet.contains(opCurrencyObj.getDynamicObject("currency").getPkValue())) {
                                    DynamicObject dynamicObject = new DynamicObject(opCurrencyEntry.getDynamicObjectType());
                                    dynamicObject.set("seq", i++);
                                    dynamicObject.set("currency", opCurrencyObj.get("currency"));
                                    opCurrencyObjs.add(dynamicObject);
                                }
                            }
                            cloneCurrencyEntry.clear();
                            cloneCurrencyEntry.addAll(opCurrencyObjs);
                        }
                    }
                }
            }

            // Option values are passed as strings. The save operation reads isversion, isassign
            // and useOrgID from these variables.
            OperateOption op = OperateOption.create();
            op.setVariableValue("isversion", "1");
            op.setVariableValue("isassign", "1");
            // 指定保存及校验时使用的组织
            op.setVariableValue("useOrgID", String.valueOf(cloneAcct.getLong("useorg_id")));
            // 已版本化的下级科目，保存时标记为版本化新增末级
            if (acctObject.getInt("level") > 1 && AccountVersionUtil.isVersionedChildAccount(acctObject.getLong("createorg_id"), acctObject.getLong("masterid"), acctObject.getLong("id"), acctObject.getString("number"))) {
                op.setVariableValue("isversionaddleaf", "1");
            }

            log.info("科目分配,需要版本化，准备调用科目保存方法：cloneAcct: " + cloneAcct.toString());
            OperationResult saveResults = null;
            try {
                // On success, a VERSION log row is written for the clone's org and id.
                saveResults = OperationServiceHelper.executeOperate("save", "bd_accountview",
                        new DynamicObject[]{cloneAcct}, op);
                if (saveResults.isSuccess()) {
                    OperationLogEntry entity = new OperationLogEntry(cloneAcct.getLong("useorg_id"), cloneAcct.getLong("id"), AccountOperationType.VERSION, Boolean.TRUE);
                    AccountOperationLogUtil.addLogEntryRow(entity);
                }
            } catch (Exception e) {
                // A thrown save error is added to the assignment's error messages and to the
                // operation log together with the clone. The early return then skips registration,
                // reference mapping and all child numbers.
                log.info("org:" + oapop.getOrgId() + "科目编码：" + cloneAcct.getString("number") + "科目分配：版本化保存操作报错信息: " + e.getMessage());
                String msg = String.format(ResManager.loadKDString("组织名称：%1$s,科目：%2$s,报错信息：版本化新增保存报错", "MakeAssignExcuter", "fi-bd-fromplugin"), bos_org.getString("name"), cloneAcct.getString("number"));
                ctx.getAssignCtx().getAcctCheckErrMsg().add(msg);
                OperationLogEntry entity = new OperationLogEntry(cloneAcct.getLong("useorg_id"), cloneAcct.getLong("id"), AccountOperationType.VERSION, false);
                entity.setLog(msg);
                AccountOperationLogUtil.setOperationLog(operationLog -> {
                    operationLog.getEntryEntity().add(entity);
                    operationLog.setLog(ResManager.loadKDString("失败", "MakeAssignExcuter_2", "fi-bd-formplugin"));
                    operationLog.addNewAccount(cloneAcct);
                });
                // 存在版本化异常 不再执行分配操作。
                return;
            }
            // Validation errors do not stop the run. For each error, the org is added to the
            // failed set once, the message is added to the error list, and the entry's log text
            // grows while the entry is added again.
            List<ValidateResult> valResults = saveResults.getValidateResult().getValidateErrors();
            for (ValidateResult validateResult : valResults) {
                OperationLogEntry entity = new OperationLogEntry(cloneAcct.getLong("useorg_id"), cloneAcct.getLong("id"), AccountOperationType.VERSION, Boolean.FALSE);
                entity.setNumber(cloneAcct.getString("number"));
                entity.setAccountName(cloneAcct.getString("name"));
                for (OperateErrorInfo errorInfo : validateResult.getAllErrorInfo()) {
                    if (!oapop.getFailedOorgIds().contains(oapop.getOrgId())) {
                        oapop.getFailedOorgIds().add(oapop.getOrgId());
                    }
                    ctx.getAssignCtx().getAcctCheckErrMsg().add(errorInfo.getMessage() + ("\r\n"));
                    log.info("Account_assign：versionalized faield msg: " + errorInfo.getMessage());
                    entity.setLog(StringUtils.isEmpty(entity.getLog()) ? errorInfo.getMessage() : entity.getLog() + '\n' + errorInfo.getMessage());
                    AccountOperationLogUtil.addLogEntryRow(entity);
                }
            }

            // The ids that saved successfully. When nothing saved, the loop below does nothing and
            // the children are still processed.
            List<Object> successPkIds = saveResults.getSuccessPkIds();
            log.info("Account_assign：versionalized successed acc ids: " + StringUtils.join(new List[]{successPkIds}));
            DynamicObject[] successSaveAccts = BusinessDataServiceHelper.load(successPkIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
            // The pre-version account id is captured before oapop.setAcctId replaces it further
            // down. The reference mapping pairs the new id with this old one.
            Long oldAcctId = oapop.getAcctId();
            for (DynamicObject successSaveAcct : successSaveAccts) {
                // Unlike the buffered direct-assignment path, these per-account lists are written
                // straight away by doAssign.
                List<Object[] > useRegParam = new ArrayList<>(1);
                List<Object[] > excParams = new ArrayList<>(1);
                Long createOrgId = successSaveAcct.getLong("createorg_id");
                long orgId = successSaveAcct.getLong("org_id");

                // 补充使用组织的上级组织关系
                resetCtxOrgPorgs(ctx.getOrgPorgs(), orgId);

                long dataId = successSaveAcct.getLong("id");
                //判断是否已分配
                boolean isAssign = checkIsAssign(dataId, orgId);
                //未分配时登记新版本科目及原版本科目的使用关系
                if (!isAssign){
                    String successSaveAcctctrlstrategy = successSaveAcct.getString("ctrlstrategy");
                    Long assignOrgId = ctx.getAssignCtx().getUseOrgid();

                    // The columns, as named in the log below, are: use org, data id, create org,
                    // admin org (equal to the create org), control strategy, fisassign "0", and
                    // assign org, which falls back to the create org when the context has none.
                    useRegParam.add(new Object[] {orgId, dataId, createOrgId, createOrgId, successSaveAcct.getString("ctrlstrategy"), "0", assignOrgId == null ? createOrgId : assignOrgId });
                    log.info(new StringBuilder().append("Account_assign：assign releation, ctrl strategy：").append(successSaveAcctctrlstrategy).append(",useRegParam:{fuseorgid=").append(orgId).append(",fdataid=").append(dataId).append(",fcreateorgid=").append(createOrgId).append(",fadminorgid=").append(createOrgId).append(",fctrlstrategy=").append(successSaveAcct.getString("ctrlstrategy")).append(",fisassign=").append(0).append(",fassignorgid=").append(assignOrgId == null ? createOrgId : assignOrgId).toString());

                    // The old versions to re-register are the using org's registered ids plus its
                    // current account id, together with the parent org's registered ids for the
                    // same number. The set removes overlaps.
                    Set<Long> existsUseDataIds = new HashSet<>(oapop.getUseregIds());
                    existsUseDataIds.add(oapop.getAcctId());
                    // 还得加上父科目使用组织的关系表的数据
                    OrgAcctParent poapop =  pctxOapopMap.get(acctNumber);
                    Set<Long> pexistsUseDataIds = new HashSet<>(poapop.getUseregIds());
                    pexistsUseDataIds.addAll(existsUseDataIds);
                    for (Long acctid : pexistsUseDataIds) {
                        // Ids missing from the bulk cache, such as the parent org's registrations,
                        // are loaded from the data cache instead.
                        DynamicObject account = ctx.getIddataDynMap().get(acctid);
                        if (account == null){
                            account = BusinessDataServiceHelper.loadSingleFromCache(acctid, EntityMetadataCache.getDataEntityType("bd_accountview"));
                        }
                        Long oldCreateOrgId = account.getLong("createorg_id");
                        String ctrlstrategy = account.getString("ctrlstrategy");
                        // Each old id gets a use row with fisassign "1" and an exclusion row of
                        // (data id, its create org, use org).
                        useRegParam.add(new Object[] {orgId, acctid, oldCreateOrgId, oldCreateOrgId, ctrlstrategy, "1", assignOrgId });
                        excParams.add(new Object[] { acctid, oldCreateOrgId, orgId });

                        OperationLogEntry entry = new OperationLogEntry(orgId,acctid,AccountOperationType.ASSIGN,true);
                        AccountOperationLogUtil.addLogEntryRow(entry);
                    }
                    // 写入分配关系
                    AccountVersionUtil.doAssign(excParams, useRegParam);

                    OperationLogEntry entry = new OperationLogEntry(orgId,dataId, AccountOperationType.ASSIGN,true);
                    AccountOperationLogUtil.addLogEntryRow(entry);

                    // 分配当前科目的历史版本
                    AssignServiceHelper.assignAllOldVersionAccts(dataId, assignOrgId, orgId,ctx.getOrgPorgs());
                    log.info("Account_assign：execute assign：doAssign,execute assignAllOldVersionAccts assign current account history version:,accountId="+dataId+",assignorgId="+assignOrgId+",useOrgId="+orgId+",orgPorgs="+ctx.getOrgPorgs());
                    // After registration, the record now points at the new version: its create org
                    // becomes its org, and its account id becomes the first saved id. Its
                    // children's parent ids are moved the same way, so their parent lookups load
                    // the new version.
                    oapop.setCreateOrgId(oapop.getOrgId());
                    // 重新设置新的科目ID
                    oapop.setAcctId((Long) successPkIds.get(0));
                    // 重新设置父科目 对子科目的影响
                    AssignAccountNumTreeNode assignAccountNumTreeNode = accountNumTreeNodeMap.get(acctNumber);
                    Set<String> childNumbers = assignAccountNumTreeNode.getChildNumbers();
                    if(null != childNumbers && childNumbers.size() > 0){
                        for(String childNumber : childNumbers){
                            OrgAcctParent childOap = oapopMap.get(childNumber);
                            childOap.setpAcctId((Long) successPkIds.get(0));
                        }
                    }
                }

                // 处理辅助核算值的映射情况
                prepareServiceParam(ctx.getRefServiceParamMapTemp(), orgId, successSaveAcct.getLong("accounttable_id"), successSaveAcct.getDate("startdate"), successSaveAcct.getLong("id"), oldAcctId, getAsstActItemMap(successSaveAcct));

                //查询科目的末级
                List<Long> cid = AssignServiceHelper.getLeafs(successSaveAcct, createOrgId);
                if (cid.size() == 1) {
                    prepareServiceParam(ctx.getRefServiceParamMap(), orgId, successSaveAcct.getLong("accounttable_id"), successSaveAcct.getDate("startdate"), successSaveAcct.getLong("id"), oldAcctId, getAsstActItemMap(successSaveAcct));
                }
            }
        } else { // 末级可直接分配
            // The direct path: no versioning, and the existing account ids are registered to the
            // org.
            oapop.setNeedVerison(false);

            // 末级科目按上级科目只转换一次末级状态
            Set<Long> acctIdSet = new HashSet<>(1);
            acctIdSet.add(oapop.getAcctId());
            // The entry comes from buildIDdataDynObjMap and is dereferenced directly, so the
            // account id must have been among the ids queried there.
            DynamicObject acctDybOjb = (DynamicObject) ctx.getAcctLeafParent().get(oapop.getAcctId());
            if (acctDybOjb.getBoolean("isleaf")) {
                long acctParentId = acctDybOjb.getLong("parent.id");
                if (acctParentId == 0 || ctx.getTransParentIdatas().add(acctParentId)){
                    AssignServiceHelper.trans2LeafAccount(acctIdSet, new Long[]{ctx.getUseOrgid()}, ctx.getOrgPorgs());
                }
            }

            List<Object[] > useRegParam = new ArrayList<>(1);
            List<Object[] > excParams = new ArrayList<>(1);
            // Registration and exclusion ids are handled in one pass. Every one of these ids was
            // queried into iddataDynMap by buildIDdataDynObjMap.
            Set<Long> dataIds = new HashSet<>(oapop.getUseregIds());
            dataIds.addAll(oapop.getExcIds());
            // 防止 dataId,create,org 重复
            Set<String> excParamsKey = new HashSet<>(dataIds.size());
            Set<String> upParamsKey = new HashSet<>(dataIds.size());
            for (Long acctid : dataIds) {
                DynamicObject account = ctx.getIddataDynMap().get(acctid);
                Long createOrgId = account.getLong("createorg_id");
                long dataId = account.getLong("id");
                Object[] exeParam = new Object[] { dataId, createOrgId, oapop.getOrgId() };
                String excKey = StringUtils.join(new Object[]{dataId, createOrgId, oapop.getOrgId() },"-");
                // Only ids from the exclusion set produce exclusion rows. Every id produces a use
                // row.
                if (oapop.getExcIds().contains(dataId)) {
                    if (excParamsKey.add(excKey)){
                    	excParams.add(exeParam);
                    }
                }
                String ctrlstrategy = account.getString("ctrlstrategy");

                Long assignOrgId = ctx.getAssignCtx().getUseOrgid();
                // The use row has the same column layout as in the version branch, with fisassign
                // "1" and the assign org falling back to the create org.
                Object[] uparam = new Object[] { oapop.getOrgId(), account.getLong("id"), createOrgId, createOrgId, ctrlstrategy, "1", null == assignOrgId ? createOrgId : assignOrgId };
                String upKey = StringUtils.join(new Object[]{dataId,oapop.getOrgId() },"-");
                if (upParamsKey.add(upKey)) {
                    useRegParam.add(uparam);

                    // An ASSIGN log row is written only when the use row is first added.
                    OperationLogEntry entity = new OperationLogEntry(oapop.getOrgId(), account.getLong("id"), AccountOperationType.ASSIGN, Boolean.TRUE);
                    AccountOperationLogUtil.addLogEntryRow(entity);
                }
            }
            // Rows are buffered on ctx across numbers instead of written per account.
            ctx.getUseRegParam().addAll(useRegParam);
            ctx.getExcParams().addAll(excParams);

            // 累计超过500条时批量写入分配关系
            if (ctx.getUseRegParam().size()>500 || ctx.getExcParams().size()>500){
                AccountVersionUtil.doAssign(ctx.getExcParams(), ctx.getUseRegParam());
                ctx.getUseRegParam().clear();
                ctx.getExcParams().clear();
            }
        }

        // 分配下级科目
        AssignAccountNumTreeNode assignAccountNumTreeNode = accountNumTreeNodeMap.get(acctNumber);
        Set<String> childNumbers = assignAccountNumTreeNode.getChildNumbers();
        explainAcctNumbers(false, "testAssign deal", acctNumber, childNumbers);
        for (String childNumber : childNumbers) {
            testAssign(ctx, oapopMap, pctxOapopMap, accountNumTreeNodeMap, childNumber);
        }
    }

    /**
     * Writes one diagnostic line with the number, the org id and name, and both relation records,
     * using an empty string for a missing record.
     */
    private void testAssignExplain(OrgSingleAssignCtx ctx, String acctNumber, Map<String, OrgAcctParent> oapopMap, Map<String, OrgAcctParent> pctxOapopMap) {
        long orgid = ctx.getUseOrgid();
        String orgName = ctx.getAssignCtx().getOrgNameMap().get(orgid);
        StringBuilder assignStrBuilder = new StringBuilder();
        assignStrBuilder.append("acctNum : ").append(acctNumber).append("---");
        assignStrBuilder.append("org : ").append(ctx.getUseOrgid()).append("---");
        assignStrBuilder.append("orgName : ").append(orgName).append("---");
        assignStrBuilder.append("oapopMap : ").append(oapopMap.get(acctNumber) == null ? "" : oapopMap.get(acctNumber).toString());
        assignStrBuilder.append("pctxOapopMap : ").append(pctxOapopMap.get(acctNumber) == null ? "" : pctxOapopMap.get(acctNumber).toString()).append(";");
        log.info(assignStrBuilder.toString());
    }

    /**
     * Queries an org's parent from bos_org_structure with view 10, only when orgPorgs has no entry
     * for that org. The result is added to the shared map, and a second call for the same org does
     * nothing.
     */
    private void resetCtxOrgPorgs(Map<Long, Long> orgPorgs, long useOrgId) {
        Set<Long> useOrgIds = new HashSet<>();
        if (orgPorgs.get(useOrgId) == null){
            useOrgIds.add(useOrgId);
        }
        QFilter f2 = new QFilter("view", "=", 10);
        if (!useOrgIds.isEmpty()) {
            QFilter f3 = new QFilter("org", "in", useOrgIds);
            DataSet dt = QueryServiceHelper.queryDataSet("getUseregParams", "bos_org_structure", "org,parent",
                    new QFilter[] { f2, f3 }, null);
            try {
                // When several rows come back for the org, each one overwrites the last, so the
                // final row's parent is kept.
                for (Row row : dt) {
                    orgPorgs.put(row.getLong("org"), row.getLong("parent"));
                }
            } finally {
                // The DataSet is closed in finally, so an error while reading rows still releases
                // it.
                if (dt != null) {
                    dt.close();
                }
            }
        }
    }

    /**
     * Maps each assist item's flexfield to its default value. Rows without an item or a default
     * are skipped.
     */
    private Map<String,Object> getAsstActItemMap(DynamicObject obj) {
        // 辅助核算项默认值
        DynamicObjectCollection entry = obj.getDynamicObjectCollection("checkitementry");
        Map<String, Object> result = new HashMap<>(10);
        for (DynamicObject row : entry) {
            DynamicObject item = row.getDynamicObject("asstactitem");
            String defaultvalue = row.getString("defaulid");
            if (item != null && !StringUtils.isEmpty(defaultvalue)) {
                Object value = defaultvalue;
                // A valuetype other than "3" parses the default as a long, so "123" becomes 123L,
                // and non-numeric text throws NumberFormatException. Valuetype "3" keeps the
                // string.
                if(!"3".equals(item.getString("valuetype"))){
                    value = Long.parseLong(String.valueOf(defaultvalue));
                }
                result.put(item.getString("flexfield"),value);
            }
        }
        return result;
    }

    /**
     * Groups the old-to-new account mappings into one parameter per key built from org, table and
     * version date. The first use of a key creates the parameter with an AccountTableRef that uses
     * the table id for both of its table arguments.
     */
    private void prepareServiceParam(Map<String, AccountTableRefServiceParam> refServiceParamMap, long orgId, long tableId, Date versiondate, long newAcctId,long oldAcctId, Map<String,Object> assgrpMap) {
        AccountTableRefServiceParam param = refServiceParamMap.computeIfAbsent(
                AccountVersionUtil.getRefServiceKey(orgId, tableId, versiondate),
                k -> new AccountTableRefServiceParam(orgId, tableId, versiondate,
                        new AccountTableRef(tableId, tableId, new AccountRef())));
        param.getAccountTableRef().getAccountRef().addAccountRef(newAcctId, oldAcctId, assgrpMap);
    }

    /**
     * 判断科目在该使用组织下是否已有使用注册记录
     */
    private boolean checkIsAssign(Long dataId,Long orgId) {
        // Returns true as soon as at least one row links this account id to this use org in the
        // use-registration table.
        List<Long> useOrgIds = new ArrayList<>(10);
        final String useRegSql = "select reg.fuseorgid fuseorgid " + " from t_bd_accountusereg reg  "
                + " where reg.fdataid = " + dataId + " and reg.fuseorgid =" + orgId;
        // Try-with-resources closes the DataSet even when reading fails.
        try (DataSet dt = DB.queryDataSet("checkIsAssign", DBRoute.of("gl"), useRegSql);) {
            Row row = null;
            while (dt.hasNext()) {
                row = dt.next();
                useOrgIds.add(row.getLong("fuseorgid"));
            }
        }
        if(useOrgIds.size() == 0){
            return false;
        }
        return true;
    }

}
