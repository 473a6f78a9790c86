/*
 * Decides, before accounts are unassigned from organizations, which of them must stay assigned. It
 * does this by flagging the affected OrgAccountInfo entries in the UnAssignCtx and collecting an
 * error message for each. process first runs the account-mapping check and then the
 * business-occurrence check. Both walk ctx.getOrgAndDatas(), a map from use-org id to account
 * number to OrgAccountInfo, and both write into the same entries and the same error list. When the
 * business check finds an account used in a later period, it flags that account, every account
 * whose number is a prefix of it, and the same numbers in each ancestor org up the org tree.
 */
package kd.fi.bd.formplugin.bdctrl.assign.unassign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.vo.AssignOrgTreeNode;

/**
 * 判断是否业务发生
 *
 */
public class CheckUnAssignRes{

    private static final Log LOGGER = LogFactory.getLog(CheckUnAssignRes.class);

    /**
     * Always returns true, so callers must read the ref flags, messages and error list on
     * assignCtx to learn the outcome. The mapping check runs first, so an account caught by both
     * checks ends up with the business message, because the second setMsg overwrites the first.
     */
    protected boolean process(UnAssignCtx assignCtx) {
        // 先控制引用使用控制
        checkTableEnable(assignCtx);
        checkRef(assignCtx);
        return true;
    }

    private void checkRef(UnAssignCtx ctx) {
        Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = ctx.getOrgAndDatas();
        for (Map.Entry<Long, Map<String, OrgAccountInfo>> orgAndDatasEntry : orgAndDatas.entrySet()) {
            long useOrgId = orgAndDatasEntry.getKey();
            Map<String, OrgAccountInfo> datasMap = orgAndDatasEntry.getValue();
            Set<String> numbers = datasMap.keySet();

            // An org with no account numbers is skipped, which also keeps
            // getUseRegDataByAcctAndOrg from building an empty IN list.
            if (null == numbers || numbers.size() == 0) {
                continue;
            }
            //根据组织和有业务发生判定，查出有业务发生的情况
            Map<String, List<Object[]>> newParamsMap = getUseRegDataByAcctAndOrg(ctx, numbers, useOrgId);

            // Only numbers with at least one use-registration row in this org appear in
            // newParamsMap, so numbers without a registration are never flagged here.
            for (Map.Entry<String, List<Object[]>> newParamsEntry : newParamsMap.entrySet()) {
                String number = newParamsEntry.getKey();
                List<Object[]> newParamsE = newParamsEntry.getValue();

                if (isAccountUsed(newParamsE)) {
                    // 处理当前编码的自身 和 父 及以上
                    unDisParentAndSelfAcct(datasMap, number);
                    // Flags the number and its prefix accounts in this org first, then repeats the
                    // same flagging in each ancestor org.
                    unDisParentAndSelfOrgAcct(ctx, datasMap, number, useOrgId);

                    String msg = String.format(
                            ResManager.loadKDString("编码为%s的数据已经发生业务，不允许取消分配"
                                    , "CheckUnAssignRes_0", "fi-bd-formplugin", new Object[0]), number);
                    OrgAccountInfo orgAccountInfo = datasMap.get(number);
                    orgAccountInfo.setMsg(msg);
                    ctx.getAcctCheckErrMsg().add(msg);
                }
            }
        }
    }

    /**
     * 沿组织树结构向上找到当前被占用组织的各级父组织，并将父组织中该科目的ref设置为true
     * @param ctx
     * @param datasMap 当前的组织的分配数据
     * @param number 被占用的科目
     * @param useOrgId 当前被占用的组织
     */
    private void unDisParentAndSelfOrgAcct(UnAssignCtx ctx, Map<String, OrgAccountInfo> datasMap, String number, long useOrgId) {

        Map<Long, AssignOrgTreeNode> treeMap = ctx.getAssignOrgTreeNodeMap();
        Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = ctx.getOrgAndDatas();

        setParentOrgAcctRef(number, useOrgId, treeMap, orgAndDatas);
    }

    /**
     * Walks up the org tree one level per recursive call. It stops when the node has no parent id,
     * when the parent id is zero or negative, or when the parent org has no entry in orgAndDatas;
     * in that last case orgs further up are not visited even if they hold data. For example, with
     * tree 300 -> 200 -> 100 (parent 0) and data for all three, a call for 300 flags the number in
     * 200, then in 100, then ends.
     */
    private void setParentOrgAcctRef(String number,
                                     long useOrgId,
                                     Map<Long, AssignOrgTreeNode> treeMap,
                                     Map<Long, Map<String, OrgAccountInfo>> orgAndDatas) {
        //当前被分配组织的节点数据
        AssignOrgTreeNode treeNode = treeMap.get(useOrgId);
        //当前树结构节点的父组织
        Long parentOrgId = treeNode.getParentId();
        //判断当前父组织是否存在
        if (null != parentOrgId && Long.compare(parentOrgId, 0) > 0) {
            //根据父组织id从取得的组织和科目数据Map中，获取父组织的分配科目的信息
            Map<String, OrgAccountInfo> orgAccount = orgAndDatas.get(parentOrgId);

            if (null != orgAccount) {
                //当前发生业务发生的科目在父组织中的分配信息
                OrgAccountInfo accountNumber = orgAccount.get(number);
                //设置为被占用
                accountNumber.setRef(true);
                //设置父组织被占用的信息
                unDisParentAndSelfAcct(orgAccount, number);

                //重新以父组织的id递归调用该方法
                setParentOrgAcctRef(number, parentOrgId, treeMap, orgAndDatas);

            }
        }
    }


    /**
     * 根据最底级的被占用的科目编码处理被占用的父科目
     *
     * @param datasMap
     * @param number
     */
    private void unDisParentAndSelfAcct(Map<String, OrgAccountInfo> datasMap, String number) {

        // Marks every key that is a prefix of number, the number itself included. For example,
        // number "100101" marks both "1001" and "100101".
        for (Map.Entry<String, OrgAccountInfo> datasEntry : datasMap.entrySet()) {
            String acctNum = datasEntry.getKey();


            if (number.startsWith(acctNum)) {

                // Flags are only ever set to true here; nothing in this class clears them, so a
                // flag set by the mapping check survives.
                OrgAccountInfo parentAndSelfAccountInfo = datasMap.get(acctNum);
                //父科目被设置为被占用，不允许分配
                parentAndSelfAccountInfo.setRef(true);
            }
        }

    }

    /**
     * Returns the use-registration rows of the given account numbers for one use org and the
     * context's account table, grouped by account number; each row is {data id, use org id,
     * number}. The numbers set must be non-empty, since the IN list is built from it.
     */
    protected Map<String, List<Object[]>> getUseRegDataByAcctAndOrg(UnAssignCtx ctx, Set<String> numbers, Long orgId) {
        List<Object> useregSqlParams = new ArrayList<>(10);
        StringBuilder useRegSqlByNumber = new StringBuilder();
        useRegSqlByNumber.append( " select reg.fdataid fdataid, reg.fuseorgid fuseorgid, acct.fmasterid fmasterid, acct.fnumber ");
        useRegSqlByNumber.append( " from T_BD_AccountUseReg reg ");
        useRegSqlByNumber.append( " left join t_bd_account acct on reg.FDATAID = acct.fid ");
        // Parameters are appended in the same order as their placeholders: org id, account table
        // id, then the numbers.
        useRegSqlByNumber.append( " where reg.fuseorgid = ? ");
        useregSqlParams.add(orgId);
        useRegSqlByNumber.append( " and acct.faccounttableid = ? ");
        useregSqlParams.add(ctx.getAccountTableId());
        useRegSqlByNumber.append( " and acct.fnumber in( " );

        // One placeholder per number: with numbers {1001, 1002, 1003} this gives "?,?,?,", and
        // deleteCharAt below drops the trailing comma before " ) " closes the list. addAll
        // iterates the same set, so the placeholder and parameter counts match.
        numbers.forEach(k -> {
            useRegSqlByNumber.append( "?," );
        });
        useregSqlParams.addAll(numbers);
        useRegSqlByNumber.deleteCharAt(useRegSqlByNumber.length() - 1).append( " ) ");

        Map<String, List<Object[]>> params = DB.query(DBRoute.of("gl"), useRegSqlByNumber.toString(),
                useregSqlParams.toArray(), rs -> {
                    Map<String, List<Object[]>> rsParams = new HashMap<>(16);
                    while (rs.next()) {
                        Object[] paramsNew = new Object[3];
                        Long fdataid = rs.getLong("fdataid");
                        Long fuseorgid = rs.getLong("fuseorgid");
                        String fnumber = rs.getString("fnumber");

                        paramsNew[0] = fdataid;
                        paramsNew[1] = fuseorgid;
                        paramsNew[2] = fnumber;
                        // Several registrations of the same number, such as different data ids,
                        // are collected into one list under that number.
                        rsParams.computeIfAbsent(fnumber, k -> new ArrayList<>(10)).add(paramsNew);
                    }
                    return rsParams;
                });

        return params;
    }

    /**
     * Returns true as soon as BizHappenUtils.existOnLaterPeriods reports business in a later
     * period for one registration row, and false if it reports none. Start dates for all distinct
     * data ids are fetched in a single query first.
     */
    private boolean isAccountUsed(List<Object[]> newParamsE) {
        Set<Long> accIds = newParamsE.stream()
                // get account ids
                .map(x -> (Long) x[0])
                .collect(Collectors.toSet());
        DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview", "id,startdate",
                new QFilter("id", "in", accIds).toArray());
        // Ids that the view does not return are absent from this map and look up as null below.
        Map<Long, Date> idDateMap = accounts.stream()
                .collect(Collectors.toMap(x -> x.getLong("id"),
                        x -> x.getDate("startdate")));
        for (Object[] objects : newParamsE) {
            long accId = (long) objects[0];
            // A missing start date is only logged; the later-period check still runs for that row
            // with a null date.
            if (idDateMap.get(accId) == null) {
                LOGGER.error("failed to find account:" + accId);
            }
            // whether this account has been used in later period
            if (BizHappenUtils.existOnLaterPeriods(
                    accId,
                    Collections.singleton((Long) objects[1]),
                    idDateMap.get(accId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 已经引用的科目表检测，已经做了科目对照的科目不允许取消分配
     *
     * @param ctx
     */
    private void checkTableEnable(UnAssignCtx ctx) {
        Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = ctx.getOrgAndDatas();
        for (Map.Entry<Long, Map<String, OrgAccountInfo>> orgAndDatasEntry : orgAndDatas.entrySet()) {
            long useOrgId = orgAndDatasEntry.getKey();
            Map<String, OrgAccountInfo> datasMap = orgAndDatasEntry.getValue();
            // Gathers the account ids of every number in this org into one list, so
            // AccountRefUtils is called once per org.
            List<Long> dataIds = new ArrayList<>(10);
            for (Map.Entry<String, OrgAccountInfo> datasEntry : datasMap.entrySet()) {
                dataIds.addAll(datasEntry.getValue().getAccountIds());
            }

            //根据组织和当前要撤销的科目id分别查出已经引用进去的科目id
            Map<Long, Boolean> isEnableMap = AccountRefUtils.isAccountTableRefEnabled(useOrgId, dataIds);

            for (Map.Entry<Long, Boolean> isEnableEntry : isEnableMap.entrySet()) {
                // Only ids reported as enabled and present in ctx.getAccountNumberIds() are
                // flagged; the id is mapped back to its number to find the OrgAccountInfo in this
                // org's map.
                if (isEnableEntry.getValue()) {
                    if (ctx.getAccountNumberIds().containsKey(isEnableEntry.getKey())) {
                        String number = ctx.getAccountNumberIds().get(isEnableEntry.getKey());

                        OrgAccountInfo orgAccountInfo = datasMap.get(number);
                        orgAccountInfo.setRef(true);

                        String msg = String.format(
                                ResManager.loadKDString("编码为%1$s的科目在%2$s已经做了科目对照，不允许取消分配。"
                                        , "CheckUnAssignRes_1", "fi-bd-formplugin", new Object[0]), number,
                                orgAccountInfo.getOrgName());
                        orgAccountInfo.setMsg(msg);
                        ctx.getAcctCheckErrMsg().add(msg);
                    }
                }
            }

        }
    }


}
